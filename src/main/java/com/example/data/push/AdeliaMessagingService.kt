/*
 * Receives push messages, keeps the push token synced and turns chat messages into system
 * notifications. onMessageReceived filters the payload, dropping anything not addressed to the
 * signed-in user or belonging to the conversation ChatPresence marks as open. showChatNotification
 * then checks the sender and the permission, creates the channel if needed, and posts a
 * notification that opens MainActivity with the other user and the product as extras. The same
 * conversation-derived id serves as the PendingIntent request code and the notification id.
 */
package com.example.data.push

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.example.MainActivity
import com.example.R
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AdeliaMessagingService : FirebaseMessagingService() {

    companion object {
        /**
         * This id is shared by ensureChannel and the notification builder; ensureChannel runs
         * first so the channel exists before anything is posted to it.
         */
        private const val CHANNEL_ID = "adelia_messages"
    }

    override fun onNewToken(token: String) {
        // The token argument is not used. The coroutine runs in a fresh scope that is not kept, so
        // it is not tied to the service's lifetime.
        CoroutineScope(Dispatchers.IO).launch {
            PushTokenManager.syncCurrentToken()
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        // Messages of any other type, or with no type, are ignored. So are messages lacking a
        // signed-in user, a receiverId or a conversationId, and those whose receiverId differs
        // from the current uid, e.g. after an account switch on the same device.
        if (data["type"] != "chat_message") return

        val currentUser = FirebaseAuth.getInstance().currentUser ?: return
        val me = currentUser.uid
        val receiverId = data["receiverId"] ?: return
        if (receiverId != me) return

        val conversationId = data["conversationId"] ?: return
        // activeConversationId is @Volatile, so this thread sees the latest value written from
        // elsewhere.
        if (ChatPresence.activeConversationId == conversationId) return

        // A missing or blank sender name falls back to a generic title; the other missing fields
        // become empty strings.
        showChatNotification(
            conversationId = conversationId,
            senderId = data["senderId"].orEmpty(),
            senderName = data["senderName"].orEmpty().ifBlank { "Nouveau message" },
            productId = data["productId"].orEmpty(),
            productTitle = data["productTitle"].orEmpty(),
            preview = data["preview"].orEmpty()
        )
    }

    private fun showChatNotification(
        conversationId: String,
        senderId: String,
        senderName: String,
        productId: String,
        productTitle: String,
        preview: String
    ) {
        // Without a sender id the open intent would carry an empty user extra, so nothing is
        // posted.
        if (senderId.isBlank()) return
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU); on older
        // versions this check is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
            ) return
        }

        ensureChannel()

        val openIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            putExtra(NotificationNavigation.EXTRA_OTHER_USER_ID, senderId)
            putExtra(NotificationNavigation.EXTRA_OTHER_USER_NAME, senderName)
            putExtra(NotificationNavigation.EXTRA_PRODUCT_ID, productId)
            putExtra(NotificationNavigation.EXTRA_PRODUCT_TITLE, productTitle)
        }
        val notificationId = NotificationNavigation.notificationId(conversationId)
        // The per-conversation request code keeps PendingIntents with different ids apart.
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing one, and FLAG_IMMUTABLE is
        // mandatory for apps targeting Android 12 or later.
        val pendingIntent = PendingIntent.getActivity(
            this,
            notificationId,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(senderName)
            .setContentText(preview)
            .setStyle(NotificationCompat.BigTextStyle().bigText(preview))
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        NotificationManagerCompat.from(this).notify(notificationId, notification)
    }

    private fun ensureChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(NotificationManager::class.java) ?: return
            // Channels exist only from Android 8 (O). The null check skips creation when the
            // channel already exists, so the name, importance and description set here apply only
            // the first time.
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                val channel = NotificationChannel(
                    CHANNEL_ID,
                    "Messages",
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = "Nouveaux messages des acheteurs et vendeurs"
                }
                manager.createNotificationChannel(channel)
            }
        }
    }
}
