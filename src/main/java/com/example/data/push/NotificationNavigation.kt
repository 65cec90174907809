package com.example.data.push

import android.content.Intent
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Cible de navigation portée par une notification de message.
 */
object NotificationNavigation {

    const val EXTRA_OTHER_USER_ID = "adelia_other_user_id"
    const val EXTRA_OTHER_USER_NAME = "adelia_other_user_name"
    const val EXTRA_PRODUCT_ID = "adelia_product_id"
    const val EXTRA_PRODUCT_TITLE = "adelia_product_title"

    data class ChatTarget(
        val otherUserId: String,
        val otherUserName: String,
        val productId: String?,
        val productTitle: String?
    )

    /** Cible de navigation en attente. */
    val pending = MutableStateFlow<ChatTarget?>(null)

    /**
     * Lit une cible éventuelle portée par l'intent et l'enregistre dans [pending].
     * L'extra de l'interlocuteur est ensuite effacé de l'intent.
     */
    fun handleIntent(intent: Intent?) {
        // A missing or blank interlocutor id means no target, and any existing pending value is
        // left as it was.
        val otherUserId = intent?.getStringExtra(EXTRA_OTHER_USER_ID)?.takeIf { it.isNotBlank() }
            ?: return
        // A missing name becomes an empty string; blank product id or title become null.
        pending.value = ChatTarget(
            otherUserId = otherUserId,
            otherUserName = intent.getStringExtra(EXTRA_OTHER_USER_NAME) ?: "",
            productId = intent.getStringExtra(EXTRA_PRODUCT_ID)?.takeIf { it.isNotBlank() },
            productTitle = intent.getStringExtra(EXTRA_PRODUCT_TITLE)?.takeIf { it.isNotBlank() }
        )
        // Once the id is removed, handling the same intent again returns early, so the target is
        // posted only once.
        intent.removeExtra(EXTRA_OTHER_USER_ID)
    }

    /** Identifiant stable d'une notification pour une conversation donnée. */
    fun notificationId(conversationId: String): Int = conversationId.hashCode()
}
