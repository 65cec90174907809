/*
 * Declares Room access to stored messages: an insert replaces a message with the same key.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.example.data.model.Message
import kotlinx.coroutines.flow.Flow

@Dao
interface MessageDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMessage(message: Message)

    /**
     * The filter is strict and sorts ascending with LIMIT 50. With minTimestamp 1000, a message at
     * 1000 is skipped and only the 50 oldest after it are emitted.
     */
    @Query("SELECT * FROM messages WHERE conversationId = :conversationId AND timestamp > :minTimestamp ORDER BY timestamp ASC LIMIT 50")
    fun getMessagesForConversationFlow(conversationId: String, minTimestamp: Long = 0): Flow<List<Message>>

    /**
     * Matches messages the user sent or received, newest first, with no row limit.
     */
    @Query("SELECT * FROM messages WHERE (senderId = :userId OR receiverId = :userId) AND timestamp > :minTimestamp ORDER BY timestamp DESC")
    fun getUserMessagesFlow(userId: String, minTimestamp: Long = 0): Flow<List<Message>>

    /**
     * MAX over no rows gives NULL, so a conversation with no messages returns null.
     */
    @Query("SELECT MAX(timestamp) FROM messages WHERE conversationId = :conversationId")
    suspend fun getLastMessageTimestamp(conversationId: String): Long?
    
    @Query("UPDATE messages SET isRead = 1 WHERE id IN (:ids)")
    suspend fun markMessagesRead(ids: List<String>)
}
