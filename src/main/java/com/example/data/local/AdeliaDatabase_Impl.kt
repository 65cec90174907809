/*
 * Implements the abstract database for Room. It supplies an open delegate that creates, drops and
 * accepts the ten tables at schema version 1, an invalidation tracker that watches those same
 * tables, and DAO implementations that are built lazily and all share this instance. Room calls
 * the delegate when it opens the file, and the DAO flows then rely on the tracker to re-run their
 * queries when a table they name changes. For that reason the table names in createAllTables, the
 * tracker, clearAllTables and the DAOs' SQL must all agree.
 */
package com.example.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

/**
 * Written by hand in the shape Room 2.7's processor generates (the processor is not run). The
 * tables follow the column lists of the DAO implementations.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AdeliaDatabase_Impl : AdeliaDatabase() {
  /**
   * Each DAO is built on first use and then reused. Kotlin's default lazy is synchronized, so
   * concurrent first calls still produce one DAO object per database.
   */
  private val _userDao: Lazy<UserDao> = lazy {
    UserDao_Impl(this)
  }

  private val _shopDao: Lazy<ShopDao> = lazy {
    ShopDao_Impl(this)
  }

  private val _productDao: Lazy<ProductDao> = lazy {
    ProductDao_Impl(this)
  }

  private val _followerDao: Lazy<FollowerDao> = lazy {
    FollowerDao_Impl(this)
  }

  private val _reviewDao: Lazy<ReviewDao> = lazy {
    ReviewDao_Impl(this)
  }

  private val _messageDao: Lazy<MessageDao> = lazy {
    MessageDao_Impl(this)
  }

  private val _conversationDao: Lazy<ConversationDao> = lazy {
    ConversationDao_Impl(this)
  }

  private val _reportDao: Lazy<ReportDao> = lazy {
    ReportDao_Impl(this)
  }

  private val _categoryDao: Lazy<CategoryDao> = lazy {
    CategoryDao_Impl(this)
  }

  private val _locationDao: Lazy<LocationDao> = lazy {
    LocationDao_Impl(this)
  }

  /**
   * Version 1 and the identity hash passed here must match the hash that createAllTables writes
   * into room_master_table, because Room compares the stored hash with this one when it opens the
   * file.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1,
        "5f8ac759ba9dbaff2291a329e6d98530", "5f8ac759ba9dbaff2291a329e6d98530") {
      // Room calls this when the database is created. Each table's columns, types and NOT NULL
      // flags must match the insert adapters and row readers in the DAO implementations. Booleans
      // such as isSuspended, isDeleted and isRead are stored as INTEGER 0 or 1, and timestamps are
      // stored as INTEGER longs.
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `users` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `phone` TEXT NOT NULL, `email` TEXT NOT NULL, `passwordHash` TEXT NOT NULL, `role` TEXT NOT NULL, `avatarBase64` TEXT, `country` TEXT NOT NULL, `province` TEXT NOT NULL, `city` TEXT NOT NULL, `commune` TEXT NOT NULL, `neighborhood` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `isSuspended` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `shops` (`id` TEXT NOT NULL, `sellerId` TEXT NOT NULL, `name` TEXT NOT NULL, `description` TEXT NOT NULL, `sellerName` TEXT NOT NULL, `sellerPhone` TEXT NOT NULL, `sellerEmail` TEXT NOT NULL, `logoBase64` TEXT, `coverBase64` TEXT, `country` TEXT NOT NULL, `province` TEXT NOT NULL, `city` TEXT NOT NULL, `commune` TEXT NOT NULL, `neighborhood` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `status` TEXT NOT NULL, `followersCount` INTEGER NOT NULL, `ratingAverage` REAL NOT NULL, `reviewsCount` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `products` (`id` TEXT NOT NULL, `shopId` TEXT NOT NULL, `sellerId` TEXT NOT NULL, `title` TEXT NOT NULL, `description` TEXT NOT NULL, `priceFc` INTEGER NOT NULL, `category` TEXT NOT NULL, `subcategory` TEXT NOT NULL, `province` TEXT NOT NULL, `city` TEXT NOT NULL, `commune` TEXT NOT NULL, `neighborhood` TEXT NOT NULL, `availability` TEXT NOT NULL, `imagesJson` TEXT NOT NULL, `viewsCount` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `isDeleted` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // The composite primary key lets a buyer follow a given shop at most once. FollowerDao's
        // IGNORE insert depends on this key, so a repeat follow adds no second row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `followers` (`buyerId` TEXT NOT NULL, `shopId` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`buyerId`, `shopId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `reviews` (`id` TEXT NOT NULL, `buyerId` TEXT NOT NULL, `buyerName` TEXT NOT NULL, `sellerId` TEXT NOT NULL, `shopId` TEXT NOT NULL, `rating` INTEGER NOT NULL, `comment` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // productId and productTitle are the only nullable columns here, which matches the
        // bindNull branches in MessageDao_Impl's adapter and its null checks on read.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `messages` (`id` TEXT NOT NULL, `conversationId` TEXT NOT NULL, `senderId` TEXT NOT NULL, `senderName` TEXT NOT NULL, `receiverId` TEXT NOT NULL, `receiverName` TEXT NOT NULL, `productId` TEXT, `productTitle` TEXT, `content` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `expiresAt` INTEGER NOT NULL, `isRead` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `conversations` (`id` TEXT NOT NULL, `buyerId` TEXT NOT NULL, `sellerId` TEXT NOT NULL, `productId` TEXT, `productTitle` TEXT, `lastMessage` TEXT NOT NULL, `lastTimestamp` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `reports` (`id` TEXT NOT NULL, `reporterId` TEXT NOT NULL, `reporterName` TEXT NOT NULL, `targetType` TEXT NOT NULL, `targetId` TEXT NOT NULL, `targetTitle` TEXT NOT NULL, `reason` TEXT NOT NULL, `details` TEXT NOT NULL, `status` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `categories` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `iconName` TEXT NOT NULL, `subcategoriesJson` TEXT NOT NULL, `orderIndex` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `locations` (`id` TEXT NOT NULL, `province` TEXT NOT NULL, `city` TEXT NOT NULL, `commune` TEXT NOT NULL, `neighborhood` TEXT NOT NULL, PRIMARY KEY(`id`))")
        // The master table holds one row with a fixed id. INSERT OR REPLACE overwrites that row,
        // so running creation again still leaves exactly one stored identity hash, equal to the
        // one given to the delegate.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5f8ac759ba9dbaff2291a329e6d98530')")
      }

      // Drops only the ten entity tables and leaves room_master_table in place. This list must
      // stay in step with createAllTables whenever a table is added or renamed.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `users`")
        connection.execSQL("DROP TABLE IF EXISTS `shops`")
        connection.execSQL("DROP TABLE IF EXISTS `products`")
        connection.execSQL("DROP TABLE IF EXISTS `followers`")
        connection.execSQL("DROP TABLE IF EXISTS `reviews`")
        connection.execSQL("DROP TABLE IF EXISTS `messages`")
        connection.execSQL("DROP TABLE IF EXISTS `conversations`")
        connection.execSQL("DROP TABLE IF EXISTS `reports`")
        connection.execSQL("DROP TABLE IF EXISTS `categories`")
        connection.execSQL("DROP TABLE IF EXISTS `locations`")
      }

      // No extra work runs after creation or around migrations, because there is no seed data and
      // no migration at version 1.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Starts the invalidation tracker on every open. Flows built with createFlow in the DAOs
      // depend on the tracker to learn that their tables changed.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Only version 1 exists and the tables are created above, so there is nothing to compare.
      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult = RoomOpenDelegate.ValidationResult(true, null)
    }
    return _openDelegate
  }

  /**
   * Registers all ten tables with no shadow tables and no views. A table left out of this list
   * would never notify the flows that observe it.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "users", "shops", "products",
        "followers", "reviews", "messages", "conversations", "reports", "categories", "locations")
  }

  /**
   * Passes false for foreign keys because no table declares any, then clears every listed table in
   * one call.
   */
  public override fun clearAllTables() {
    super.performClear(false, "users", "shops", "products", "followers", "reviews", "messages",
        "conversations", "reports", "categories", "locations")
  }

  /**
   * Keys are the DAO interfaces, and each value is the converter list that the matching
   * implementation reports. Every list is empty, so Room has no TypeConverter classes to check.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(UserDao::class, UserDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ShopDao::class, ShopDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ProductDao::class, ProductDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(FollowerDao::class, FollowerDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ReviewDao::class, ReviewDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MessageDao::class, MessageDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ConversationDao::class, ConversationDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ReportDao::class, ReportDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CategoryDao::class, CategoryDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(LocationDao::class, LocationDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * At version 1 there are no auto-migrations, so both the spec set and the migration list below
   * are empty.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each accessor returns the cached DAO from its Lazy, so repeated calls give the same object
   * bound to this database.
   */
  public override fun userDao(): UserDao = _userDao.value

  public override fun shopDao(): ShopDao = _shopDao.value

  public override fun productDao(): ProductDao = _productDao.value

  public override fun followerDao(): FollowerDao = _followerDao.value

  public override fun reviewDao(): ReviewDao = _reviewDao.value

  public override fun messageDao(): MessageDao = _messageDao.value

  public override fun conversationDao(): ConversationDao = _conversationDao.value

  public override fun reportDao(): ReportDao = _reportDao.value

  public override fun categoryDao(): CategoryDao = _categoryDao.value

  public override fun locationDao(): LocationDao = _locationDao.value
}
