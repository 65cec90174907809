/*
 * Implements review storage and the per-shop figures built from it. It provides a
 * replace-on-conflict insert and a flow of one shop's reviews, newest first, which Room re-runs
 * when the reviews table changes. It also provides two read-only aggregates, the average rating
 * and the review count, which read the first column of a single result row. Every statement is
 * closed in finally.
 */
package com.example.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.example.data.model.Review
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class ReviewDao_Impl(
  __db: RoomDatabase,
) : ReviewDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfReview: EntityInsertAdapter<Review>
  init {
    this.__db = __db
    this.__insertAdapterOfReview = object : EntityInsertAdapter<Review>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `reviews` (`id`,`buyerId`,`buyerName`,`sellerId`,`shopId`,`rating`,`comment`,`createdAt`) VALUES (?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: Review) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.buyerId)
        statement.bindText(3, entity.buyerName)
        statement.bindText(4, entity.sellerId)
        statement.bindText(5, entity.shopId)
        // rating is an Int widened to a long. No range check is made here, so whatever value the
        // caller sets is stored and counted in the average.
        statement.bindLong(6, entity.rating.toLong())
        statement.bindText(7, entity.comment)
        statement.bindLong(8, entity.createdAt)
      }
    }
  }

  public override fun getReviewsForShopFlow(shopId: String): Flow<List<Review>> {
    val _sql: String = "SELECT * FROM reviews WHERE shopId = ? ORDER BY createdAt DESC"
    // The flow watches the whole reviews table, so a review for any shop re-runs this query and
    // re-emits this shop's filtered list.
    return createFlow(__db, false, arrayOf("reviews")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, shopId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfBuyerId: Int = getColumnIndexOrThrow(_stmt, "buyerId")
        val _columnIndexOfBuyerName: Int = getColumnIndexOrThrow(_stmt, "buyerName")
        val _columnIndexOfSellerId: Int = getColumnIndexOrThrow(_stmt, "sellerId")
        val _columnIndexOfShopId: Int = getColumnIndexOrThrow(_stmt, "shopId")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfComment: Int = getColumnIndexOrThrow(_stmt, "comment")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<Review> = mutableListOf()
        while (_stmt.step()) {
          val _item: Review
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpBuyerId: String
          _tmpBuyerId = _stmt.getText(_columnIndexOfBuyerId)
          val _tmpBuyerName: String
          _tmpBuyerName = _stmt.getText(_columnIndexOfBuyerName)
          val _tmpSellerId: String
          _tmpSellerId = _stmt.getText(_columnIndexOfSellerId)
          val _tmpShopId: String
          _tmpShopId = _stmt.getText(_columnIndexOfShopId)
          val _tmpRating: Int
          _tmpRating = _stmt.getLong(_columnIndexOfRating).toInt()
          val _tmpComment: String
          _tmpComment = _stmt.getText(_columnIndexOfComment)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = Review(_tmpId,_tmpBuyerId,_tmpBuyerName,_tmpSellerId,_tmpShopId,_tmpRating,_tmpComment,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun insertReview(review: Review): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfReview.insert(_connection, review)
  }

  /**
   * AVG over no rows gives one NULL row, so a shop with no reviews yields null, not 0. For ratings
   * 4, 5 and 5, SQLite returns about 4.667 as a double, which is then narrowed to a Float.
   */
  public override suspend fun getAverageRating(shopId: String): Float? {
    val _sql: String = "SELECT AVG(rating) FROM reviews WHERE shopId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, shopId)
        val _result: Float?
        if (_stmt.step()) {
          val _tmp: Float?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getDouble(0).toFloat()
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

  /**
   * COUNT always returns one row, so a shop with no reviews gets 0 from the query itself. The else
   * branch is only a fallback.
   */
  public override suspend fun getReviewsCount(shopId: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM reviews WHERE shopId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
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
