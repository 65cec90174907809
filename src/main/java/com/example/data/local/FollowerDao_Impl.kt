/*
 * Stores and queries follow links between a buyer and a shop in the followers table of a Room
 * database. Every method runs through performSuspending: writes use a connection that is not
 * read-only, inside a transaction, and counts use a read-only connection outside one. Each
 * statement prepared by hand is closed in a finally block, even when binding or stepping throws.
 * Follows go through a single insert adapter that init builds once.
 */
package com.example.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.example.data.model.Follower
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class FollowerDao_Impl(
  __db: RoomDatabase,
) : FollowerDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfFollower: EntityInsertAdapter<Follower>
  init {
    this.__db = __db
    // Binds the three columns in the order the query lists them, so the indexes 1, 2 and 3 in bind
    // must change with any change to that column list.
    this.__insertAdapterOfFollower = object : EntityInsertAdapter<Follower>() {
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `followers` (`buyerId`,`shopId`,`createdAt`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: Follower) {
        statement.bindText(1, entity.buyerId)
        statement.bindText(2, entity.shopId)
        statement.bindLong(3, entity.createdAt)
      }
    }
  }

  /**
   * Returns the row id of the new row. Because the query uses OR IGNORE, a follow that conflicts
   * with an existing row leaves the table unchanged, and Room then reports -1 instead of an id.
   */
  public override suspend fun followShop(follower: Follower): Long = performSuspending(__db, false,
      true) { _connection ->
    val _result: Long = __insertAdapterOfFollower.insertAndReturnId(_connection, follower)
    _result
  }

  public override suspend fun unfollowShop(buyerId: String, shopId: String): Int {
    val _sql: String = "DELETE FROM followers WHERE buyerId = ? AND shopId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, buyerId)
        _argIndex = 2
        _stmt.bindText(_argIndex, shopId)
        _stmt.step()
        // Reads how many rows the DELETE just removed on this connection, so 0 means the buyer was
        // not following that shop.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun isFollowing(buyerId: String, shopId: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM followers WHERE buyerId = ? AND shopId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, buyerId)
        _argIndex = 2
        _stmt.bindText(_argIndex, shopId)
        // COUNT(*) yields one row, so the returned count is above 0 exactly when the buyer follows
        // the shop, and the 0 branch is used only if step returns false.
        if (_stmt.step()) {
          _stmt.getLong(0).toInt()
        } else {
          0
        }
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getFollowersCount(shopId: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM followers WHERE shopId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, shopId)
        if (_stmt.step()) {
          _stmt.getLong(0).toInt()
        } else {
          0
        }
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
