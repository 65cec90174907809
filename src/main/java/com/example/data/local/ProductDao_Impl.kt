/*
 * Maps Product objects to and from rows of the SQLite table products through the Room library,
 * covering insert, update, delete, a view counter and several reads. Writes go through two
 * adapters. Their SQL column lists and 1-based bind positions must stay in the same order. Each
 * read prepares its own statement, finds column positions by name and rebuilds Product instances
 * field by field. The availability enum is stored as its name text by one private mapper and read
 * back by its inverse, so both must agree with the literal 'SOLD' in the latest-products query.
 * Reads that return Flow are re-run whenever the products table is written through this database,
 * so every database call here runs on the RoomDatabase passed to the constructor and any write
 * makes the open list flows emit again.
 */
package com.example.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.example.data.model.Product
import com.example.data.model.ProductAvailability
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements ProductDao with explicit SQL over one RoomDatabase. It keeps no cached rows, so every
 * result comes straight from the table when its statement runs.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class ProductDao_Impl(
  __db: RoomDatabase,
) : ProductDao {
  /**
   * Database handle set once in init and used by every read and write. The adapters below receive
   * their connection per call rather than reading this field.
   */
  private val db: RoomDatabase

  /**
   * Assigns the constructor argument so db is ready before any method runs. The adapter
   * initializers below never read db, so their order relative to this block does not matter.
   */
  init {
    this.db = __db
  }

  /**
   * Insert adapter built once per DAO instance and reused by insertProduct. Its SQL has 18
   * placeholders, which bind() fills in the same order as the column list.
   */
  private val __insertAdapter: EntityInsertAdapter<Product> = object : EntityInsertAdapter<Product>() {
    // With OR REPLACE, a row that clashes with an existing row on a uniqueness or primary-key
    // constraint is removed first and the new values are written. Inserting a Product whose key
    // already exists therefore overwrites it instead of failing.
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `products` (`id`,`shopId`,`sellerId`,`title`,`description`,`priceFc`,`category`,`subcategory`,`province`,`city`,`commune`,`neighborhood`,`availability`,`imagesJson`,`viewsCount`,`createdAt`,`updatedAt`,`isDeleted`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    // Positions start at 1 and follow the column list of createQuery exactly. Inserting or
    // reordering a column means shifting every later index here, in the update adapter and in the
    // positional Product constructor calls of the reads.
    protected override fun bind(statement: SQLiteStatement, entity: Product) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.shopId)
      statement.bindText(3, entity.sellerId)
      statement.bindText(4, entity.title)
      statement.bindText(5, entity.description)
      statement.bindLong(6, entity.priceFc)
      statement.bindText(7, entity.category)
      statement.bindText(8, entity.subcategory)
      statement.bindText(9, entity.province)
      statement.bindText(10, entity.city)
      statement.bindText(11, entity.commune)
      statement.bindText(12, entity.neighborhood)
      // Stores the enum as its name; for example, RESERVED becomes the text "RESERVED", which
      // __ProductAvailability_stringToEnum turns back into the constant on read.
      val _tmp: String = __ProductAvailability_enumToString(entity.availability)
      statement.bindText(13, _tmp)
      statement.bindText(14, entity.imagesJson)
      // viewsCount is an Int in Product, but integers are bound as Long. It is widened here and
      // narrowed again with toInt on read.
      statement.bindLong(15, entity.viewsCount.toLong())
      statement.bindLong(16, entity.createdAt)
      statement.bindLong(17, entity.updatedAt)
      // SQLite has no boolean type, so the flag is stored as 1 for true and 0 for false. The
      // filtered read queries compare against isDeleted = 0.
      val _tmp_1: Int = if (entity.isDeleted) 1 else 0
      statement.bindLong(18, _tmp_1.toLong())
    }
  }

  /**
   * Update adapter reused by updateProduct. It writes every column of the row, not only the
   * changed ones, so the caller must pass a fully populated Product.
   */
  private val __updateAdapter: EntityDeleteOrUpdateAdapter<Product> = object : EntityDeleteOrUpdateAdapter<Product>() {
    // With OR ABORT, a constraint violation fails this statement and undoes its changes. A Product
    // whose id matches no row updates nothing and raises no error.
    protected override fun createQuery(): String = "UPDATE OR ABORT `products` SET `id` = ?,`shopId` = ?,`sellerId` = ?,`title` = ?,`description` = ?,`priceFc` = ?,`category` = ?,`subcategory` = ?,`province` = ?,`city` = ?,`commune` = ?,`neighborhood` = ?,`availability` = ?,`imagesJson` = ?,`viewsCount` = ?,`createdAt` = ?,`updatedAt` = ?,`isDeleted` = ? WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: Product) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.shopId)
      statement.bindText(3, entity.sellerId)
      statement.bindText(4, entity.title)
      statement.bindText(5, entity.description)
      statement.bindLong(6, entity.priceFc)
      statement.bindText(7, entity.category)
      statement.bindText(8, entity.subcategory)
      statement.bindText(9, entity.province)
      statement.bindText(10, entity.city)
      statement.bindText(11, entity.commune)
      statement.bindText(12, entity.neighborhood)
      val _tmp: String = __ProductAvailability_enumToString(entity.availability)
      statement.bindText(13, _tmp)
      statement.bindText(14, entity.imagesJson)
      statement.bindLong(15, entity.viewsCount.toLong())
      statement.bindLong(16, entity.createdAt)
      statement.bindLong(17, entity.updatedAt)
      val _tmp_1: Int = if (entity.isDeleted) 1 else 0
      statement.bindLong(18, _tmp_1.toLong())
      // Position 19 is the WHERE id value, taken from the same entity.id bound at position 1. The
      // row is found by its current id, and the id column is rewritten with that same value.
      statement.bindText(19, entity.id)
    }
  }

  /**
   * Runs the insert adapter on a writable connection inside a transaction (the false, true
   * arguments) and suspends the caller until the row is written. Afterwards every open flow on
   * products queries again.
   */
  public override suspend fun insertProduct(product: Product): Unit = performSuspending(db, false,
      true) { _connection ->
    __insertAdapter.insert(_connection, product)
  }

  /**
   * Uses the same connection and transaction setup as insertProduct. handle() runs the UPDATE once
   * for this product.
   */
  public override suspend fun updateProduct(product: Product): Unit = performSuspending(db, false,
      true) { _connection ->
    __updateAdapter.handle(_connection, product)
  }

  /**
   * Emits, newest first, the products that are neither soft-deleted nor marked SOLD, so AVAILABLE
   * and RESERVED items stay in the feed.
   */
  public override fun getLatestProductsFlow(): Flow<List<Product>> {
    // 'SOLD' must match the text produced by __ProductAvailability_enumToString. Renaming the enum
    // constant without changing this literal would let sold items back into the list.
    val _sql: String = "SELECT * FROM products WHERE isDeleted = 0 AND availability != 'SOLD' ORDER BY createdAt DESC"
    // createFlow runs the block once on collection and again each time the products table is
    // invalidated. Only writes to tables named in this array trigger a re-run.
    return createFlow(db, false, arrayOf("products")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name once per run, before stepping, and reused for
        // every row. A missing column throws here instead of yielding a wrong value.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfShopId: Int = getColumnIndexOrThrow(_stmt, "shopId")
        val _columnIndexOfSellerId: Int = getColumnIndexOrThrow(_stmt, "sellerId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfPriceFc: Int = getColumnIndexOrThrow(_stmt, "priceFc")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfSubcategory: Int = getColumnIndexOrThrow(_stmt, "subcategory")
        val _columnIndexOfProvince: Int = getColumnIndexOrThrow(_stmt, "province")
        val _columnIndexOfCity: Int = getColumnIndexOrThrow(_stmt, "city")
        val _columnIndexOfCommune: Int = getColumnIndexOrThrow(_stmt, "commune")
        val _columnIndexOfNeighborhood: Int = getColumnIndexOrThrow(_stmt, "neighborhood")
        val _columnIndexOfAvailability: Int = getColumnIndexOrThrow(_stmt, "availability")
        val _columnIndexOfImagesJson: Int = getColumnIndexOrThrow(_stmt, "imagesJson")
        val _columnIndexOfViewsCount: Int = getColumnIndexOrThrow(_stmt, "viewsCount")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        // The list starts empty, so a table with no matching rows yields an empty list rather than
        // null.
        val _result: MutableList<Product> = mutableListOf()
        // step() advances one row and returns false after the last, so the loop builds exactly one
        // Product per matching row.
        while (_stmt.step()) {
          val _item: Product
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpShopId: String
          _tmpShopId = _stmt.getText(_columnIndexOfShopId)
          val _tmpSellerId: String
          _tmpSellerId = _stmt.getText(_columnIndexOfSellerId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpPriceFc: Long
          _tmpPriceFc = _stmt.getLong(_columnIndexOfPriceFc)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpSubcategory: String
          _tmpSubcategory = _stmt.getText(_columnIndexOfSubcategory)
          val _tmpProvince: String
          _tmpProvince = _stmt.getText(_columnIndexOfProvince)
          val _tmpCity: String
          _tmpCity = _stmt.getText(_columnIndexOfCity)
          val _tmpCommune: String
          _tmpCommune = _stmt.getText(_columnIndexOfCommune)
          val _tmpNeighborhood: String
          _tmpNeighborhood = _stmt.getText(_columnIndexOfNeighborhood)
          val _tmpAvailability: ProductAvailability
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfAvailability)
          // Any text other than the three enum names makes this call throw
          // IllegalArgumentException. That ends the query and propagates to the flow collector.
          _tmpAvailability = __ProductAvailability_stringToEnum(_tmp)
          val _tmpImagesJson: String
          _tmpImagesJson = _stmt.getText(_columnIndexOfImagesJson)
          val _tmpViewsCount: Int
          // toInt keeps only the low 32 bits of the stored integer, so a value above Int.MAX_VALUE
          // reads back as a different, possibly negative, count.
          _tmpViewsCount = _stmt.getLong(_columnIndexOfViewsCount).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpIsDeleted: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          // Any nonzero stored value counts as deleted; for example, 2 reads as true, while only 0
          // reads as false.
          _tmpIsDeleted = _tmp_1 != 0
          _item =
              Product(_tmpId,_tmpShopId,_tmpSellerId,_tmpTitle,_tmpDescription,_tmpPriceFc,_tmpCategory,_tmpSubcategory,_tmpProvince,_tmpCity,_tmpCommune,_tmpNeighborhood,_tmpAvailability,_tmpImagesJson,_tmpViewsCount,_tmpCreatedAt,_tmpUpdatedAt,_tmpIsDeleted)
          _result.add(_item)
        }
        // The list is the block's last expression, so it is what the flow emits for this run.
        _result
      } finally {
        // Closing in finally releases the statement even when a column lookup or the enum
        // conversion throws.
        _stmt.close()
      }
    }
  }

  /**
   * Lists every non-deleted product of one shop, newest first. Unlike the latest feed, it keeps
   * SOLD items.
   */
  public override fun getProductsForShopFlow(shopId: String): Flow<List<Product>> {
    val _sql: String = "SELECT * FROM products WHERE shopId = ? AND isDeleted = 0 ORDER BY createdAt DESC"
    return createFlow(db, false, arrayOf("products")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binds the single placeholder of the WHERE clause; shopId is compared by exact text
        // equality.
        _stmt.bindText(_argIndex, shopId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfShopId: Int = getColumnIndexOrThrow(_stmt, "shopId")
        val _columnIndexOfSellerId: Int = getColumnIndexOrThrow(_stmt, "sellerId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfPriceFc: Int = getColumnIndexOrThrow(_stmt, "priceFc")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfSubcategory: Int = getColumnIndexOrThrow(_stmt, "subcategory")
        val _columnIndexOfProvince: Int = getColumnIndexOrThrow(_stmt, "province")
        val _columnIndexOfCity: Int = getColumnIndexOrThrow(_stmt, "city")
        val _columnIndexOfCommune: Int = getColumnIndexOrThrow(_stmt, "commune")
        val _columnIndexOfNeighborhood: Int = getColumnIndexOrThrow(_stmt, "neighborhood")
        val _columnIndexOfAvailability: Int = getColumnIndexOrThrow(_stmt, "availability")
        val _columnIndexOfImagesJson: Int = getColumnIndexOrThrow(_stmt, "imagesJson")
        val _columnIndexOfViewsCount: Int = getColumnIndexOrThrow(_stmt, "viewsCount")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _result: MutableList<Product> = mutableListOf()
        while (_stmt.step()) {
          val _item: Product
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpShopId: String
          _tmpShopId = _stmt.getText(_columnIndexOfShopId)
          val _tmpSellerId: String
          _tmpSellerId = _stmt.getText(_columnIndexOfSellerId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpPriceFc: Long
          _tmpPriceFc = _stmt.getLong(_columnIndexOfPriceFc)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpSubcategory: String
          _tmpSubcategory = _stmt.getText(_columnIndexOfSubcategory)
          val _tmpProvince: String
          _tmpProvince = _stmt.getText(_columnIndexOfProvince)
          val _tmpCity: String
          _tmpCity = _stmt.getText(_columnIndexOfCity)
          val _tmpCommune: String
          _tmpCommune = _stmt.getText(_columnIndexOfCommune)
          val _tmpNeighborhood: String
          _tmpNeighborhood = _stmt.getText(_columnIndexOfNeighborhood)
          val _tmpAvailability: ProductAvailability
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfAvailability)
          _tmpAvailability = __ProductAvailability_stringToEnum(_tmp)
          val _tmpImagesJson: String
          _tmpImagesJson = _stmt.getText(_columnIndexOfImagesJson)
          val _tmpViewsCount: Int
          _tmpViewsCount = _stmt.getLong(_columnIndexOfViewsCount).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpIsDeleted: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmpIsDeleted = _tmp_1 != 0
          _item =
              Product(_tmpId,_tmpShopId,_tmpSellerId,_tmpTitle,_tmpDescription,_tmpPriceFc,_tmpCategory,_tmpSubcategory,_tmpProvince,_tmpCity,_tmpCommune,_tmpNeighborhood,_tmpAvailability,_tmpImagesJson,_tmpViewsCount,_tmpCreatedAt,_tmpUpdatedAt,_tmpIsDeleted)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Works like the shop query but is keyed on sellerId. It also includes SOLD items and excludes
   * only soft-deleted rows.
   */
  public override fun getProductsForSellerFlow(sellerId: String): Flow<List<Product>> {
    val _sql: String = "SELECT * FROM products WHERE sellerId = ? AND isDeleted = 0 ORDER BY createdAt DESC"
    return createFlow(db, false, arrayOf("products")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sellerId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfShopId: Int = getColumnIndexOrThrow(_stmt, "shopId")
        val _columnIndexOfSellerId: Int = getColumnIndexOrThrow(_stmt, "sellerId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfPriceFc: Int = getColumnIndexOrThrow(_stmt, "priceFc")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfSubcategory: Int = getColumnIndexOrThrow(_stmt, "subcategory")
        val _columnIndexOfProvince: Int = getColumnIndexOrThrow(_stmt, "province")
        val _columnIndexOfCity: Int = getColumnIndexOrThrow(_stmt, "city")
        val _columnIndexOfCommune: Int = getColumnIndexOrThrow(_stmt, "commune")
        val _columnIndexOfNeighborhood: Int = getColumnIndexOrThrow(_stmt, "neighborhood")
        val _columnIndexOfAvailability: Int = getColumnIndexOrThrow(_stmt, "availability")
        val _columnIndexOfImagesJson: Int = getColumnIndexOrThrow(_stmt, "imagesJson")
        val _columnIndexOfViewsCount: Int = getColumnIndexOrThrow(_stmt, "viewsCount")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _result: MutableList<Product> = mutableListOf()
        while (_stmt.step()) {
          val _item: Product
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpShopId: String
          _tmpShopId = _stmt.getText(_columnIndexOfShopId)
          val _tmpSellerId: String
          _tmpSellerId = _stmt.getText(_columnIndexOfSellerId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpPriceFc: Long
          _tmpPriceFc = _stmt.getLong(_columnIndexOfPriceFc)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpSubcategory: String
          _tmpSubcategory = _stmt.getText(_columnIndexOfSubcategory)
          val _tmpProvince: String
          _tmpProvince = _stmt.getText(_columnIndexOfProvince)
          val _tmpCity: String
          _tmpCity = _stmt.getText(_columnIndexOfCity)
          val _tmpCommune: String
          _tmpCommune = _stmt.getText(_columnIndexOfCommune)
          val _tmpNeighborhood: String
          _tmpNeighborhood = _stmt.getText(_columnIndexOfNeighborhood)
          val _tmpAvailability: ProductAvailability
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfAvailability)
          _tmpAvailability = __ProductAvailability_stringToEnum(_tmp)
          val _tmpImagesJson: String
          _tmpImagesJson = _stmt.getText(_columnIndexOfImagesJson)
          val _tmpViewsCount: Int
          _tmpViewsCount = _stmt.getLong(_columnIndexOfViewsCount).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpIsDeleted: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmpIsDeleted = _tmp_1 != 0
          _item =
              Product(_tmpId,_tmpShopId,_tmpSellerId,_tmpTitle,_tmpDescription,_tmpPriceFc,_tmpCategory,_tmpSubcategory,_tmpProvince,_tmpCity,_tmpCommune,_tmpNeighborhood,_tmpAvailability,_tmpImagesJson,_tmpViewsCount,_tmpCreatedAt,_tmpUpdatedAt,_tmpIsDeleted)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one product by id and returns null when none exists. It checks neither isDeleted nor
   * availability, so a soft-deleted or sold product is still returned.
   */
  public override suspend fun getProductById(id: String): Product? {
    val _sql: String = "SELECT * FROM products WHERE id = ? LIMIT 1"
    // The true, false arguments request a read-only connection with no transaction. The result is
    // produced once rather than as a flow.
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfShopId: Int = getColumnIndexOrThrow(_stmt, "shopId")
        val _columnIndexOfSellerId: Int = getColumnIndexOrThrow(_stmt, "sellerId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfPriceFc: Int = getColumnIndexOrThrow(_stmt, "priceFc")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfSubcategory: Int = getColumnIndexOrThrow(_stmt, "subcategory")
        val _columnIndexOfProvince: Int = getColumnIndexOrThrow(_stmt, "province")
        val _columnIndexOfCity: Int = getColumnIndexOrThrow(_stmt, "city")
        val _columnIndexOfCommune: Int = getColumnIndexOrThrow(_stmt, "commune")
        val _columnIndexOfNeighborhood: Int = getColumnIndexOrThrow(_stmt, "neighborhood")
        val _columnIndexOfAvailability: Int = getColumnIndexOrThrow(_stmt, "availability")
        val _columnIndexOfImagesJson: Int = getColumnIndexOrThrow(_stmt, "imagesJson")
        val _columnIndexOfViewsCount: Int = getColumnIndexOrThrow(_stmt, "viewsCount")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        // LIMIT 1 and a single step() mean at most one row is mapped into the result.
        val _result: Product?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpShopId: String
          _tmpShopId = _stmt.getText(_columnIndexOfShopId)
          val _tmpSellerId: String
          _tmpSellerId = _stmt.getText(_columnIndexOfSellerId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpPriceFc: Long
          _tmpPriceFc = _stmt.getLong(_columnIndexOfPriceFc)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpSubcategory: String
          _tmpSubcategory = _stmt.getText(_columnIndexOfSubcategory)
          val _tmpProvince: String
          _tmpProvince = _stmt.getText(_columnIndexOfProvince)
          val _tmpCity: String
          _tmpCity = _stmt.getText(_columnIndexOfCity)
          val _tmpCommune: String
          _tmpCommune = _stmt.getText(_columnIndexOfCommune)
          val _tmpNeighborhood: String
          _tmpNeighborhood = _stmt.getText(_columnIndexOfNeighborhood)
          val _tmpAvailability: ProductAvailability
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfAvailability)
          _tmpAvailability = __ProductAvailability_stringToEnum(_tmp)
          val _tmpImagesJson: String
          _tmpImagesJson = _stmt.getText(_columnIndexOfImagesJson)
          val _tmpViewsCount: Int
          _tmpViewsCount = _stmt.getLong(_columnIndexOfViewsCount).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpIsDeleted: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmpIsDeleted = _tmp_1 != 0
          _result =
              Product(_tmpId,_tmpShopId,_tmpSellerId,_tmpTitle,_tmpDescription,_tmpPriceFc,_tmpCategory,_tmpSubcategory,_tmpProvince,_tmpCity,_tmpCommune,_tmpNeighborhood,_tmpAvailability,_tmpImagesJson,_tmpViewsCount,_tmpCreatedAt,_tmpUpdatedAt,_tmpIsDeleted)
        } else {
          // Reached when step() finds no row, meaning no product has this id.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Searches non-deleted products by text and three exact-match filters, newest first. Each
   * argument switches its condition off when it is exactly '', so passing all four as '' lists
   * every non-deleted product.
   */
  public override fun filterProductsFlow(
    query: String,
    category: String,
    province: String,
    city: String,
  ): Flow<List<Product>> {
    // Each criterion has the form (? = '' OR match). For example, query "lamp", category "",
    // province "North" and city "" keep rows whose title or description contains "lamp" and whose
    // province equals "North", with any category and city. SQLite LIKE ignores ASCII letter case,
    // so "Lamp" also matches, and % or _ inside the query act as LIKE wildcards.
    val _sql: String = """
        |
        |        SELECT * FROM products 
        |        WHERE isDeleted = 0 
        |        AND (? = '' OR title LIKE '%' || ? || '%' OR description LIKE '%' || ? || '%')
        |        AND (? = '' OR category = ?)
        |        AND (? = '' OR province = ?)
        |        AND (? = '' OR city = ?)
        |        ORDER BY createdAt DESC
        |    
        """.trimMargin()
    // Watches only products, so the filtered list refreshes on any product write even when the
    // filter arguments are unchanged.
    return createFlow(db, false, arrayOf("products")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The nine placeholders are numbered in the order they appear in the SQL: query fills 1 to
        // 3, category 4 and 5, province 6 and 7, and city 8 and 9. Adding a criterion shifts every
        // later index.
        _stmt.bindText(_argIndex, query)
        _argIndex = 2
        _stmt.bindText(_argIndex, query)
        _argIndex = 3
        _stmt.bindText(_argIndex, query)
        _argIndex = 4
        _stmt.bindText(_argIndex, category)
        _argIndex = 5
        _stmt.bindText(_argIndex, category)
        _argIndex = 6
        _stmt.bindText(_argIndex, province)
        _argIndex = 7
        _stmt.bindText(_argIndex, province)
        _argIndex = 8
        _stmt.bindText(_argIndex, city)
        _argIndex = 9
        _stmt.bindText(_argIndex, city)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfShopId: Int = getColumnIndexOrThrow(_stmt, "shopId")
        val _columnIndexOfSellerId: Int = getColumnIndexOrThrow(_stmt, "sellerId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfPriceFc: Int = getColumnIndexOrThrow(_stmt, "priceFc")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfSubcategory: Int = getColumnIndexOrThrow(_stmt, "subcategory")
        val _columnIndexOfProvince: Int = getColumnIndexOrThrow(_stmt, "province")
        val _columnIndexOfCity: Int = getColumnIndexOrThrow(_stmt, "city")
        val _columnIndexOfCommune: Int = getColumnIndexOrThrow(_stmt, "commune")
        val _columnIndexOfNeighborhood: Int = getColumnIndexOrThrow(_stmt, "neighborhood")
        val _columnIndexOfAvailability: Int = getColumnIndexOrThrow(_stmt, "availability")
        val _columnIndexOfImagesJson: Int = getColumnIndexOrThrow(_stmt, "imagesJson")
        val _columnIndexOfViewsCount: Int = getColumnIndexOrThrow(_stmt, "viewsCount")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _result: MutableList<Product> = mutableListOf()
        while (_stmt.step()) {
          val _item: Product
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpShopId: String
          _tmpShopId = _stmt.getText(_columnIndexOfShopId)
          val _tmpSellerId: String
          _tmpSellerId = _stmt.getText(_columnIndexOfSellerId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpPriceFc: Long
          _tmpPriceFc = _stmt.getLong(_columnIndexOfPriceFc)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpSubcategory: String
          _tmpSubcategory = _stmt.getText(_columnIndexOfSubcategory)
          val _tmpProvince: String
          _tmpProvince = _stmt.getText(_columnIndexOfProvince)
          val _tmpCity: String
          _tmpCity = _stmt.getText(_columnIndexOfCity)
          val _tmpCommune: String
          _tmpCommune = _stmt.getText(_columnIndexOfCommune)
          val _tmpNeighborhood: String
          _tmpNeighborhood = _stmt.getText(_columnIndexOfNeighborhood)
          val _tmpAvailability: ProductAvailability
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfAvailability)
          _tmpAvailability = __ProductAvailability_stringToEnum(_tmp)
          val _tmpImagesJson: String
          _tmpImagesJson = _stmt.getText(_columnIndexOfImagesJson)
          val _tmpViewsCount: Int
          _tmpViewsCount = _stmt.getLong(_columnIndexOfViewsCount).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpIsDeleted: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmpIsDeleted = _tmp_1 != 0
          _item =
              Product(_tmpId,_tmpShopId,_tmpSellerId,_tmpTitle,_tmpDescription,_tmpPriceFc,_tmpCategory,_tmpSubcategory,_tmpProvince,_tmpCity,_tmpCommune,_tmpNeighborhood,_tmpAvailability,_tmpImagesJson,_tmpViewsCount,_tmpCreatedAt,_tmpUpdatedAt,_tmpIsDeleted)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits every row in the table, newest first, including soft-deleted and SOLD products, because
   * the SQL has no WHERE clause.
   */
  public override fun getAllProductsFlow(): Flow<List<Product>> {
    val _sql: String = "SELECT * FROM products ORDER BY createdAt DESC"
    return createFlow(db, false, arrayOf("products")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfShopId: Int = getColumnIndexOrThrow(_stmt, "shopId")
        val _columnIndexOfSellerId: Int = getColumnIndexOrThrow(_stmt, "sellerId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfPriceFc: Int = getColumnIndexOrThrow(_stmt, "priceFc")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfSubcategory: Int = getColumnIndexOrThrow(_stmt, "subcategory")
        val _columnIndexOfProvince: Int = getColumnIndexOrThrow(_stmt, "province")
        val _columnIndexOfCity: Int = getColumnIndexOrThrow(_stmt, "city")
        val _columnIndexOfCommune: Int = getColumnIndexOrThrow(_stmt, "commune")
        val _columnIndexOfNeighborhood: Int = getColumnIndexOrThrow(_stmt, "neighborhood")
        val _columnIndexOfAvailability: Int = getColumnIndexOrThrow(_stmt, "availability")
        val _columnIndexOfImagesJson: Int = getColumnIndexOrThrow(_stmt, "imagesJson")
        val _columnIndexOfViewsCount: Int = getColumnIndexOrThrow(_stmt, "viewsCount")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _result: MutableList<Product> = mutableListOf()
        while (_stmt.step()) {
          val _item: Product
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpShopId: String
          _tmpShopId = _stmt.getText(_columnIndexOfShopId)
          val _tmpSellerId: String
          _tmpSellerId = _stmt.getText(_columnIndexOfSellerId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpPriceFc: Long
          _tmpPriceFc = _stmt.getLong(_columnIndexOfPriceFc)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpSubcategory: String
          _tmpSubcategory = _stmt.getText(_columnIndexOfSubcategory)
          val _tmpProvince: String
          _tmpProvince = _stmt.getText(_columnIndexOfProvince)
          val _tmpCity: String
          _tmpCity = _stmt.getText(_columnIndexOfCity)
          val _tmpCommune: String
          _tmpCommune = _stmt.getText(_columnIndexOfCommune)
          val _tmpNeighborhood: String
          _tmpNeighborhood = _stmt.getText(_columnIndexOfNeighborhood)
          val _tmpAvailability: ProductAvailability
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfAvailability)
          _tmpAvailability = __ProductAvailability_stringToEnum(_tmp)
          val _tmpImagesJson: String
          _tmpImagesJson = _stmt.getText(_columnIndexOfImagesJson)
          val _tmpViewsCount: Int
          _tmpViewsCount = _stmt.getLong(_columnIndexOfViewsCount).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpIsDeleted: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmpIsDeleted = _tmp_1 != 0
          _item =
              Product(_tmpId,_tmpShopId,_tmpSellerId,_tmpTitle,_tmpDescription,_tmpPriceFc,_tmpCategory,_tmpSubcategory,_tmpProvince,_tmpCity,_tmpCommune,_tmpNeighborhood,_tmpAvailability,_tmpImagesJson,_tmpViewsCount,_tmpCreatedAt,_tmpUpdatedAt,_tmpIsDeleted)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Raises the stored count by one inside SQL, so the read and the write happen in one statement
   * within a transaction instead of loading the Product first. An unknown id changes nothing.
   */
  public override suspend fun incrementViews(id: String): Unit = performSuspending(db, false, true)
      { _connection ->
    val _sql: String = "UPDATE products SET viewsCount = viewsCount + 1 WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      // A single step() executes the UPDATE; no rows come back and the changed-row count is not
      // read.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes the row itself rather than setting isDeleted. Afterwards getProductById returns null
   * for this id, and no flow, including getAllProductsFlow, shows it.
   */
  public override suspend fun deleteProduct(id: String): Unit = performSuspending(db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM products WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      // Executes the DELETE once; an id with no row deletes nothing and does not throw.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * The when is exhaustive over the three constants, so adding a constant to ProductAvailability
   * stops the build until a branch is added here. A matching branch is then needed in
   * __ProductAvailability_stringToEnum.
   */
  private fun __ProductAvailability_enumToString(_value: ProductAvailability): String = when (_value)
      {
    ProductAvailability.AVAILABLE -> "AVAILABLE"
    ProductAvailability.RESERVED -> "RESERVED"
    ProductAvailability.SOLD -> "SOLD"
  }


  /**
   * Inverse of the mapper above. Matching is exact and case-sensitive, so "sold" or "Sold" stored
   * in the table throws IllegalArgumentException with the offending text in its message.
   */
  private fun __ProductAvailability_stringToEnum(_value: String): ProductAvailability = when (_value)
      {
    "AVAILABLE" -> ProductAvailability.AVAILABLE
    "RESERVED" -> ProductAvailability.RESERVED
    "SOLD" -> ProductAvailability.SOLD
    else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " + _value)
  }


  public companion object {
    /**
     * Returns an empty list because no external type converter class is used. The enum and boolean
     * conversions are done inline in this class.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
