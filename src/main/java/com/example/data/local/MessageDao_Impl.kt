/*
 * Implements message storage and queries. It has one insert adapter for replace-on-conflict writes
 * and two observable queries that filter by conversation or by user above a minimum timestamp. It
 * also offers a MAX lookup for the latest timestamp and a bulk update that marks messages read.
 * Both flows watch only the messages table and share __readMessages to turn rows into Message
 * objects. A change to the message columns must therefore be made in the table, the adapter's bind
 * order and the reader together.
 */
package com.example.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.example.data.model.Message
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class MessageDao_Impl(
  __db: RoomDatabase,
) : MessageDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfMessage: EntityInsertAdapter<Message>
  init {
    this.__db = __db
    this.__insertAdapterOfMessage = object : EntityInsertAdapter<Message>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `messages` (`id`,`conversationId`,`senderId`,`senderName`,`receiverId`,`receiverName`,`productId`,`productTitle`,`content`,`timestamp`,`expiresAt`,`isRead`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: Message) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.conversationId)
        statement.bindText(3, entity.senderId)
        statement.bindText(4, entity.senderName)
        statement.bindText(5, entity.receiverId)
        statement.bindText(6, entity.receiverName)
        val _tmpProductId: String? = entity.productId
        if (_tmpProductId == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpProductId)
        }
        val _tmpProductTitle: String? = entity.productTitle
        if (_tmpProductTitle == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpProductTitle)
        }
        statement.bindText(9, entity.content)
        statement.bindLong(10, entity.timestamp)
        statement.bindLong(11, entity.expiresAt)
        // Booleans are stored as 1 or 0. __readMessages maps any non-zero value back to true.
        val _tmp: Int = if (entity.isRead) 1 else 0
        statement.bindLong(12, _tmp.toLong())
      }
    }
  }

  public override suspend fun insertMessage(message: Message): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfMessage.insert(_connection, message)
  }

  public override fun getMessagesForConversationFlow(conversationId: String, minTimestamp: Long):
      Flow<List<Message>> {
    // The filter keeps timestamps strictly greater than minTimestamp, oldest first, capped at 50
    // rows. With 80 newer messages, only the 50 oldest of them are emitted, and the flow re-runs
    // on every write to messages.
    val _sql: String = "SELECT * FROM messages WHERE conversationId = ? AND timestamp > ? ORDER BY timestamp ASC LIMIT 50"
    return createFlow(__db, false, arrayOf("messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Placeholders are bound 1-based in SQL order: the conversation id first, then
        // minTimestamp.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, conversationId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, minTimestamp)
        __readMessages(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getUserMessagesFlow(userId: String, minTimestamp: Long): Flow<List<Message>> {
    // userId is bound twice so one query finds messages the user sent or received. Results are
    // newest first with no row cap.
    val _sql: String = "SELECT * FROM messages WHERE (senderId = ? OR receiverId = ?) AND timestamp > ? ORDER BY timestamp DESC"
    return createFlow(__db, false, arrayOf("messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userId)
        _argIndex = 2
        _stmt.bindText(_argIndex, userId)
        _argIndex = 3
        _stmt.bindLong(_argIndex, minTimestamp)
        __readMessages(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getLastMessageTimestamp(conversationId: String): Long? {
    val _sql: String = "SELECT MAX(timestamp) FROM messages WHERE conversationId = ?"
    // Read-only, outside a transaction, since it performs one aggregate read.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, conversationId)
        // MAX over no matching rows still returns one row holding NULL, so an unknown conversation
        // yields null rather than 0. The else branch covers a statement that returns no row at
        // all.
        val _result: Long?
        if (_stmt.step()) {
          val _tmp: Long?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun markMessagesRead(ids: List<String>) {
    // One placeholder per id, so the statement is built for this call's list size.
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE messages SET isRead = 1 WHERE id IN (")
    val _inputSize: Int = ids.size
    // An empty list appends no placeholders and binds nothing.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    // The SQL is built before the transaction starts because its length depends on ids.size. The
    // update itself runs in a write transaction.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // For ids a, b and c, the statement ends in IN (?,?,?), and the loop binds a, b and c at
        // positions 1 to 3.
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Shared by both flows. The caller must already have bound every argument and must close the
   * statement, since this method only steps it. Column indexes are resolved by name, so the order
   * of SELECT * does not matter.
   */
  private fun __readMessages(_stmt: SQLiteStatement): List<Message> {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
    val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
    val _columnIndexOfSenderName: Int = getColumnIndexOrThrow(_stmt, "senderName")
    val _columnIndexOfReceiverId: Int = getColumnIndexOrThrow(_stmt, "receiverId")
    val _columnIndexOfReceiverName: Int = getColumnIndexOrThrow(_stmt, "receiverName")
    val _columnIndexOfProductId: Int = getColumnIndexOrThrow(_stmt, "productId")
    val _columnIndexOfProductTitle: Int = getColumnIndexOrThrow(_stmt, "productTitle")
    val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
    val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
    val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
    val _columnIndexOfIsRead: Int = getColumnIndexOrThrow(_stmt, "isRead")
    val _result: MutableList<Message> = mutableListOf()
    while (_stmt.step()) {
      val _item: Message
      val _tmpId: String
      _tmpId = _stmt.getText(_columnIndexOfId)
      val _tmpConversationId: String
      _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
      val _tmpSenderId: String
      _tmpSenderId = _stmt.getText(_columnIndexOfSenderId)
      val _tmpSenderName: String
      _tmpSenderName = _stmt.getText(_columnIndexOfSenderName)
      val _tmpReceiverId: String
      _tmpReceiverId = _stmt.getText(_columnIndexOfReceiverId)
      val _tmpReceiverName: String
      _tmpReceiverName = _stmt.getText(_columnIndexOfReceiverName)
      val _tmpProductId: String?
      if (_stmt.isNull(_columnIndexOfProductId)) {
        _tmpProductId = null
      } else {
        _tmpProductId = _stmt.getText(_columnIndexOfProductId)
      }
      val _tmpProductTitle: String?
      if (_stmt.isNull(_columnIndexOfProductTitle)) {
        _tmpProductTitle = null
      } else {
        _tmpProductTitle = _stmt.getText(_columnIndexOfProductTitle)
      }
      val _tmpContent: String
      _tmpContent = _stmt.getText(_columnIndexOfContent)
      val _tmpTimestamp: Long
      _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
      val _tmpExpiresAt: Long
      _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
      val _tmp: Int
      _tmp = _stmt.getLong(_columnIndexOfIsRead).toInt()
      val _tmpIsRead: Boolean
      _tmpIsRead = _tmp != 0
      // Message takes its arguments positionally, so this order must match its constructor's
      // parameter order.
      _item = Message(_tmpId,_tmpConversationId,_tmpSenderId,_tmpSenderName,_tmpReceiverId,_tmpReceiverName,_tmpProductId,_tmpProductTitle,_tmpContent,_tmpTimestamp,_tmpExpiresAt,_tmpIsRead)
      _result.add(_item)
    }
    return _result
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
