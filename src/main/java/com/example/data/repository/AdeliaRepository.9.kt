package com.example.data.repository

import android.content.Context
import android.util.Log
import com.example.data.local.AdminStateDao
import com.example.data.local.ConversationDao
import com.example.data.local.MessageDao
import com.example.data.local.UserDao
import com.example.data.local.VerseProgressDao
import com.example.data.model.Message
import com.example.data.model.User
import com.example.data.network.AdeliaRemoteDataSource
import com.example.data.network.FirebaseAdeliaRemoteDataSource
import com.example.data.network.FirebaseBridge
import com.example.data.network.FirebaseUnavailableRemoteDataSource
import com.example.data.network.MockRemoteDataSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AdeliaRepository(
    private val context: Context,
    private val userDao: UserDao,
    private val adminStateDao: AdminStateDao,
    private val messageDao: MessageDao,
    private val conversationDao: ConversationDao,
    private val progressDao: VerseProgressDao
) {
    private val _currentUser = MutableStateFlow<User?>(null)
    
    /**
     * Disabled takes precedence over readiness, so a ready Firebase is still skipped while
     * disabled; any other case falls back to the mock source.
     */
    private val remoteDataSource: AdeliaRemoteDataSource = when {
        FirebaseBridge.isTemporarilyDisabled -> FirebaseUnavailableRemoteDataSource
        FirebaseBridge.isReady(context) -> FirebaseAdeliaRemoteDataSource()
        else -> MockRemoteDataSource()
    }
    /**
     * Null unless the Firebase source was chosen; the realtime listeners below return an empty
     * flow when it is null.
     */
    private val firebaseDataSource: FirebaseAdeliaRemoteDataSource? =
        remoteDataSource as? FirebaseAdeliaRemoteDataSource
    
    /**
     * SupervisorJob keeps one failing child (seeding, sync or the network collector) from
     * cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    init {
        // Run seeding in IO coroutine
        scope.launch {
            // Seeding and the initial refresh run as separate coroutines, so their order is not
            // fixed.
            seedDatabaseIfNeeded()
        }

        // Sync from remote source on init
        refreshData()

        // Observe network changes to trigger sync when online
        scope.launch {
            // This collector lives as long as the scope; each online emission starts a full sync.
            getNetworkMonitor().isOnline.collect { online ->
                if (online) {
                    syncLatestFromRemote()
                }
            }
        }
    }

    /**
    * Observe and stream messages for a conversation (live flow, offline fallback)
    */
    fun getConversationMessagesFlow(conversationId: String): Flow<List<Message>> {
        // Sync from remote if online
        scope.launch {
            // Online state is read once per call; offline callers get only the locally cached
            // messages.
            if (getNetworkMonitor().isOnline.value) {
                // Zero fetches the whole conversation history on every call.
                val since = 0L
                val remote = getRemoteDataSource().getMessagesForConversation(conversationId, since)
                when (remote) {
                    is Result.Success -> remote.data.forEach { messageDao.insertMessage(it) }
                    is Result.Error -> Log.e("AdeliaMessaging", "Conversation sync failed: ${remote.message}")
                }
            }
        }
        // Remote results reach the UI through this local flow once they are inserted.
        return messageDao.getMessagesForConversationFlow(conversationId, 0)
    }

    /**
     * Start listening for realtime message updates for a conversation.
     * Returns a Flow that emits Unit each time received messages have been stored locally.
     */
    fun observeRemoteConversation(conversationId: String): Flow<Unit> {
        val fb = firebaseDataSource ?: return emptyFlow()
        return fb.listenConversationMessages(conversationId)
            .onEach { messages ->
                // insert into local Room db
                messages.forEach { messageDao.insertMessage(it) }
            }
            .map { Unit }
            .catch { /* errors are absorbed */ }
            .flowOn(Dispatchers.IO)
    }

    /**
     * Mark messages as read both locally (fast) and remotely (if available).
     */
    suspend fun markMessagesRead(messageIds: List<String>): Result<Unit> = withContext(Dispatchers.IO) {
        // local first
        messageIds.forEach { id ->
            messageDao.markMessageAsRead(id, true)
        }
        // try remote
        val fb = firebaseDataSource
        // With Firebase, the remote result is returned even when offline; the local read flags
        // stay set even if it fails.
        if (fb != null) {
            return@withContext fb.markMessagesRead(messageIds)
        }
        // Offline, success is returned because only the local update could be applied.
        if (getNetworkMonitor().isOnline.value) {
            return@withContext getRemoteDataSource().markMessagesRead(messageIds)
        }
        Result.Success(Unit)
    }

    /**
     * Observe all conversations and keep local cache in sync.
     */
    fun observeRemoteConversations(): Flow<Unit> {
        val fb = firebaseDataSource ?: return emptyFlow()
        // The user is read once; a user set later does not start this listener.
        val user = _currentUser.value ?: return emptyFlow()
        return fb.listenUserConversations(user.id)
            .onEach { conversations ->
                // Insert conversation info into local DB and sync messages (conversation-level)
                conversations.forEach { conv ->
                    conversationDao.insertConversation(conv)
                    // No local messages counts as zero, so any conversation with a positive
                    // timestamp is fetched.
                    val localLast = messageDao.getLastMessageTimestamp(conv.id) ?: 0L
                    if (conv.lastTimestamp > localLast) {
                        // fetch remote messages and persist those of this conversation
                        val remote = getRemoteDataSource().getMessagesForConversation(conv.id, 0L)
                        // Messages from other conversations are dropped before storing.
                        when (remote) {
                            is Result.Success -> remote.data.filter { it.conversationId == conv.id }.forEach { msg ->
                                messageDao.insertMessage(msg)
                            }
                            is Result.Error -> Log.e("AdeliaMessaging", "Message sync failed for ${conv.id}: ${remote.message}")
                        }
                    }
                }
            }
            .map { Unit }
            .catch { /* errors are absorbed */ }
            .flowOn(Dispatchers.IO)
    }

    fun refreshData() {
        scope.launch {
            syncLatestFromRemote()
        }
    }

    /**
     * Observe messages/conversations for the current user.
     * Returns a Flow from the local MessageDao so the UI can observe local updates.
     */
    fun getUserConversationsFlow(): Flow<List<Message>> {
        val user = _currentUser.value ?: return flowOf(emptyList())
        val since = 0L
        // distinctBy keeps the first message per conversation in the order the DAO returns them.
        return messageDao.getUserMessagesFlow(user.id, since)
            // one entry per conversation
            .map { messages -> messages.distinctBy { it.conversationId } }
    }
}
