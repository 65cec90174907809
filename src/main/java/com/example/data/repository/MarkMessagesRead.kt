/*
 * Marks messages read on the remote source first, and in the local DAO only after the remote call
 * succeeds; an offline call changes neither.
 */
package com.example.data.repository

internal suspend fun markMessagesRead(
    repository: AdeliaRepository,
    messageIds: List<String>
): Result<Unit> {
    // An empty list succeeds at once, even offline.
    if (messageIds.isEmpty()) return Result.Success(Unit)
    if (!repository.networkMonitor.isOnline.value) {
        return Result.Error("Connexion Internet requise.")
    }
    return when (val remote = repository.remoteDataSource.markMessagesRead(messageIds)) {
        is Result.Success -> {
            repository.messageDao.markMessagesRead(messageIds)
            Result.Success(Unit)
        }
        is Result.Error -> Result.Error(remote.message)
    }
}
