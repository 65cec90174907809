/*
 * Implements the conversation insert. One adapter, created once, maps a Conversation onto the
 * eight conversations columns with INSERT OR REPLACE, and each call runs it in a write
 * transaction. Re-inserting a conversation with an existing id, for example to update lastMessage
 * and lastTimestamp, replaces the whole row.
 */
package com.example.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.example.data.model.Conversation
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class ConversationDao_Impl(
  __db: RoomDatabase,
) : ConversationDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfConversation: EntityInsertAdapter<Conversation>
  init {
    this.__db = __db
    this.__insertAdapterOfConversation = object : EntityInsertAdapter<Conversation>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `conversations` (`id`,`buyerId`,`sellerId`,`productId`,`productTitle`,`lastMessage`,`lastTimestamp`,`createdAt`) VALUES (?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: Conversation) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.buyerId)
        statement.bindText(3, entity.sellerId)
        // Nullable product fields are bound as SQL NULL rather than as text, so a conversation not
        // tied to a product stores NULL in both productId and productTitle.
        val _tmpProductId: String? = entity.productId
        if (_tmpProductId == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpProductId)
        }
        val _tmpProductTitle: String? = entity.productTitle
        if (_tmpProductTitle == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpProductTitle)
        }
        statement.bindText(6, entity.lastMessage)
        // Timestamps are bound as raw longs with no conversion, so they come back exactly as the
        // caller stored them.
        statement.bindLong(7, entity.lastTimestamp)
        statement.bindLong(8, entity.createdAt)
      }
    }
  }

  public override suspend fun insertConversation(conversation: Conversation): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfConversation.insert(_connection, conversation)
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
