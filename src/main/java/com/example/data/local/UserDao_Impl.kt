/*
 * Stores and loads User records in the SQLite `users` table through the Room library. Writes go
 * through two adapters built once in init: insert-or-replace for new rows and update-or-abort
 * keyed on `id`. Each read prepares its own statement, binds the arguments, looks up column
 * positions by name, steps the cursor and builds User objects, then closes the statement in a
 * finally block. Suspending calls run inside performSuspending, which marks each call as a read or
 * a write transaction. getAllUsersFlow instead builds an observable query that runs again whenever
 * `users` changes. The role enum is stored as text by two private converters that must stay in
 * step with each other.
 */
package com.example.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.example.data.model.User
import com.example.data.model.UserRole

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class UserDao_Impl(
  __db: RoomDatabase,
) : UserDao {
  /**
   * Database handle used by every operation; each call passes it to performSuspending or
   * createFlow, which supply the connection.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every insertUser call; holds the insert SQL and its binding
   * logic.
   */
  private val __insertAdapterOfUser: EntityInsertAdapter<User>

  /**
   * Built once in init and reused by every updateUser call; binds the new column values plus the
   * `id` used in the WHERE clause.
   */
  private val __updateAdapterOfUser: EntityDeleteOrUpdateAdapter<User>
  init {
    this.__db = __db
    // With INSERT OR REPLACE, a clash on a unique constraint deletes the existing row and inserts
    // this one, so insertUser overwrites a user that has the same key instead of failing.
    this.__insertAdapterOfUser = object : EntityInsertAdapter<User>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `users` (`id`,`name`,`phone`,`email`,`passwordHash`,`role`,`avatarBase64`,`country`,`province`,`city`,`commune`,`neighborhood`,`createdAt`,`updatedAt`,`isSuspended`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Placeholders are 1-based and must follow the column order in createQuery exactly; moving a
      // column in the SQL without moving its bind call writes values into the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: User) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.phone)
        statement.bindText(4, entity.email)
        statement.bindText(5, entity.passwordHash)
        // Role is stored as its constant name, for example UserRole.SELLER becomes "SELLER", which
        // __UserRole_stringToEnum must turn back into the same constant.
        statement.bindText(6, __UserRole_enumToString(entity.role))
        // avatarBase64 is the only nullable field, so a null is written as SQL NULL rather than
        // passed to bindText.
        val _tmpAvatarBase64: String? = entity.avatarBase64
        if (_tmpAvatarBase64 == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpAvatarBase64)
        }
        statement.bindText(8, entity.country)
        statement.bindText(9, entity.province)
        statement.bindText(10, entity.city)
        statement.bindText(11, entity.commune)
        statement.bindText(12, entity.neighborhood)
        statement.bindLong(13, entity.createdAt)
        statement.bindLong(14, entity.updatedAt)
        // Booleans are stored as integers, so true is written as 1 and false as 0; reads treat any
        // nonzero value as true.
        val _tmp: Int = if (entity.isSuspended) 1 else 0
        statement.bindLong(15, _tmp.toLong())
      }
    }
    // With UPDATE OR ABORT, a constraint violation stops the statement, undoes that statement's
    // changes and raises an error. The row to change is found by `id`.
    this.__updateAdapterOfUser = object : EntityDeleteOrUpdateAdapter<User>() {
      protected override fun createQuery(): String = "UPDATE OR ABORT `users` SET `id` = ?,`name` = ?,`phone` = ?,`email` = ?,`passwordHash` = ?,`role` = ?,`avatarBase64` = ?,`country` = ?,`province` = ?,`city` = ?,`commune` = ?,`neighborhood` = ?,`createdAt` = ?,`updatedAt` = ?,`isSuspended` = ? WHERE `id` = ?"

      // Slots 1 to 15 repeat the insert binding; slot 16 is the WHERE `id`, so a row is always
      // matched by the id the entity already carries.
      protected override fun bind(statement: SQLiteStatement, entity: User) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.phone)
        statement.bindText(4, entity.email)
        statement.bindText(5, entity.passwordHash)
        statement.bindText(6, __UserRole_enumToString(entity.role))
        val _tmpAvatarBase64: String? = entity.avatarBase64
        if (_tmpAvatarBase64 == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpAvatarBase64)
        }
        statement.bindText(8, entity.country)
        statement.bindText(9, entity.province)
        statement.bindText(10, entity.city)
        statement.bindText(11, entity.commune)
        statement.bindText(12, entity.neighborhood)
        statement.bindLong(13, entity.createdAt)
        statement.bindLong(14, entity.updatedAt)
        val _tmp: Int = if (entity.isSuspended) 1 else 0
        statement.bindLong(15, _tmp.toLong())
        // If no row has this id, the update changes nothing and raises no error.
        statement.bindText(16, entity.id)
      }
    }
  }

  /**
   * Arguments are the database, not read-only and in a transaction, so the write either finishes
   * fully or is rolled back.
   */
  public override suspend fun insertUser(user: User): Unit = performSuspending(__db, false, true)
      { _connection ->
    __insertAdapterOfUser.insert(_connection, user)
  }

  /**
   * handle returns the count of changed rows, but this method returns Unit, so callers cannot tell
   * whether any row matched.
   */
  public override suspend fun updateUser(user: User): Unit = performSuspending(__db, false, true)
      { _connection ->
    __updateAdapterOfUser.handle(_connection, user)
  }

  /**
   * Returns the single row whose id matches, or null when none does.
   */
  public override suspend fun getUserById(id: String): User? {
    val _sql: String = "SELECT * FROM users WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // Placeholder indexes start at 1, matching SQLite's binding convention.
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, id)
        // Column positions are looked up by name rather than assumed from the SELECT * order;
        // getColumnIndexOrThrow throws when a column is missing, so a schema mismatch fails here
        // instead of reading the wrong column.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
        val _columnIndexOfPasswordHash: Int = getColumnIndexOrThrow(_stmt, "passwordHash")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfAvatarBase64: Int = getColumnIndexOrThrow(_stmt, "avatarBase64")
        val _columnIndexOfCountry: Int = getColumnIndexOrThrow(_stmt, "country")
        val _columnIndexOfProvince: Int = getColumnIndexOrThrow(_stmt, "province")
        val _columnIndexOfCity: Int = getColumnIndexOrThrow(_stmt, "city")
        val _columnIndexOfCommune: Int = getColumnIndexOrThrow(_stmt, "commune")
        val _columnIndexOfNeighborhood: Int = getColumnIndexOrThrow(_stmt, "neighborhood")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfIsSuspended: Int = getColumnIndexOrThrow(_stmt, "isSuspended")
        val _result: User?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpPhone: String
          _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          val _tmpEmail: String
          _tmpEmail = _stmt.getText(_columnIndexOfEmail)
          val _tmpPasswordHash: String
          _tmpPasswordHash = _stmt.getText(_columnIndexOfPasswordHash)
          val _tmpRole: UserRole
          // Unknown role text, such as a lowercase "buyer", makes this throw
          // IllegalArgumentException, which aborts the whole read.
          _tmpRole = __UserRole_stringToEnum(_stmt.getText(_columnIndexOfRole))
          val _tmpAvatarBase64: String?
          if (_stmt.isNull(_columnIndexOfAvatarBase64)) {
            _tmpAvatarBase64 = null
          } else {
            _tmpAvatarBase64 = _stmt.getText(_columnIndexOfAvatarBase64)
          }
          val _tmpCountry: String
          _tmpCountry = _stmt.getText(_columnIndexOfCountry)
          val _tmpProvince: String
          _tmpProvince = _stmt.getText(_columnIndexOfProvince)
          val _tmpCity: String
          _tmpCity = _stmt.getText(_columnIndexOfCity)
          val _tmpCommune: String
          _tmpCommune = _stmt.getText(_columnIndexOfCommune)
          val _tmpNeighborhood: String
          _tmpNeighborhood = _stmt.getText(_columnIndexOfNeighborhood)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmp: Int
          // Any nonzero stored integer maps to true, so a value of 2 reads back as suspended, not
          // only 1.
          _tmp = _stmt.getLong(_columnIndexOfIsSuspended).toInt()
          val _tmpIsSuspended: Boolean
          _tmpIsSuspended = _tmp != 0
          // The arguments are positional and must follow the order of User's constructor
          // parameters; reordering that constructor would swap fields silently wherever types
          // match.
          _result = User(_tmpId,_tmpName,_tmpPhone,_tmpEmail,_tmpPasswordHash,_tmpRole,_tmpAvatarBase64,_tmpCountry,_tmpProvince,_tmpCity,_tmpCommune,_tmpNeighborhood,_tmpCreatedAt,_tmpUpdatedAt,_tmpIsSuspended)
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
   * Phone lookup is an exact, case- and format-sensitive text match, so "+1 555" and "1555" count
   * as different values.
   */
  public override suspend fun getUserByPhone(phone: String): User? {
    val _sql: String = "SELECT * FROM users WHERE phone = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, phone)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
        val _columnIndexOfPasswordHash: Int = getColumnIndexOrThrow(_stmt, "passwordHash")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfAvatarBase64: Int = getColumnIndexOrThrow(_stmt, "avatarBase64")
        val _columnIndexOfCountry: Int = getColumnIndexOrThrow(_stmt, "country")
        val _columnIndexOfProvince: Int = getColumnIndexOrThrow(_stmt, "province")
        val _columnIndexOfCity: Int = getColumnIndexOrThrow(_stmt, "city")
        val _columnIndexOfCommune: Int = getColumnIndexOrThrow(_stmt, "commune")
        val _columnIndexOfNeighborhood: Int = getColumnIndexOrThrow(_stmt, "neighborhood")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfIsSuspended: Int = getColumnIndexOrThrow(_stmt, "isSuspended")
        val _result: User?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpPhone: String
          _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          val _tmpEmail: String
          _tmpEmail = _stmt.getText(_columnIndexOfEmail)
          val _tmpPasswordHash: String
          _tmpPasswordHash = _stmt.getText(_columnIndexOfPasswordHash)
          val _tmpRole: UserRole
          _tmpRole = __UserRole_stringToEnum(_stmt.getText(_columnIndexOfRole))
          val _tmpAvatarBase64: String?
          if (_stmt.isNull(_columnIndexOfAvatarBase64)) {
            _tmpAvatarBase64 = null
          } else {
            _tmpAvatarBase64 = _stmt.getText(_columnIndexOfAvatarBase64)
          }
          val _tmpCountry: String
          _tmpCountry = _stmt.getText(_columnIndexOfCountry)
          val _tmpProvince: String
          _tmpProvince = _stmt.getText(_columnIndexOfProvince)
          val _tmpCity: String
          _tmpCity = _stmt.getText(_columnIndexOfCity)
          val _tmpCommune: String
          _tmpCommune = _stmt.getText(_columnIndexOfCommune)
          val _tmpNeighborhood: String
          _tmpNeighborhood = _stmt.getText(_columnIndexOfNeighborhood)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSuspended).toInt()
          val _tmpIsSuspended: Boolean
          _tmpIsSuspended = _tmp != 0
          _result = User(_tmpId,_tmpName,_tmpPhone,_tmpEmail,_tmpPasswordHash,_tmpRole,_tmpAvatarBase64,_tmpCountry,_tmpProvince,_tmpCity,_tmpCommune,_tmpNeighborhood,_tmpCreatedAt,_tmpUpdatedAt,_tmpIsSuspended)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getUserByEmail(email: String): User? {
    val _sql: String = "SELECT * FROM users WHERE LOWER(email) = LOWER(?) LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, email)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
        val _columnIndexOfPasswordHash: Int = getColumnIndexOrThrow(_stmt, "passwordHash")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfAvatarBase64: Int = getColumnIndexOrThrow(_stmt, "avatarBase64")
        val _columnIndexOfCountry: Int = getColumnIndexOrThrow(_stmt, "country")
        val _columnIndexOfProvince: Int = getColumnIndexOrThrow(_stmt, "province")
        val _columnIndexOfCity: Int = getColumnIndexOrThrow(_stmt, "city")
        val _columnIndexOfCommune: Int = getColumnIndexOrThrow(_stmt, "commune")
        val _columnIndexOfNeighborhood: Int = getColumnIndexOrThrow(_stmt, "neighborhood")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfIsSuspended: Int = getColumnIndexOrThrow(_stmt, "isSuspended")
        val _result: User?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpPhone: String
          _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          val _tmpEmail: String
          _tmpEmail = _stmt.getText(_columnIndexOfEmail)
          val _tmpPasswordHash: String
          _tmpPasswordHash = _stmt.getText(_columnIndexOfPasswordHash)
          val _tmpRole: UserRole
          _tmpRole = __UserRole_stringToEnum(_stmt.getText(_columnIndexOfRole))
          val _tmpAvatarBase64: String?
          if (_stmt.isNull(_columnIndexOfAvatarBase64)) {
            _tmpAvatarBase64 = null
          } else {
            _tmpAvatarBase64 = _stmt.getText(_columnIndexOfAvatarBase64)
          }
          val _tmpCountry: String
          _tmpCountry = _stmt.getText(_columnIndexOfCountry)
          val _tmpProvince: String
          _tmpProvince = _stmt.getText(_columnIndexOfProvince)
          val _tmpCity: String
          _tmpCity = _stmt.getText(_columnIndexOfCity)
          val _tmpCommune: String
          _tmpCommune = _stmt.getText(_columnIndexOfCommune)
          val _tmpNeighborhood: String
          _tmpNeighborhood = _stmt.getText(_columnIndexOfNeighborhood)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSuspended).toInt()
          val _tmpIsSuspended: Boolean
          _tmpIsSuspended = _tmp != 0
          _result = User(_tmpId,_tmpName,_tmpPhone,_tmpEmail,_tmpPasswordHash,_tmpRole,_tmpAvatarBase64,_tmpCountry,_tmpProvince,_tmpCity,_tmpCommune,_tmpNeighborhood,_tmpCreatedAt,_tmpUpdatedAt,_tmpIsSuspended)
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
   * Matches a row if the identifier equals its email ignoring case or its phone exactly. The query
   * has no ORDER BY, so if one user's email and another user's phone both equal the identifier,
   * which row comes back is not defined.
   */
  public override suspend fun getUserByIdentifier(identifier: String): User? {
    val _sql: String = "SELECT * FROM users WHERE LOWER(email) = LOWER(?) OR phone = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // The same identifier fills both placeholders: the first is compared to email, the second
        // to phone.
        _stmt.bindText(_argIndex, identifier)
        _argIndex = 2
        _stmt.bindText(_argIndex, identifier)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
        val _columnIndexOfPasswordHash: Int = getColumnIndexOrThrow(_stmt, "passwordHash")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfAvatarBase64: Int = getColumnIndexOrThrow(_stmt, "avatarBase64")
        val _columnIndexOfCountry: Int = getColumnIndexOrThrow(_stmt, "country")
        val _columnIndexOfProvince: Int = getColumnIndexOrThrow(_stmt, "province")
        val _columnIndexOfCity: Int = getColumnIndexOrThrow(_stmt, "city")
        val _columnIndexOfCommune: Int = getColumnIndexOrThrow(_stmt, "commune")
        val _columnIndexOfNeighborhood: Int = getColumnIndexOrThrow(_stmt, "neighborhood")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfIsSuspended: Int = getColumnIndexOrThrow(_stmt, "isSuspended")
        val _result: User?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpPhone: String
          _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          val _tmpEmail: String
          _tmpEmail = _stmt.getText(_columnIndexOfEmail)
          val _tmpPasswordHash: String
          _tmpPasswordHash = _stmt.getText(_columnIndexOfPasswordHash)
          val _tmpRole: UserRole
          _tmpRole = __UserRole_stringToEnum(_stmt.getText(_columnIndexOfRole))
          val _tmpAvatarBase64: String?
          if (_stmt.isNull(_columnIndexOfAvatarBase64)) {
            _tmpAvatarBase64 = null
          } else {
            _tmpAvatarBase64 = _stmt.getText(_columnIndexOfAvatarBase64)
          }
          val _tmpCountry: String
          _tmpCountry = _stmt.getText(_columnIndexOfCountry)
          val _tmpProvince: String
          _tmpProvince = _stmt.getText(_columnIndexOfProvince)
          val _tmpCity: String
          _tmpCity = _stmt.getText(_columnIndexOfCity)
          val _tmpCommune: String
          _tmpCommune = _stmt.getText(_columnIndexOfCommune)
          val _tmpNeighborhood: String
          _tmpNeighborhood = _stmt.getText(_columnIndexOfNeighborhood)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSuspended).toInt()
          val _tmpIsSuspended: Boolean
          _tmpIsSuspended = _tmp != 0
          _result = User(_tmpId,_tmpName,_tmpPhone,_tmpEmail,_tmpPasswordHash,_tmpRole,_tmpAvatarBase64,_tmpCountry,_tmpProvince,_tmpCity,_tmpCommune,_tmpNeighborhood,_tmpCreatedAt,_tmpUpdatedAt,_tmpIsSuspended)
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
   * Returns at once without touching the database; createFlow runs the query when the flow is
   * collected and runs it again each time the `users` table is invalidated by a write, emitting a
   * fresh list. The false argument means the query does not run in a transaction.
   */
  public override fun getAllUsersFlow(): Flow<List<User>> {
    // Newest createdAt comes first; users with equal createdAt come back in no defined order.
    val _sql: String = "SELECT * FROM users ORDER BY createdAt DESC"
    return createFlow(__db, false, arrayOf("users")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
        val _columnIndexOfPasswordHash: Int = getColumnIndexOrThrow(_stmt, "passwordHash")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfAvatarBase64: Int = getColumnIndexOrThrow(_stmt, "avatarBase64")
        val _columnIndexOfCountry: Int = getColumnIndexOrThrow(_stmt, "country")
        val _columnIndexOfProvince: Int = getColumnIndexOrThrow(_stmt, "province")
        val _columnIndexOfCity: Int = getColumnIndexOrThrow(_stmt, "city")
        val _columnIndexOfCommune: Int = getColumnIndexOrThrow(_stmt, "commune")
        val _columnIndexOfNeighborhood: Int = getColumnIndexOrThrow(_stmt, "neighborhood")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfIsSuspended: Int = getColumnIndexOrThrow(_stmt, "isSuspended")
        // Rows are appended in cursor order, so the list keeps the DESC ordering; an empty table
        // yields an empty list, not null.
        val _result: MutableList<User> = mutableListOf()
        while (_stmt.step()) {
          val _item: User
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpPhone: String
          _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          val _tmpEmail: String
          _tmpEmail = _stmt.getText(_columnIndexOfEmail)
          val _tmpPasswordHash: String
          _tmpPasswordHash = _stmt.getText(_columnIndexOfPasswordHash)
          val _tmpRole: UserRole
          _tmpRole = __UserRole_stringToEnum(_stmt.getText(_columnIndexOfRole))
          val _tmpAvatarBase64: String?
          if (_stmt.isNull(_columnIndexOfAvatarBase64)) {
            _tmpAvatarBase64 = null
          } else {
            _tmpAvatarBase64 = _stmt.getText(_columnIndexOfAvatarBase64)
          }
          val _tmpCountry: String
          _tmpCountry = _stmt.getText(_columnIndexOfCountry)
          val _tmpProvince: String
          _tmpProvince = _stmt.getText(_columnIndexOfProvince)
          val _tmpCity: String
          _tmpCity = _stmt.getText(_columnIndexOfCity)
          val _tmpCommune: String
          _tmpCommune = _stmt.getText(_columnIndexOfCommune)
          val _tmpNeighborhood: String
          _tmpNeighborhood = _stmt.getText(_columnIndexOfNeighborhood)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSuspended).toInt()
          val _tmpIsSuspended: Boolean
          _tmpIsSuspended = _tmp != 0
          _item = User(_tmpId,_tmpName,_tmpPhone,_tmpEmail,_tmpPasswordHash,_tmpRole,_tmpAvatarBase64,_tmpCountry,_tmpProvince,_tmpCity,_tmpCommune,_tmpNeighborhood,_tmpCreatedAt,_tmpUpdatedAt,_tmpIsSuspended)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the row with this id inside a write transaction; a missing id deletes nothing and
   * raises no error.
   */
  public override suspend fun deleteUser(id: String) {
    val _sql: String = "DELETE FROM users WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, id)
        // A DELETE returns no rows, so one step runs it to completion; the result is ignored.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * As an expression, this `when` must cover every UserRole constant, so adding a constant breaks
   * compilation here until it has a stored name.
   */
  private fun __UserRole_enumToString(_value: UserRole): String = when (_value) {
    UserRole.BUYER -> "BUYER"
    UserRole.SELLER -> "SELLER"
    UserRole.ADMIN -> "ADMIN"
  }

  /**
   * Reverse of __UserRole_enumToString; unlike that function, a new constant is not enforced here,
   * and rows holding its name will throw on every read until a branch is added.
   */
  private fun __UserRole_stringToEnum(_value: String): UserRole = when (_value) {
    "BUYER" -> UserRole.BUYER
    "SELLER" -> UserRole.SELLER
    "ADMIN" -> UserRole.ADMIN
    else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " + _value)
  }

  /**
   * Reports that this DAO needs no external type converters, because role conversion is handled by
   * the private functions above.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
