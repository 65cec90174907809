package com.example.ui.screens

import androidx.compose.material3.SnackbarHostState

import com.example.data.model.Report
import com.example.data.model.ReportStatus
import com.example.data.repository.AdeliaRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Marks the report as RESOLVED, then shows a snackbar.
 */
class ResolveReportAction(
    private val scope: CoroutineScope,
    private val repository: AdeliaRepository,
    private val report: Report,
    private val snackbarHostState: SnackbarHostState,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            repository.updateReportStatus(report.id, ReportStatus.RESOLVED)
            snackbarHostState.showSnackbar("Signalement résolu.")
        }
    }
}
