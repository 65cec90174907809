/*
 * Always succeeds with an empty list of locations and performs no lookup.
 */
package com.example.data.network

import com.example.data.model.CustomLocation
import com.example.data.repository.Result

// Action pour récupérer les lieux
internal class GetLocationsAction {
    suspend operator fun invoke(): Result<List<CustomLocation>> = Result.Success(emptyList())
}
