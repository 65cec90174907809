/*
 * Checks how chat pushes become notifications, and what sign-in does about notification permission
 * and the messaging token. push builds a RemoteMessage from string pairs and hands it directly to
 * a freshly created AdeliaMessagingService, and chatPush fills in those pairs for a chat message.
 * Notifications are read back from the shadow NotificationManager and picked out by title. The
 * tests cover a notification whose tap opens the chat, pushes held back while that chat is open,
 * pushes that must show nothing, and the permission request together with the failing token sync.
 */
package com.example

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.platform.app.InstrumentationRegistry
import com.example.data.model.User
import com.example.data.model.UserRole
import com.example.data.push.AdeliaMessagingService
import com.example.data.repository.AdeliaRepository
import com.example.data.repository.Result
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/** Chat-message pushes, and token sync and notification permission at sign-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class PushTest {
    init { TestSupport.reset() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read returns every notification posted so far.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Runs a repository call with the repository as receiver on the IO dispatcher, looking the
     * repository up from the current activity each time.
     */
    private fun <T> io(block: suspend AdeliaRepository.() -> T): T =
        TestSupport.repository(rule.activity).let { r -> runBlocking(Dispatchers.IO) { r.block() } }

    private fun waitText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun register(name: String): User {
        val n = System.nanoTime()
        // The clock makes the phone and email unique. The new buyer stays signed in.
        return (io { registerUser(name, "+243$n", "u$n@push.cd", "secret1", UserRole.BUYER) } as Result.Success).data
    }

    private fun push(vararg data: Pair<String, String>) {
        val bundle = Bundle().apply { data.forEach { (k, v) -> putString(k, v) } }
        // A new service is built per push through Robolectric, so its onCreate has run before the
        // message arrives.
        Robolectric.buildService(AdeliaMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(bundle))
    }

    private fun chatPush(me: User, senderId: String, senderName: String, type: String = "chat_message") = arrayOf(
        "type" to type, "receiverId" to me.id, "senderId" to senderId, "senderName" to senderName,
        "conversationId" to if (me.id < senderId) "${me.id}_$senderId" else "${senderId}_${me.id}",
        "preview" to "Toujours disponible ?", "productTitle" to "Lampe $senderName"
    )

    /**
     * Matching on the title keeps notifications from other senders out of the count.
     */
    private fun titled(name: String) = notifications.filter { it.extras.getString(Notification.EXTRA_TITLE) == name }

    @Test
    fun chatPushShowsNotificationThatOpensTheChatAndNoneWhileItIsOpen() {
        // The permission is granted up front; without it nothing shows, as the next test checks.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val me = register("Acheteur ${System.nanoTime()}")
        val sender = "Vendeur ${System.nanoTime()}"
        push(*chatPush(me, "seller_$sender".replace(" ", ""), sender))
        val notification = titled(sender).single()
        assertEquals("Toujours disponible ?", notification.extras.getString(Notification.EXTRA_TEXT))

        // The intent saved inside the notification's PendingIntent is delivered as a new intent,
        // which stands in for the tap.
        val intent = shadowOf(notification.contentIntent).savedIntent
        val launch = rule.activity.intent
        rule.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, intent) }
        waitText("Produit : Lampe $sender")
        waitText(sender)
        rule.activity.intent = launch // the test rule finds its activity by the launch intent

        // Clearing first means the next check sees only what the following push posts.
        app.getSystemService(NotificationManager::class.java)!!.cancelAll()
        push(*chatPush(me, "seller_$sender".replace(" ", ""), sender))
        // While this conversation is on screen, its push posts nothing.
        assertTrue(titled(sender).isEmpty())
        // Once the chat is left, its pushes show again
        rule.onNodeWithContentDescription("Retour").performClick()
        rule.waitForIdle()
        push(*chatPush(me, "seller_$sender".replace(" ", ""), sender))
        assertEquals(1, titled(sender).size)
    }

    @Test
    fun pushesNotForMeOrNotChatOrWithoutPermissionShowNothing() {
        val me = register("Acheteur ${System.nanoTime()}")
        val sender = "Vendeur ${System.nanoTime()}"
        push(*chatPush(me, "s1", sender)) // permission not granted
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Each push below differs from a valid one in a single respect: another type, another
        // receiver, an empty sender, and then no signed-in user.
        push(*chatPush(me, "s1", sender, type = "promo"))
        push(*chatPush(me.copy(id = "someone_else"), "s1", sender))
        push(*chatPush(me, "", sender))
        io { logout() }
        push(*chatPush(me, "s1", sender))
        assertTrue(titled(sender).isEmpty())
    }

    @Test
    fun signInAsksNotificationPermissionOnceAndSurvivesTheFailingTokenSync() {
        // Nothing is requested before anyone signs in.
        assertNull(shadowOf(rule.activity).lastRequestedPermission)
        val me = register("Acheteur ${System.nanoTime()}")
        // The request follows the sign-in that registration performs, and it arrives
        // asynchronously.
        rule.waitUntil(10_000) { shadowOf(rule.activity).lastRequestedPermission != null }
        val asked = shadowOf(rule.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())

        // Sign out, then sign in through the form: signed in, not asked again, no token stored
        io { logout() }
        rule.onAllNodesWithText("Profil")[0].performClick()
        waitText("Se Connecter / S'inscrire")
        rule.onAllNodesWithText("Se Connecter / S'inscrire")[0].performClick()
        waitText("Email ou Téléphone")
        rule.onNode(hasSetTextAction() and hasText("Email ou Téléphone")).performTextInput(me.email)
        rule.onNode(hasSetTextAction() and hasText("Mot de passe")).performTextInput("secret1")
        rule.onAllNodesWithText("Se connecter")[0].performClick()
        waitText(me.name)
        rule.waitUntil(10_000) {
            // At least two failure logs for the token sync mean one attempt per sign-in. Reaching
            // the profile name shows that the failure did not block sign-in.
            ShadowLog.getLogsForTag("AdeliaPush").count { it.msg.startsWith("Synchronisation du jeton FCM impossible") } >= 2
        }
        // assertSame: the latest request is still the first one, so the second sign-in asked
        // nothing.
        assertSame(asked, shadowOf(rule.activity).lastRequestedPermission)
        // No token document exists under the user, since every sync failed.
        val tokens = FirebaseFirestore.getInstance().collection("users").document(me.id).collection("fcmTokens").get().result
        assertTrue(tokens.documents.isEmpty())
    }
}
