/*
 * Implements CategoryDao over a shared RoomDatabase. A single insert adapter issues INSERT OR
 * REPLACE for one category or many. Room re-runs the flow query whenever the categories table is
 * invalidated, and delete binds the id into a prepared statement. Writes go through
 * performSuspending in a write transaction, and every prepared statement is closed in finally even
 * when stepping or reading throws.
 */
package com.example.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.example.data.model.Category
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class CategoryDao_Impl(
  __db: RoomDatabase,
) : CategoryDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfCategory: EntityInsertAdapter<Category>
  init {
    this.__db = __db
    // The adapter binds values by 1-based position in createQuery's column order. Reordering one
    // without the other would store values in the wrong columns.
    this.__insertAdapterOfCategory = object : EntityInsertAdapter<Category>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `categories` (`id`,`name`,`iconName`,`subcategoriesJson`,`orderIndex`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: Category) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.iconName)
        statement.bindText(4, entity.subcategoriesJson)
        // orderIndex is an Int, widened to a long for SQLite and narrowed back with toInt when
        // read.
        statement.bindLong(5, entity.orderIndex.toLong())
      }
    }
  }

  public override fun getAllCategoriesFlow(): Flow<List<Category>> {
    val _sql: String = "SELECT * FROM categories ORDER BY orderIndex ASC"
    // false means the read does not run in a transaction. The table array names what invalidates
    // the flow, so any write to categories re-emits the whole sorted list.
    return createFlow(__db, false, arrayOf("categories")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name once per run, so SELECT * keeps working whatever
        // order the table's columns have. A missing column throws instead of reading the wrong
        // field.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfIconName: Int = getColumnIndexOrThrow(_stmt, "iconName")
        val _columnIndexOfSubcategoriesJson: Int = getColumnIndexOrThrow(_stmt, "subcategoriesJson")
        val _columnIndexOfOrderIndex: Int = getColumnIndexOrThrow(_stmt, "orderIndex")
        val _result: MutableList<Category> = mutableListOf()
        // step returns false after the last row, so an empty table yields an empty list rather
        // than null.
        while (_stmt.step()) {
          val _item: Category
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpIconName: String
          _tmpIconName = _stmt.getText(_columnIndexOfIconName)
          val _tmpSubcategoriesJson: String
          _tmpSubcategoriesJson = _stmt.getText(_columnIndexOfSubcategoriesJson)
          val _tmpOrderIndex: Int
          _tmpOrderIndex = _stmt.getLong(_columnIndexOfOrderIndex).toInt()
          _item = Category(_tmpId,_tmpName,_tmpIconName,_tmpSubcategoriesJson,_tmpOrderIndex)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs on a writable connection inside a transaction, so a list insert commits all rows or, if
   * one fails, none of them.
   */
  public override suspend fun insertCategories(categories: List<Category>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCategory.insert(_connection, categories)
  }

  public override suspend fun insertCategory(category: Category): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfCategory.insert(_connection, category)
  }

  /**
   * Deleting an id that is not present changes no row and raises no error.
   */
  public override suspend fun deleteCategory(id: String): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String = "DELETE FROM categories WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
