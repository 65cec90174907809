/*
 * Implements the location access with Room. One insert adapter, built once in init, writes each
 * location with INSERT OR REPLACE. A query builds a CustomLocation from every row of the locations
 * table. Writes run through performSuspending on a connection that is not read-only, inside a
 * transaction. Reads are wrapped in createFlow, which watches the locations table, so Room runs
 * the query again and emits a new list whenever that table changes.
 */
package com.example.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.example.data.model.CustomLocation
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class LocationDao_Impl(
  __db: RoomDatabase,
) : LocationDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfCustomLocation: EntityInsertAdapter<CustomLocation>
  init {
    this.__db = __db
    this.__insertAdapterOfCustomLocation = object : EntityInsertAdapter<CustomLocation>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `locations` (`id`,`province`,`city`,`commune`,`neighborhood`) VALUES (?,?,?,?,?)"

      // The bind order must match the column list in the query: id is 1 and neighborhood is 5.
      protected override fun bind(statement: SQLiteStatement, entity: CustomLocation) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.province)
        statement.bindText(3, entity.city)
        statement.bindText(4, entity.commune)
        statement.bindText(5, entity.neighborhood)
      }
    }
  }

  public override suspend fun insertLocation(location: CustomLocation) {
    performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfCustomLocation.insert(_connection, location)
    }
  }

  public override fun getAllLocationsFlow(): Flow<List<CustomLocation>> {
    val _sql: String = "SELECT * FROM locations"
    return createFlow(__db, false, arrayOf("locations")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column indexes are looked up by name once per run and reused for each row, and a missing
        // column throws here.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfProvince: Int = getColumnIndexOrThrow(_stmt, "province")
        val _columnIndexOfCity: Int = getColumnIndexOrThrow(_stmt, "city")
        val _columnIndexOfCommune: Int = getColumnIndexOrThrow(_stmt, "commune")
        val _columnIndexOfNeighborhood: Int = getColumnIndexOrThrow(_stmt, "neighborhood")
        val _result: MutableList<CustomLocation> = mutableListOf()
        // Each step moves to the next row until it returns false, so an empty table yields an
        // empty list.
        while (_stmt.step()) {
          val _item: CustomLocation
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpProvince: String
          _tmpProvince = _stmt.getText(_columnIndexOfProvince)
          val _tmpCity: String
          _tmpCity = _stmt.getText(_columnIndexOfCity)
          val _tmpCommune: String
          _tmpCommune = _stmt.getText(_columnIndexOfCommune)
          val _tmpNeighborhood: String
          _tmpNeighborhood = _stmt.getText(_columnIndexOfNeighborhood)
          // The arguments are passed by position, so their order must match the order of the
          // constructor parameters.
          _item =
              CustomLocation(_tmpId,_tmpProvince,_tmpCity,_tmpCommune,_tmpNeighborhood)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
