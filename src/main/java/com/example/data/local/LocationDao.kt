/*
 * Declares Room access to the locations table: an insert replaces any row with the same key, and a
 * read returns a Flow of all rows.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.example.data.model.CustomLocation
import kotlinx.coroutines.flow.Flow

@Dao
interface LocationDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertLocation(location: CustomLocation)

    @Query("SELECT * FROM locations")
    fun getAllLocationsFlow(): Flow<List<CustomLocation>>
}
