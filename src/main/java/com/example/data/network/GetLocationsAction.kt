package com.example.data.network

import com.example.data.repository.Result

// Action pour récupérer les lieux
internal class GetLocationsAction {
    /**
     * Always succeeds with an empty list; no locations are fetched.
     */
    suspend operator fun invoke(): Result<List<com.example.data.model.CustomLocation>> = Result.Success(emptyList())
}
