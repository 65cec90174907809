/*
 * Declares the Room database, with one accessor per DAO, and hands out a single process-wide
 * instance. The instance is built on first request from the application context and a factory that
 * constructs AdeliaDatabase_Impl. Using the application context keeps the long-lived singleton
 * from holding a shorter-lived context.
 */
package com.example.data.local

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase

abstract class AdeliaDatabase : RoomDatabase() {
    abstract fun userDao(): UserDao
    abstract fun shopDao(): ShopDao
    abstract fun productDao(): ProductDao
    abstract fun followerDao(): FollowerDao
    abstract fun reviewDao(): ReviewDao
    abstract fun messageDao(): MessageDao
    abstract fun conversationDao(): ConversationDao
    abstract fun reportDao(): ReportDao
    abstract fun categoryDao(): CategoryDao
    abstract fun locationDao(): LocationDao

    companion object {
        @Volatile
        private var INSTANCE: AdeliaDatabase? = null

        fun getDatabase(context: Context): AdeliaDatabase {
            // Double-checked locking: the unlocked read skips the lock once the database exists,
            // and the second read inside synchronized stops two racing threads from each building
            // a database.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder<AdeliaDatabase>(context.applicationContext, "adelia_database") {
                    AdeliaDatabase_Impl()
                }.build().also { INSTANCE = it }
            }
        }
    }
}
