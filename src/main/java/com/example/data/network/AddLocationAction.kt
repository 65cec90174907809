package com.example.data.network

import com.example.data.model.CustomLocation
import com.example.data.repository.Result

// Action pour ajout d'un lieu (retourne directement le lieu fourni)
internal class AddLocationAction(val location: CustomLocation) {
    /**
     * Returns the given location unchanged as a success; nothing is stored or sent.
     */
    suspend operator fun invoke(): Result<CustomLocation> = Result.Success(location)
}
