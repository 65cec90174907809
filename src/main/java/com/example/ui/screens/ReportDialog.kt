package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.ReportReason
import com.example.data.repository.AdeliaRepository
import com.example.data.repository.Result
import com.example.ui.theme.AdeliaError
import com.example.ui.theme.AdeliaTextMuted
import kotlinx.coroutines.launch

/**
 * « Signaler » dialog for a product (targetType "PRODUCT") or a shop ("SHOP"): a reason, optional
 * details, then `submitReport`. Its success or error message goes to onResult, then the dialog
 * closes through onDismiss. The repository refuses signed-out users and offline sends with its own
 * message.
 */
@Composable
fun ReportDialog(
    repository: AdeliaRepository,
    targetType: String,
    targetId: String,
    targetTitle: String,
    onDismiss: () -> Unit,
    onResult: (String) -> Unit
) {
    val scope = rememberCoroutineScope()
    var selectedReason by remember { mutableStateOf<ReportReason?>(null) }
    var details by remember { mutableStateOf("") }
    var isSending by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Signaler", fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(targetTitle, fontSize = 13.sp, color = AdeliaTextMuted)
                Text("Motif", fontSize = 14.sp, fontWeight = FontWeight.Bold)
                ReportReason.values().forEach { reason ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .selectable(selected = selectedReason == reason, onClick = { selectedReason = reason }),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        RadioButton(selected = selectedReason == reason, onClick = { selectedReason = reason })
                        Text(reason.label)
                    }
                }
                OutlinedTextField(
                    value = details,
                    onValueChange = { details = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Détails") },
                    placeholder = { Text("Décrivez le problème") },
                    minLines = 3,
                    shape = RoundedCornerShape(12.dp)
                )
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    val reason = selectedReason
                    isSending = true
                    scope.launch {
                        val res = repository.submitReport(targetType, targetId, targetTitle, reason!!, details)
                        isSending = false
                        onResult(
                            when (res) {
                                is Result.Success -> "Signalement envoyé. Merci !"
                                is Result.Error -> res.message
                            }
                        )
                        onDismiss()
                    }
                },
                enabled = selectedReason != null && !isSending,
                colors = ButtonDefaults.buttonColors(containerColor = AdeliaError)
            ) {
                Text("Envoyer")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Annuler") }
        }
    )
}
