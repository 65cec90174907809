package com.example.data.repository

import com.example.data.local.CategoryDao
import com.example.data.local.ReportDao
import com.example.data.model.Category
import com.example.data.model.Report
import com.example.data.model.ReportReason
import com.example.data.model.ReportStatus
import com.example.data.model.User
import com.example.data.network.AdeliaRemoteDataSource
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

class AdeliaRepository(
    private val reportDao: ReportDao,
    private val categoryDao: CategoryDao,
    val remoteDataSource: AdeliaRemoteDataSource
) {
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // Auth State
    private val _currentUser = MutableStateFlow<User?>(null)

    // App Preferences (Data Saver & Theme)
    private val _isDataSaverEnabled = MutableStateFlow(false)
    private val _themeMode = MutableStateFlow("auto")
    private val _selectedProvince = MutableStateFlow("")
    private val _selectedCity = MutableStateFlow("")

    // --- REPORTING & MODERATION FUNCTIONS ---

    suspend fun submitReport(
        targetType: String,
        targetId: String,
        targetTitle: String,
        reason: ReportReason,
        details: String
    ): Result<Report> = withContext(Dispatchers.IO) {
        // Offline submissions fail here with an error and nothing is stored, so a report is never
        // queued for later.
        if (!networkMonitor.isOnline().value) {
            return@withContext Result.Error("Connexion Internet requise pour envoyer un signalement.")
        }

        // A report must carry the reporter's id and name, so sending one requires a signed-in
        // user.
        val current = _currentUser.value ?: return@withContext Result.Error("Veuillez vous connecter.")
        // Builds an id from "rep_" and the first 8 characters of a random UUID string, e.g.
        // "rep_3f2a9c1d".
        val reportId = "rep_${UUID.randomUUID().toString().take(8)}"
        
        val newReport = Report(
            id = reportId,
            reporterId = current.id,
            reporterName = current.name,
            targetType = targetType,
            targetId = targetId,
            targetTitle = targetTitle,
            reason = reason,
            details = details.trim(),
            timestamp = System.currentTimeMillis()
        )

        val remoteRes = remoteDataSource.submitReport(newReport)
        when (remoteRes) {
            is Result.Success -> {
                // The report is saved locally only after the remote accepts it, so the local table
                // holds only reports the server has received.
                reportDao.insertReport(newReport)
                Result.Success(newReport)
            }
            is Result.Error -> Result.Error(remoteRes.message)
        }
    }

    fun getAllReportsFlow(): Flow<List<Report>> = reportDao.getAllReportsFlow()

    /**
     * When offline, the status changes only locally and is not resent later. The remote result is
     * ignored either way.
     */
    suspend fun updateReportStatus(id: String, status: ReportStatus): Unit = withContext(Dispatchers.IO) {
        if (networkMonitor.isOnline().value) {
            remoteDataSource.updateReportStatus(id, status)
        }
        reportDao.updateReportStatus(id, status)
    }

    // --- CATEGORY MANAGEMENT ---
    fun getAllCategoriesFlow(): Flow<List<Category>> = categoryDao.getAllCategoriesFlow()

    suspend fun addCategory(category: Category): Unit = withContext(Dispatchers.IO) {
        categoryDao.insertCategory(category)
    }

    suspend fun deleteCategory(id: String): Unit = withContext(Dispatchers.IO) {
        categoryDao.deleteCategory(id)
    }

    // --- PREFERENCES ---
    fun setLocationFilter(province: String, city: String) {
        _selectedProvince.value = province
        _selectedCity.value = city
    }

    fun clearLocationFilter() {
        // Empty strings are the same as the initial values, so clearing restores the starting
        // state.
        _selectedProvince.value = ""
        _selectedCity.value = ""
    }

    fun toggleDataSaver(enabled: Boolean) {
        _isDataSaverEnabled.value = enabled
    }

    fun setThemeMode(mode: String) {
        _themeMode.value = mode
    }
}
