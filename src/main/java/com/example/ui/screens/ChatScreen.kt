/*
 * Shows a one-to-one chat between the signed-in user and another user, optionally about a product.
 * Both users' ids form a shared conversation id, which keys the local message flow, the live
 * remote subscription, the global presence slot and the pending-message list. Text is sent
 * optimistically: a PendingMessage bubble appears at once, then a coroutine calls sendMessage and
 * either drops the bubble on success or marks it failed with a retry button. Delivered messages
 * come from the repository flow, and the unread ones addressed to the user are marked read
 * whenever that list changes.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.Message
import com.example.data.push.ChatPresence
import com.example.data.repository.AdeliaRepository
import com.example.data.repository.Result
import com.example.ui.components.formatRelativeTime
import com.example.ui.theme.AdeliaError
import com.example.ui.theme.AdeliaSkyBlueContainer
import com.example.ui.theme.AdeliaSkyBluePrimary
import com.example.ui.theme.AdeliaTextMuted
import com.example.ui.theme.AdeliaWhite
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * otherUserName titles the bar and goes to sendMessage with productId and productTitle.
 * productTitle also drives the banner.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(
    otherUserId: String,
    otherUserName: String,
    productId: String?,
    productTitle: String?,
    repository: AdeliaRepository,
    onBackClick: () -> Unit
) {
    // As a worked example of the conversation id, ids "u1" and "u9" give "u1_u9" from either side.
    // The comparison is on strings, so "10" sorts before "9". If me is null the id is null, and
    // the screen shows only the sign-in prompt.
    val me = repository.currentUser.collectAsState().value
    // Same rule as AdeliaRepository.sendMessage: the smaller id comes first, so both sides share it
    val conversationId = me?.let { if (it.id < otherUserId) "${it.id}_$otherUserId" else "${otherUserId}_${it.id}" }
    // The flow is rebuilt only when conversationId changes. A null id yields a one-shot empty list
    // instead of a repository query.
    val messages by remember(conversationId) {
        if (conversationId == null) flowOf(emptyList<Message>()) else repository.getConversationMessagesFlow(conversationId)
    }.collectAsState(initial = emptyList())
    val scope = rememberCoroutineScope()
    var input by remember { mutableStateOf("") }
    // The pending list is keyed on conversationId, so unsent bubbles from another conversation are
    // dropped when the id changes.
    var pending by remember(conversationId) { mutableStateOf(listOf<PendingMessage>()) }

    // The other side's messages arrive live while the chat is open
    LaunchedEffect(conversationId) {
        // The empty collector throws every value away. The effect exists only to keep the remote
        // stream collected, and it is cancelled when conversationId changes or the screen leaves.
        if (conversationId != null) repository.observeRemoteConversation(conversationId).collect { }
    }

    // No notification for the conversation on screen (AdeliaMessagingService)
    DisposableEffect(conversationId) {
        // ChatPresence holds a single global slot, so the most recently opened chat screen owns
        // it.
        ChatPresence.activeConversationId = conversationId
        onDispose {
            // The slot is cleared only if it still holds this id. For example, if chat B sets
            // "x_y" before chat A's dispose runs, A leaves "x_y" in place.
            if (ChatPresence.activeConversationId == conversationId) ChatPresence.activeConversationId = null
        }
    }

    // The other side's unread messages are marked read once shown
    LaunchedEffect(messages) {
        // This runs again every time the messages list changes. It picks only messages whose
        // receiver is the current user and that are not yet read. An empty result makes no
        // repository call.
        val unreadIds = messages.filter { it.receiverId == me?.id && !it.isRead }.map { it.id }
        if (unreadIds.isNotEmpty()) repository.markMessagesRead(unreadIds)
    }

    // Shown at once as pending; on success the flow holds it, on failure it stays with its error
    fun send(message: PendingMessage) {
        // Any entry with the same localId is removed and the message is appended again, with
        // failed and error reset. A retry therefore moves the bubble to the newest position, and
        // one localId never appears twice.
        pending = pending.filter { it.localId != message.localId } + message.copy(failed = false, error = null)
        scope.launch {
            // The same localId is passed on every attempt. The pending list is read again when the
            // call returns, so messages added in the meantime are kept.
            when (val result = repository.sendMessage(otherUserId, otherUserName, productId, productTitle, message.text, message.localId)) {
                is Result.Success -> pending = pending.filter { it.localId != message.localId }
                is Result.Error -> pending = pending.map {
                    // Only the entry with the matching localId is marked failed and given the
                    // error text. All other pending entries are returned unchanged.
                    if (it.localId == message.localId) it.copy(failed = true, error = result.message) else it
                }
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(otherUserName, fontWeight = FontWeight.Bold, fontSize = 18.sp) },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        // The arrow calls onBackClick. Leaving composition then triggers the
                        // presence cleanup and cancels both effects.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour")
                    }
                }
            )
        }
    ) { padding ->
        if (me == null) {
            // A signed-out user sees only this prompt. No input row is composed, so nothing can be
            // sent.
            Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text("Connectez-vous pour discuter.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            Column(modifier = Modifier.fillMaxSize().padding(padding).background(MaterialTheme.colorScheme.background)) {
                // The product banner appears only when productTitle has visible text. A null or
                // blank title hides it.
                if (!productTitle.isNullOrBlank()) {
                    Surface(color = AdeliaSkyBlueContainer, modifier = Modifier.fillMaxWidth()) {
                        Text(
                            "Produit : $productTitle",
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                            color = AdeliaSkyBluePrimary,
                            fontWeight = FontWeight.SemiBold,
                            fontSize = 14.sp
                        )
                    }
                }
                // Reversed layout keeps the newest messages at the bottom and in view
                LazyColumn(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    reverseLayout = true,
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Pending items are emitted first, so with the reversed layout they sit at the
                    // bottom, below the delivered messages. Reversing the list puts the newest
                    // pending bubble lowest.
                    items(pending.reversed(), key = { it.localId }) { p ->
                        ChatBubble(
                            text = p.text,
                            isMine = true,
                            status = if (p.failed) "Échec : ${p.error ?: ""}" else "Envoi…",
                            failed = p.failed,
                            onRetry = { send(p) }
                        )
                    }
                    // Reversing places the list's last element at the bottom. Keys by id keep each
                    // bubble's state across flow updates.
                    items(messages.reversed(), key = { it.id }) { message ->
                        val isMine = message.senderId == me.id
                        // Own messages show the relative time followed by " · Lu" once read, or "
                        // · Envoyé" before that. Received messages show the time alone. Delivered
                        // bubbles never show retry.
                        ChatBubble(
                            text = message.content,
                            isMine = isMine,
                            status = formatRelativeTime(message.timestamp) +
                                if (isMine) (if (message.isRead) " · Lu" else " · Envoyé") else "",
                            failed = false,
                            onRetry = {}
                        )
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The field grows to four lines and then scrolls inside itself.
                    OutlinedTextField(
                        value = input,
                        onValueChange = { input = it },
                        modifier = Modifier.weight(1f),
                        placeholder = { Text("Votre message…") },
                        shape = RoundedCornerShape(24.dp),
                        maxLines = 4
                    )
                    // The button is disabled for blank input. onClick checks the same condition
                    // again before sending.
                    IconButton(
                        onClick = {
                            if (input.isNotBlank()) {
                                // The text is trimmed, and a fresh UUID becomes both the
                                // LazyColumn key and the localId sent to the repository.
                                send(PendingMessage(localId = UUID.randomUUID().toString(), text = input.trim()))
                                // The input is cleared right away. The text lives on in the
                                // pending entry, which is what a retry resends.
                                input = ""
                            }
                        },
                        enabled = input.isNotBlank()
                    ) {
                        // The tint follows the same non-blank test as enabled, so the colour
                        // always matches whether a tap would send.
                        Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Envoyer", tint = if (input.isNotBlank()) AdeliaSkyBluePrimary else AdeliaTextMuted)
                    }
                }
            }
        }
    }
}

/**
 * Draws one message with its status line. Bubbles are end-aligned when isMine and start-aligned
 * otherwise. onRetry is reachable only when failed is true.
 */
@Composable
private fun ChatBubble(text: String, isMine: Boolean, status: String, failed: Boolean, onRetry: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = if (isMine) Alignment.End else Alignment.Start
    ) {
        // Bubble width is capped at 280.dp, so long text wraps instead of spanning the screen.
        Surface(
            color = if (isMine) AdeliaSkyBluePrimary else MaterialTheme.colorScheme.surfaceVariant,
            shape = RoundedCornerShape(16.dp),
            modifier = Modifier.widthIn(max = 280.dp)
        ) {
            // Color.Unspecified makes received text fall back to the surrounding content colour.
            // Own text is forced to white on the primary colour.
            Text(
                text,
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 9.dp),
                color = if (isMine) AdeliaWhite else Color.Unspecified,
                fontSize = 15.sp
            )
        }
        // Failed bubbles show their status in the error colour. All other statuses use the muted
        // colour.
        Text(status, fontSize = 11.sp, color = if (failed) AdeliaError else AdeliaTextMuted)
        if (failed) {
            // The retry button is composed only for failed bubbles and calls the callback supplied
            // by ChatScreen.
            TextButton(onClick = onRetry) { Text("Réessayer", color = AdeliaError) }
        }
    }
}
