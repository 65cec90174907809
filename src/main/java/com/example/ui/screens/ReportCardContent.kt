/*
 * Renders one moderation report as a card: a header row with the reason and a status badge, then
 * the target, the reporter with a relative time, optional details and, only for pending reports,
 * two action buttons. Each value is read straight from the Report passed in. The click handlers
 * come from ResolveReportAction and DismissReportAction, which receive the scope, repository,
 * report and snackbar host state. Each handler is remembered so it is rebuilt only when the scope,
 * repository or report changes.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.Report
import com.example.data.model.ReportStatus
import com.example.data.repository.AdeliaRepository
import com.example.ui.components.formatRelativeTime
import com.example.ui.theme.AdeliaError
import com.example.ui.theme.AdeliaSkyBluePrimary
import com.example.ui.theme.AdeliaSkyBlueContainer
import com.example.ui.theme.AdeliaTextMuted
import com.example.ui.theme.AdeliaWarning
import kotlinx.coroutines.CoroutineScope

/**
 * Composable : contenu de la carte de signalement.
 */
@Composable
internal fun ReportCardContent(report: Report, scope: CoroutineScope, repository: AdeliaRepository, snackbarHostState: SnackbarHostState) {
    Column(modifier = Modifier.padding(14.dp)) {
        // SpaceBetween puts the reason at the left edge and the badge at the right edge, and Top
        // alignment keeps the badge level with the first line if the reason wraps.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // Motif
            Text("Motif : ${report.reason.label}", color = AdeliaError, fontWeight = FontWeight.Bold)

            // Statut
            Surface(
                shape = RoundedCornerShape(6.dp),
                color = when (report.status) {
                    // The badge background depends on the status: pending uses the warning color
                    // at 20% alpha, resolved the sky-blue container and dismissed the theme's
                    // surfaceVariant.
                    ReportStatus.PENDING  -> AdeliaWarning.copy(alpha = 0.2f)
                    ReportStatus.RESOLVED -> AdeliaSkyBlueContainer
                    ReportStatus.DISMISSED -> MaterialTheme.colorScheme.surfaceVariant
                }
            ) {
                // The whole report is passed, so the badge text is chosen inside
                // ReportStatusBadgeContent rather than here.
                ReportStatusBadgeContent(report = report)
            }
        }

        Spacer(Modifier.height(6.dp))

        // Titre de ce qui est signalé
        Text(
            text = "Cible : ${report.targetTitle} (${report.targetType})",
            fontSize = 13.sp
        )

        // Informations du rapporteur
        Text(
            text = "Par : ${report.reporterName} • ${formatRelativeTime(report.createdAt)}",
            color = AdeliaTextMuted,
            fontSize = 11.sp
        )

        // Détails
        if (report.details.isNotBlank()) {
            // The spacer sits inside the check, so a blank or whitespace-only details string
            // leaves no empty gap.
            Spacer(Modifier.height(4.dp))
            Text(
                text = "Détails : ${report.details}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp
            )
        }

        // Actions (si en attente)
        if (report.status == ReportStatus.PENDING) {
            // Resolved and dismissed reports skip this whole block, so only pending reports show
            // buttons.
            Spacer(Modifier.height(10.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The remember keys are scope, repository and report, so the same handler is
                // reused across recompositions until one of them changes, for example when a new
                // report instance arrives.
                Button(
                    onClick = remember(scope, repository, report) {
                        ResolveReportAction(scope, repository, report, snackbarHostState)
                    },
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = AdeliaSkyBluePrimary)
                ) { ReportApproveLabel() }

                // The dismiss action uses an outlined style to set it apart from the filled
                // resolve button, and its handler is remembered with the same three keys.
                OutlinedButton(
                    onClick = remember(scope, repository, report) {
                        DismissReportAction(scope, repository, report, snackbarHostState)
                    },
                    shape = RoundedCornerShape(8.dp)
                ) { ReportDismissLabel() }
            }
        }
    }
}
