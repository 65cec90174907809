/*
 * Stores, changes, deletes and queries Shop records in the `shops` table of a Room database, and
 * implements ShopDao with it. Writes go through two adapters that the constructor builds once: an
 * insert-or-replace adapter and an update keyed by id. One-shot reads and the delete run inside
 * performSuspending. Observable reads use createFlow, which re-runs its block and emits a new
 * result whenever the `shops` table is reported changed. Every read maps a row to a Shop the same
 * way: it finds each column index by name once, then reads each row, sending status text through
 * the private string-to-enum helper that pairs with the enum-to-string helper used when binding.
 */
package com.example.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.example.data.model.Shop
import com.example.data.model.ShopStatus
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Silences the naming and style warnings that the underscore-prefixed fields and locals, and the
 * constructor parameter that shadows a field, would otherwise raise below.
 */
@Suppress(
    "NAME_SHADOWING",
    "LOCAL_VARIABLE_NAME",
    "RemoveRedundantQualifierName",
    "ConvertToStringTemplate",
)
/**
 * Holds no mutable state besides the database and the two adapters, all assigned once in the
 * constructor. Each method prepares and closes its own statement on the connection it is handed.
 */
public class ShopDao_Impl : ShopDao {
    /**
     * Every method runs against this database. It is the first argument of every performSuspending
     * and createFlow call, which supply the connection that statements are prepared on.
     */
    private val __db: RoomDatabase

    /**
     * Adapter used only by insertShop. Its SQL and bind order are fixed when the constructor runs.
     */
    private val __insertAdapterOfShop: EntityInsertAdapter<Shop>

    /**
     * Adapter used only by updateShop. Its bind method fills one more placeholder than the insert
     * adapter, for the WHERE clause.
     */
    private val __updateAdapterOfShop: EntityDeleteOrUpdateAdapter<Shop>

    /**
     * Both adapters must be assigned here before any DAO method is called, because insertShop and
     * updateShop read the fields directly.
     */
    public constructor(__db: RoomDatabase) {
        this.__db = __db
        // INSERT OR REPLACE makes SQLite delete any existing row that conflicts on a unique or
        // primary key and then insert the new one. Calling insertShop with an existing shop
        // therefore overwrites that row instead of throwing.
        this.__insertAdapterOfShop = object : EntityInsertAdapter<Shop>() {
            protected override fun createQuery(): String =
                "INSERT OR REPLACE INTO `shops` (`id`,`sellerId`,`name`,`description`,`sellerName`,`sellerPhone`,`sellerEmail`,`logoBase64`,`coverBase64`,`country`,`province`,`city`,`commune`,`neighborhood`,`createdAt`,`status`,`followersCount`,`ratingAverage`,`reviewsCount`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

            // SQLite placeholders are 1-based and positional. Index 1 fills `id`, index 19 fills
            // `reviewsCount`, and so on, following the column list in createQuery exactly.
            // Reordering either the list or these calls alone would silently write values into the
            // wrong columns.
            protected override fun bind(statement: SQLiteStatement, entity: Shop) {
                statement.bindText(1, entity.id)
                statement.bindText(2, entity.sellerId)
                statement.bindText(3, entity.name)
                statement.bindText(4, entity.description)
                statement.bindText(5, entity.sellerName)
                statement.bindText(6, entity.sellerPhone)
                statement.bindText(7, entity.sellerEmail)
                // The logo is the first of the two nullable columns. A null property is bound as
                // SQL NULL rather than as text, and the readers below turn that back into null
                // with isNull.
                val _tmpLogoBase64: String? = entity.logoBase64
                if (_tmpLogoBase64 == null) {
                    statement.bindNull(8)
                } else {
                    statement.bindText(8, _tmpLogoBase64)
                }
                // The cover image gets the same null handling as the logo, at placeholder 9.
                val _tmpCoverBase64: String? = entity.coverBase64
                if (_tmpCoverBase64 == null) {
                    statement.bindNull(9)
                } else {
                    statement.bindText(9, _tmpCoverBase64)
                }
                statement.bindText(10, entity.country)
                statement.bindText(11, entity.province)
                statement.bindText(12, entity.city)
                statement.bindText(13, entity.commune)
                statement.bindText(14, entity.neighborhood)
                // createdAt is stored as-is as a 64-bit integer. The DESC orderings in
                // getActiveShopsFlow and getAllShopsFlow compare these raw numbers.
                statement.bindLong(15, entity.createdAt)
                // Status is stored as its name text, so the literal 'ACTIVE' in
                // getActiveShopsFlow's SQL matches rows written here.
                statement.bindText(16, __ShopStatus_enumToString(entity.status))
                // The Int counters are widened to Long for binding, which loses nothing. Reading
                // narrows them back with toInt.
                statement.bindLong(17, entity.followersCount.toLong())
                // The Float is widened to a Double for storage. For example, 4.5f is stored
                // exactly as 4.5, while 4.1f is stored as 4.099999904632568. The readers' toFloat
                // turns that back into 4.1f, so a round trip gives back the same Float.
                statement.bindDouble(18, entity.ratingAverage.toDouble())
                statement.bindLong(19, entity.reviewsCount.toLong())
            }
        }

        // UPDATE OR ABORT makes a constraint violation abort this statement and surface as an
        // exception. When no row has the given id, zero rows change and no error is raised, so
        // updateShop does not insert missing shops.
        this.__updateAdapterOfShop = object : EntityDeleteOrUpdateAdapter<Shop>() {
            protected override fun createQuery(): String =
                "UPDATE OR ABORT `shops` SET `id` = ?,`sellerId` = ?,`name` = ?,`description` = ?,`sellerName` = ?,`sellerPhone` = ?,`sellerEmail` = ?,`logoBase64` = ?,`coverBase64` = ?,`country` = ?,`province` = ?,`city` = ?,`commune` = ?,`neighborhood` = ?,`createdAt` = ?,`status` = ?,`followersCount` = ?,`ratingAverage` = ?,`reviewsCount` = ? WHERE `id` = ?"

            // Placeholders 1 to 19 fill the SET list in the same order as the insert adapter.
            // Placeholder 20 is the WHERE id, so the two must be kept in step with createQuery.
            protected override fun bind(statement: SQLiteStatement, entity: Shop) {
                statement.bindText(1, entity.id)
                statement.bindText(2, entity.sellerId)
                statement.bindText(3, entity.name)
                statement.bindText(4, entity.description)
                statement.bindText(5, entity.sellerName)
                statement.bindText(6, entity.sellerPhone)
                statement.bindText(7, entity.sellerEmail)
                val _tmpLogoBase64: String? = entity.logoBase64
                if (_tmpLogoBase64 == null) {
                    statement.bindNull(8)
                } else {
                    statement.bindText(8, _tmpLogoBase64)
                }
                val _tmpCoverBase64: String? = entity.coverBase64
                if (_tmpCoverBase64 == null) {
                    statement.bindNull(9)
                } else {
                    statement.bindText(9, _tmpCoverBase64)
                }
                statement.bindText(10, entity.country)
                statement.bindText(11, entity.province)
                statement.bindText(12, entity.city)
                statement.bindText(13, entity.commune)
                statement.bindText(14, entity.neighborhood)
                statement.bindLong(15, entity.createdAt)
                statement.bindText(16, __ShopStatus_enumToString(entity.status))
                statement.bindLong(17, entity.followersCount.toLong())
                statement.bindDouble(18, entity.ratingAverage.toDouble())
                statement.bindLong(19, entity.reviewsCount.toLong())
                // The same entity.id is bound both to SET `id` and to WHERE `id`, so this path can
                // change every column of an existing row except its id.
                statement.bindText(20, entity.id)
            }
        }
    }

    /**
     * Runs as a writing call inside a transaction (read-only false, transaction true). The insert
     * commits or fails as a unit, and the change to `shops` lets the createFlow readers below
     * re-query.
     */
    public override suspend fun insertShop(shop: Shop): Unit = performSuspending(__db, false,
        true) { _connection ->
        __insertAdapterOfShop.insert(_connection, shop)
    }

    /**
     * Uses the same writing, transactional mode as insertShop. The affected-row count that handle
     * yields is not returned, so a caller cannot tell from this method whether the id matched any
     * row.
     */
    public override suspend fun updateShop(shop: Shop): Unit = performSuspending(__db, false, true)
            { _connection ->
        __updateAdapterOfShop.handle(_connection, shop)
    }

    /**
     * Emits only rows whose status text is exactly 'ACTIVE', sorted by followers descending with
     * newer createdAt first among ties. For example, with A (10 followers, created 100), B (10
     * followers, created 200) and C (20 followers), the order is C, B, A.
     */
    public override fun getActiveShopsFlow(): Flow<List<Shop>> {
        val _sql: String = "SELECT * FROM shops WHERE status = 'ACTIVE' ORDER BY followersCount DESC, createdAt DESC"
        // The false argument runs the block outside a transaction. The array names the only table
        // whose changes make the flow run the block again and emit a fresh list. Writes to other
        // tables do not trigger a new emission.
        return createFlow(__db, false, arrayOf("shops")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // Each column index is resolved by name once, before stepping, and reused for
                // every row. getColumnIndexOrThrow throws if the table lacks a named column, so a
                // schema without, say, `reviewsCount` fails the whole query instead of returning
                // partial shops.
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfSellerId: Int = getColumnIndexOrThrow(_stmt, "sellerId")
                val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
                val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
                val _columnIndexOfSellerName: Int = getColumnIndexOrThrow(_stmt, "sellerName")
                val _columnIndexOfSellerPhone: Int = getColumnIndexOrThrow(_stmt, "sellerPhone")
                val _columnIndexOfSellerEmail: Int = getColumnIndexOrThrow(_stmt, "sellerEmail")
                val _columnIndexOfLogoBase64: Int = getColumnIndexOrThrow(_stmt, "logoBase64")
                val _columnIndexOfCoverBase64: Int = getColumnIndexOrThrow(_stmt, "coverBase64")
                val _columnIndexOfCountry: Int = getColumnIndexOrThrow(_stmt, "country")
                val _columnIndexOfProvince: Int = getColumnIndexOrThrow(_stmt, "province")
                val _columnIndexOfCity: Int = getColumnIndexOrThrow(_stmt, "city")
                val _columnIndexOfCommune: Int = getColumnIndexOrThrow(_stmt, "commune")
                val _columnIndexOfNeighborhood: Int = getColumnIndexOrThrow(_stmt, "neighborhood")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
                val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
                val _columnIndexOfFollowersCount: Int = getColumnIndexOrThrow(_stmt, "followersCount")
                val _columnIndexOfRatingAverage: Int = getColumnIndexOrThrow(_stmt, "ratingAverage")
                val _columnIndexOfReviewsCount: Int = getColumnIndexOrThrow(_stmt, "reviewsCount")
                // When no row matches, an empty list is emitted, never null.
                val _result: MutableList<Shop> = mutableListOf()
                // step advances to the next row and returns false once the rows are used up. This
                // loop therefore reads every matching row, in the ORDER BY order.
                while (_stmt.step()) {
                    val _item: Shop
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpSellerId: String
                    _tmpSellerId = _stmt.getText(_columnIndexOfSellerId)
                    val _tmpName: String
                    _tmpName = _stmt.getText(_columnIndexOfName)
                    val _tmpDescription: String
                    _tmpDescription = _stmt.getText(_columnIndexOfDescription)
                    val _tmpSellerName: String
                    _tmpSellerName = _stmt.getText(_columnIndexOfSellerName)
                    val _tmpSellerPhone: String
                    _tmpSellerPhone = _stmt.getText(_columnIndexOfSellerPhone)
                    val _tmpSellerEmail: String
                    _tmpSellerEmail = _stmt.getText(_columnIndexOfSellerEmail)
                    val _tmpLogoBase64: String?
                    if (_stmt.isNull(_columnIndexOfLogoBase64)) {
                        _tmpLogoBase64 = null
                    } else {
                        _tmpLogoBase64 = _stmt.getText(_columnIndexOfLogoBase64)
                    }
                    val _tmpCoverBase64: String?
                    if (_stmt.isNull(_columnIndexOfCoverBase64)) {
                        _tmpCoverBase64 = null
                    } else {
                        _tmpCoverBase64 = _stmt.getText(_columnIndexOfCoverBase64)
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
                    val _tmpStatus: ShopStatus
                    // Any status text other than the two known names makes the helper throw
                    // IllegalArgumentException. One such row fails the whole emission, not just
                    // that shop.
                    _tmpStatus = __ShopStatus_stringToEnum(_stmt.getText(_columnIndexOfStatus))
                    val _tmpFollowersCount: Int
                    // toInt keeps only the low 32 bits of the stored Long. A stored 3000000000
                    // would come back as -1294967296, while values within Int range come back
                    // unchanged.
                    _tmpFollowersCount = _stmt.getLong(_columnIndexOfFollowersCount).toInt()
                    val _tmpRatingAverage: Float
                    // The stored Double is narrowed to Float, which matches what the adapters
                    // wrote, since they only ever widen a Float.
                    _tmpRatingAverage = _stmt.getDouble(_columnIndexOfRatingAverage).toFloat()
                    val _tmpReviewsCount: Int
                    _tmpReviewsCount = _stmt.getLong(_columnIndexOfReviewsCount).toInt()
                    // The arguments are positional, so this order must match the parameter order
                    // of Shop's constructor. A swap between two String parameters, such as city
                    // and commune, would still compile.
                    _item = Shop(_tmpId,_tmpSellerId,_tmpName,_tmpDescription,_tmpSellerName,
                        _tmpSellerPhone,_tmpSellerEmail,_tmpLogoBase64,_tmpCoverBase64,_tmpCountry,
                        _tmpProvince,_tmpCity,_tmpCommune,_tmpNeighborhood,_tmpCreatedAt,_tmpStatus,
                        _tmpFollowersCount,_tmpRatingAverage,_tmpReviewsCount)
                    _result.add(_item)
                }
                // The filled list is the block's result, and createFlow emits it.
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * A one-shot read in read-only mode with no transaction (true, false). It returns the first
     * row whose id equals the argument, or null when none does.
     */
    public override suspend fun getShopById(id: String): Shop? {
        val _sql: String = "SELECT * FROM shops WHERE id = ? LIMIT 1"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            // The id is bound to placeholder 1, the only one in the query.
            var _argIndex: Int = 1
            try {
                _stmt.bindText(_argIndex, id)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfSellerId: Int = getColumnIndexOrThrow(_stmt, "sellerId")
                val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
                val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
                val _columnIndexOfSellerName: Int = getColumnIndexOrThrow(_stmt, "sellerName")
                val _columnIndexOfSellerPhone: Int = getColumnIndexOrThrow(_stmt, "sellerPhone")
                val _columnIndexOfSellerEmail: Int = getColumnIndexOrThrow(_stmt, "sellerEmail")
                val _columnIndexOfLogoBase64: Int = getColumnIndexOrThrow(_stmt, "logoBase64")
                val _columnIndexOfCoverBase64: Int = getColumnIndexOrThrow(_stmt, "coverBase64")
                val _columnIndexOfCountry: Int = getColumnIndexOrThrow(_stmt, "country")
                val _columnIndexOfProvince: Int = getColumnIndexOrThrow(_stmt, "province")
                val _columnIndexOfCity: Int = getColumnIndexOrThrow(_stmt, "city")
                val _columnIndexOfCommune: Int = getColumnIndexOrThrow(_stmt, "commune")
                val _columnIndexOfNeighborhood: Int = getColumnIndexOrThrow(_stmt, "neighborhood")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
                val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
                val _columnIndexOfFollowersCount: Int = getColumnIndexOrThrow(_stmt, "followersCount")
                val _columnIndexOfRatingAverage: Int = getColumnIndexOrThrow(_stmt, "ratingAverage")
                val _columnIndexOfReviewsCount: Int = getColumnIndexOrThrow(_stmt, "reviewsCount")
                val _result: Shop?
                if (_stmt.step()) {
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpSellerId: String
                    _tmpSellerId = _stmt.getText(_columnIndexOfSellerId)
                    val _tmpName: String
                    _tmpName = _stmt.getText(_columnIndexOfName)
                    val _tmpDescription: String
                    _tmpDescription = _stmt.getText(_columnIndexOfDescription)
                    val _tmpSellerName: String
                    _tmpSellerName = _stmt.getText(_columnIndexOfSellerName)
                    val _tmpSellerPhone: String
                    _tmpSellerPhone = _stmt.getText(_columnIndexOfSellerPhone)
                    val _tmpSellerEmail: String
                    _tmpSellerEmail = _stmt.getText(_columnIndexOfSellerEmail)
                    val _tmpLogoBase64: String?
                    if (_stmt.isNull(_columnIndexOfLogoBase64)) {
                        _tmpLogoBase64 = null
                    } else {
                        _tmpLogoBase64 = _stmt.getText(_columnIndexOfLogoBase64)
                    }
                    val _tmpCoverBase64: String?
                    if (_stmt.isNull(_columnIndexOfCoverBase64)) {
                        _tmpCoverBase64 = null
                    } else {
                        _tmpCoverBase64 = _stmt.getText(_columnIndexOfCoverBase64)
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
                    val _tmpStatus: ShopStatus
                    _tmpStatus = __ShopStatus_stringToEnum(_stmt.getText(_columnIndexOfStatus))
                    val _tmpFollowersCount: Int
                    _tmpFollowersCount = _stmt.getLong(_columnIndexOfFollowersCount).toInt()
                    val _tmpRatingAverage: Float
                    _tmpRatingAverage = _stmt.getDouble(_columnIndexOfRatingAverage).toFloat()
                    val _tmpReviewsCount: Int
                    _tmpReviewsCount = _stmt.getLong(_columnIndexOfReviewsCount).toInt()
                    _result = Shop(_tmpId,_tmpSellerId,_tmpName,_tmpDescription,_tmpSellerName,
                        _tmpSellerPhone,_tmpSellerEmail,_tmpLogoBase64,_tmpCoverBase64,_tmpCountry,
                        _tmpProvince,_tmpCity,_tmpCommune,_tmpNeighborhood,_tmpCreatedAt,_tmpStatus,
                        _tmpFollowersCount,_tmpRatingAverage,_tmpReviewsCount)
                } else {
                    // No row matched the id, so the caller gets null rather than an exception.
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Looks up by sellerId with LIMIT 1 and no ORDER BY. If several rows share a sellerId, which
     * one comes back is not specified. It returns null when the seller has no row.
     */
    public override suspend fun getShopBySellerId(sellerId: String): Shop? {
        val _sql: String = "SELECT * FROM shops WHERE sellerId = ? LIMIT 1"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            // The sellerId is bound to placeholder 1.
            var _argIndex: Int = 1
            try {
                _stmt.bindText(_argIndex, sellerId)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfSellerId: Int = getColumnIndexOrThrow(_stmt, "sellerId")
                val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
                val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
                val _columnIndexOfSellerName: Int = getColumnIndexOrThrow(_stmt, "sellerName")
                val _columnIndexOfSellerPhone: Int = getColumnIndexOrThrow(_stmt, "sellerPhone")
                val _columnIndexOfSellerEmail: Int = getColumnIndexOrThrow(_stmt, "sellerEmail")
                val _columnIndexOfLogoBase64: Int = getColumnIndexOrThrow(_stmt, "logoBase64")
                val _columnIndexOfCoverBase64: Int = getColumnIndexOrThrow(_stmt, "coverBase64")
                val _columnIndexOfCountry: Int = getColumnIndexOrThrow(_stmt, "country")
                val _columnIndexOfProvince: Int = getColumnIndexOrThrow(_stmt, "province")
                val _columnIndexOfCity: Int = getColumnIndexOrThrow(_stmt, "city")
                val _columnIndexOfCommune: Int = getColumnIndexOrThrow(_stmt, "commune")
                val _columnIndexOfNeighborhood: Int = getColumnIndexOrThrow(_stmt, "neighborhood")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
                val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
                val _columnIndexOfFollowersCount: Int = getColumnIndexOrThrow(_stmt, "followersCount")
                val _columnIndexOfRatingAverage: Int = getColumnIndexOrThrow(_stmt, "ratingAverage")
                val _columnIndexOfReviewsCount: Int = getColumnIndexOrThrow(_stmt, "reviewsCount")
                val _result: Shop?
                if (_stmt.step()) {
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpSellerId: String
                    _tmpSellerId = _stmt.getText(_columnIndexOfSellerId)
                    val _tmpName: String
                    _tmpName = _stmt.getText(_columnIndexOfName)
                    val _tmpDescription: String
                    _tmpDescription = _stmt.getText(_columnIndexOfDescription)
                    val _tmpSellerName: String
                    _tmpSellerName = _stmt.getText(_columnIndexOfSellerName)
                    val _tmpSellerPhone: String
                    _tmpSellerPhone = _stmt.getText(_columnIndexOfSellerPhone)
                    val _tmpSellerEmail: String
                    _tmpSellerEmail = _stmt.getText(_columnIndexOfSellerEmail)
                    val _tmpLogoBase64: String?
                    if (_stmt.isNull(_columnIndexOfLogoBase64)) {
                        _tmpLogoBase64 = null
                    } else {
                        _tmpLogoBase64 = _stmt.getText(_columnIndexOfLogoBase64)
                    }
                    val _tmpCoverBase64: String?
                    if (_stmt.isNull(_columnIndexOfCoverBase64)) {
                        _tmpCoverBase64 = null
                    } else {
                        _tmpCoverBase64 = _stmt.getText(_columnIndexOfCoverBase64)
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
                    val _tmpStatus: ShopStatus
                    _tmpStatus = __ShopStatus_stringToEnum(_stmt.getText(_columnIndexOfStatus))
                    val _tmpFollowersCount: Int
                    _tmpFollowersCount = _stmt.getLong(_columnIndexOfFollowersCount).toInt()
                    val _tmpRatingAverage: Float
                    _tmpRatingAverage = _stmt.getDouble(_columnIndexOfRatingAverage).toFloat()
                    val _tmpReviewsCount: Int
                    _tmpReviewsCount = _stmt.getLong(_columnIndexOfReviewsCount).toInt()
                    _result = Shop(_tmpId,_tmpSellerId,_tmpName,_tmpDescription,_tmpSellerName,
                        _tmpSellerPhone,_tmpSellerEmail,_tmpLogoBase64,_tmpCoverBase64,_tmpCountry,
                        _tmpProvince,_tmpCity,_tmpCommune,_tmpNeighborhood,_tmpCreatedAt,_tmpStatus,
                        _tmpFollowersCount,_tmpRatingAverage,_tmpReviewsCount)
                } else {
                    // Returns null when the seller has no shop.
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * The observable form of getShopBySellerId. It first emits the current row or null, then emits
     * again after each change to `shops`, so a screen can move from null to a shop once insertShop
     * runs for that seller.
     */
    public override fun getShopBySellerIdFlow(sellerId: String): Flow<Shop?> {
        val _sql: String = "SELECT * FROM shops WHERE sellerId = ? LIMIT 1"
        return createFlow(__db, false, arrayOf("shops")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                // The sellerId is bound once per emission, since the statement is prepared again
                // for each run of the block.
                _stmt.bindText(_argIndex, sellerId)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfSellerId: Int = getColumnIndexOrThrow(_stmt, "sellerId")
                val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
                val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
                val _columnIndexOfSellerName: Int = getColumnIndexOrThrow(_stmt, "sellerName")
                val _columnIndexOfSellerPhone: Int = getColumnIndexOrThrow(_stmt, "sellerPhone")
                val _columnIndexOfSellerEmail: Int = getColumnIndexOrThrow(_stmt, "sellerEmail")
                val _columnIndexOfLogoBase64: Int = getColumnIndexOrThrow(_stmt, "logoBase64")
                val _columnIndexOfCoverBase64: Int = getColumnIndexOrThrow(_stmt, "coverBase64")
                val _columnIndexOfCountry: Int = getColumnIndexOrThrow(_stmt, "country")
                val _columnIndexOfProvince: Int = getColumnIndexOrThrow(_stmt, "province")
                val _columnIndexOfCity: Int = getColumnIndexOrThrow(_stmt, "city")
                val _columnIndexOfCommune: Int = getColumnIndexOrThrow(_stmt, "commune")
                val _columnIndexOfNeighborhood: Int = getColumnIndexOrThrow(_stmt, "neighborhood")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
                val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
                val _columnIndexOfFollowersCount: Int = getColumnIndexOrThrow(_stmt, "followersCount")
                val _columnIndexOfRatingAverage: Int = getColumnIndexOrThrow(_stmt, "ratingAverage")
                val _columnIndexOfReviewsCount: Int = getColumnIndexOrThrow(_stmt, "reviewsCount")
                val _result: Shop?
                if (_stmt.step()) {
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpSellerId: String
                    _tmpSellerId = _stmt.getText(_columnIndexOfSellerId)
                    val _tmpName: String
                    _tmpName = _stmt.getText(_columnIndexOfName)
                    val _tmpDescription: String
                    _tmpDescription = _stmt.getText(_columnIndexOfDescription)
                    val _tmpSellerName: String
                    _tmpSellerName = _stmt.getText(_columnIndexOfSellerName)
                    val _tmpSellerPhone: String
                    _tmpSellerPhone = _stmt.getText(_columnIndexOfSellerPhone)
                    val _tmpSellerEmail: String
                    _tmpSellerEmail = _stmt.getText(_columnIndexOfSellerEmail)
                    val _tmpLogoBase64: String?
                    if (_stmt.isNull(_columnIndexOfLogoBase64)) {
                        _tmpLogoBase64 = null
                    } else {
                        _tmpLogoBase64 = _stmt.getText(_columnIndexOfLogoBase64)
                    }
                    val _tmpCoverBase64: String?
                    if (_stmt.isNull(_columnIndexOfCoverBase64)) {
                        _tmpCoverBase64 = null
                    } else {
                        _tmpCoverBase64 = _stmt.getText(_columnIndexOfCoverBase64)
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
                    val _tmpStatus: ShopStatus
                    _tmpStatus = __ShopStatus_stringToEnum(_stmt.getText(_columnIndexOfStatus))
                    val _tmpFollowersCount: Int
                    _tmpFollowersCount = _stmt.getLong(_columnIndexOfFollowersCount).toInt()
                    val _tmpRatingAverage: Float
                    _tmpRatingAverage = _stmt.getDouble(_columnIndexOfRatingAverage).toFloat()
                    val _tmpReviewsCount: Int
                    _tmpReviewsCount = _stmt.getLong(_columnIndexOfReviewsCount).toInt()
                    _result = Shop(_tmpId,_tmpSellerId,_tmpName,_tmpDescription,_tmpSellerName,
                        _tmpSellerPhone,_tmpSellerEmail,_tmpLogoBase64,_tmpCoverBase64,_tmpCountry,
                        _tmpProvince,_tmpCity,_tmpCommune,_tmpNeighborhood,_tmpCreatedAt,_tmpStatus,
                        _tmpFollowersCount,_tmpRatingAverage,_tmpReviewsCount)
                } else {
                    // A null value is emitted, not skipped, so collectors also see when a seller's
                    // shop is deleted.
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Matches shops whose name or description contains the query, wrapped in `%` on both sides by
     * SQL concatenation. For example, "bak" becomes "%bak%" and matches "Bakery", because SQLite's
     * LIKE ignores ASCII case by default. An empty query becomes "%%" and matches every row.
     * Results are not filtered by status and have no ORDER BY.
     */
    public override fun searchShopsFlow(query: String): Flow<List<Shop>> {
        val _sql: String = "SELECT * FROM shops WHERE name LIKE '%' || ? || '%' OR description LIKE '%' || ? || '%'"
        return createFlow(__db, false, arrayOf("shops")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // The same query string has to be bound twice, once for the name pattern and once
                // for the description pattern. Binding only index 1 would leave the description
                // placeholder unbound.
                var _argIndex: Int = 1
                // The query is passed as a bound value, so any `%` or `_` it contains still acts
                // as a LIKE wildcard inside the pattern.
                _stmt.bindText(_argIndex, query)
                _argIndex = 2
                _stmt.bindText(_argIndex, query)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfSellerId: Int = getColumnIndexOrThrow(_stmt, "sellerId")
                val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
                val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
                val _columnIndexOfSellerName: Int = getColumnIndexOrThrow(_stmt, "sellerName")
                val _columnIndexOfSellerPhone: Int = getColumnIndexOrThrow(_stmt, "sellerPhone")
                val _columnIndexOfSellerEmail: Int = getColumnIndexOrThrow(_stmt, "sellerEmail")
                val _columnIndexOfLogoBase64: Int = getColumnIndexOrThrow(_stmt, "logoBase64")
                val _columnIndexOfCoverBase64: Int = getColumnIndexOrThrow(_stmt, "coverBase64")
                val _columnIndexOfCountry: Int = getColumnIndexOrThrow(_stmt, "country")
                val _columnIndexOfProvince: Int = getColumnIndexOrThrow(_stmt, "province")
                val _columnIndexOfCity: Int = getColumnIndexOrThrow(_stmt, "city")
                val _columnIndexOfCommune: Int = getColumnIndexOrThrow(_stmt, "commune")
                val _columnIndexOfNeighborhood: Int = getColumnIndexOrThrow(_stmt, "neighborhood")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
                val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
                val _columnIndexOfFollowersCount: Int = getColumnIndexOrThrow(_stmt, "followersCount")
                val _columnIndexOfRatingAverage: Int = getColumnIndexOrThrow(_stmt, "ratingAverage")
                val _columnIndexOfReviewsCount: Int = getColumnIndexOrThrow(_stmt, "reviewsCount")
                // A search that matches nothing emits an empty list.
                val _result: MutableList<Shop> = mutableListOf()
                while (_stmt.step()) {
                    val _item: Shop
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpSellerId: String
                    _tmpSellerId = _stmt.getText(_columnIndexOfSellerId)
                    val _tmpName: String
                    _tmpName = _stmt.getText(_columnIndexOfName)
                    val _tmpDescription: String
                    _tmpDescription = _stmt.getText(_columnIndexOfDescription)
                    val _tmpSellerName: String
                    _tmpSellerName = _stmt.getText(_columnIndexOfSellerName)
                    val _tmpSellerPhone: String
                    _tmpSellerPhone = _stmt.getText(_columnIndexOfSellerPhone)
                    val _tmpSellerEmail: String
                    _tmpSellerEmail = _stmt.getText(_columnIndexOfSellerEmail)
                    val _tmpLogoBase64: String?
                    if (_stmt.isNull(_columnIndexOfLogoBase64)) {
                        _tmpLogoBase64 = null
                    } else {
                        _tmpLogoBase64 = _stmt.getText(_columnIndexOfLogoBase64)
                    }
                    val _tmpCoverBase64: String?
                    if (_stmt.isNull(_columnIndexOfCoverBase64)) {
                        _tmpCoverBase64 = null
                    } else {
                        _tmpCoverBase64 = _stmt.getText(_columnIndexOfCoverBase64)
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
                    val _tmpStatus: ShopStatus
                    _tmpStatus = __ShopStatus_stringToEnum(_stmt.getText(_columnIndexOfStatus))
                    val _tmpFollowersCount: Int
                    _tmpFollowersCount = _stmt.getLong(_columnIndexOfFollowersCount).toInt()
                    val _tmpRatingAverage: Float
                    _tmpRatingAverage = _stmt.getDouble(_columnIndexOfRatingAverage).toFloat()
                    val _tmpReviewsCount: Int
                    _tmpReviewsCount = _stmt.getLong(_columnIndexOfReviewsCount).toInt()
                    _item = Shop(_tmpId,_tmpSellerId,_tmpName,_tmpDescription,_tmpSellerName,
                        _tmpSellerPhone,_tmpSellerEmail,_tmpLogoBase64,_tmpCoverBase64,_tmpCountry,
                        _tmpProvince,_tmpCity,_tmpCommune,_tmpNeighborhood,_tmpCreatedAt,_tmpStatus,
                        _tmpFollowersCount,_tmpRatingAverage,_tmpReviewsCount)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Emits every shop regardless of status, newest createdAt first, and emits again whenever
     * `shops` changes.
     */
    public override fun getAllShopsFlow(): Flow<List<Shop>> {
        val _sql: String = "SELECT * FROM shops ORDER BY createdAt DESC"
        return createFlow(__db, false, arrayOf("shops")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfSellerId: Int = getColumnIndexOrThrow(_stmt, "sellerId")
                val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
                val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
                val _columnIndexOfSellerName: Int = getColumnIndexOrThrow(_stmt, "sellerName")
                val _columnIndexOfSellerPhone: Int = getColumnIndexOrThrow(_stmt, "sellerPhone")
                val _columnIndexOfSellerEmail: Int = getColumnIndexOrThrow(_stmt, "sellerEmail")
                val _columnIndexOfLogoBase64: Int = getColumnIndexOrThrow(_stmt, "logoBase64")
                val _columnIndexOfCoverBase64: Int = getColumnIndexOrThrow(_stmt, "coverBase64")
                val _columnIndexOfCountry: Int = getColumnIndexOrThrow(_stmt, "country")
                val _columnIndexOfProvince: Int = getColumnIndexOrThrow(_stmt, "province")
                val _columnIndexOfCity: Int = getColumnIndexOrThrow(_stmt, "city")
                val _columnIndexOfCommune: Int = getColumnIndexOrThrow(_stmt, "commune")
                val _columnIndexOfNeighborhood: Int = getColumnIndexOrThrow(_stmt, "neighborhood")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
                val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
                val _columnIndexOfFollowersCount: Int = getColumnIndexOrThrow(_stmt, "followersCount")
                val _columnIndexOfRatingAverage: Int = getColumnIndexOrThrow(_stmt, "ratingAverage")
                val _columnIndexOfReviewsCount: Int = getColumnIndexOrThrow(_stmt, "reviewsCount")
                // An empty table yields an empty list.
                val _result: MutableList<Shop> = mutableListOf()
                while (_stmt.step()) {
                    val _item: Shop
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpSellerId: String
                    _tmpSellerId = _stmt.getText(_columnIndexOfSellerId)
                    val _tmpName: String
                    _tmpName = _stmt.getText(_columnIndexOfName)
                    val _tmpDescription: String
                    _tmpDescription = _stmt.getText(_columnIndexOfDescription)
                    val _tmpSellerName: String
                    _tmpSellerName = _stmt.getText(_columnIndexOfSellerName)
                    val _tmpSellerPhone: String
                    _tmpSellerPhone = _stmt.getText(_columnIndexOfSellerPhone)
                    val _tmpSellerEmail: String
                    _tmpSellerEmail = _stmt.getText(_columnIndexOfSellerEmail)
                    val _tmpLogoBase64: String?
                    if (_stmt.isNull(_columnIndexOfLogoBase64)) {
                        _tmpLogoBase64 = null
                    } else {
                        _tmpLogoBase64 = _stmt.getText(_columnIndexOfLogoBase64)
                    }
                    val _tmpCoverBase64: String?
                    if (_stmt.isNull(_columnIndexOfCoverBase64)) {
                        _tmpCoverBase64 = null
                    } else {
                        _tmpCoverBase64 = _stmt.getText(_columnIndexOfCoverBase64)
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
                    val _tmpStatus: ShopStatus
                    _tmpStatus = __ShopStatus_stringToEnum(_stmt.getText(_columnIndexOfStatus))
                    val _tmpFollowersCount: Int
                    _tmpFollowersCount = _stmt.getLong(_columnIndexOfFollowersCount).toInt()
                    val _tmpRatingAverage: Float
                    _tmpRatingAverage = _stmt.getDouble(_columnIndexOfRatingAverage).toFloat()
                    val _tmpReviewsCount: Int
                    _tmpReviewsCount = _stmt.getLong(_columnIndexOfReviewsCount).toInt()
                    _item = Shop(_tmpId,_tmpSellerId,_tmpName,_tmpDescription,_tmpSellerName,
                        _tmpSellerPhone,_tmpSellerEmail,_tmpLogoBase64,_tmpCoverBase64,_tmpCountry,
                        _tmpProvince,_tmpCity,_tmpCommune,_tmpNeighborhood,_tmpCreatedAt,_tmpStatus,
                        _tmpFollowersCount,_tmpRatingAverage,_tmpReviewsCount)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Runs one DELETE in writing, transactional mode. Deleting an id that has no row changes
     * nothing and does not throw, and the write lets the createFlow readers re-query.
     */
    public override suspend fun deleteShop(id: String) {
        val _sql: String = "DELETE FROM shops WHERE id = ?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                _stmt.bindText(_argIndex, id)
                // A single step executes the DELETE. Its result is ignored because a DELETE
                // returns no rows.
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * The when is exhaustive over ShopStatus, so adding a new status stops compilation until it
     * gets a stored name here and a matching branch in __ShopStatus_stringToEnum.
     */
    private fun __ShopStatus_enumToString(_value: ShopStatus): String = when (_value) {
        ShopStatus.ACTIVE -> "ACTIVE"
        ShopStatus.SUSPENDED -> "SUSPENDED"
    }

    /**
     * Matching is exact and case-sensitive. "ACTIVE" and "SUSPENDED" map back, but "active" or an
     * empty string throws IllegalArgumentException with the offending value in the message.
     */
    private fun __ShopStatus_stringToEnum(_value: String): ShopStatus {
        when (_value) {
            "ACTIVE" -> return ShopStatus.ACTIVE
            "SUSPENDED" -> return ShopStatus.SUSPENDED
            else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " +
                    _value)
        }
    }

    /**
     * Reports that no converter classes are required. The only column that is not a plain string
     * or number, status, is converted by the two private helpers above.
     */
    public companion object {
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
