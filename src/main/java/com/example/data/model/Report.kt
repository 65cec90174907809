/*
 * Holds one report filed against a target; status defaults to PENDING and createdAt to
 * construction time in epoch milliseconds.
 */
package com.example.data.model

data class Report(
    val id: String,
    val reporterId: String,
    val reporterName: String,
    val targetType: String,
    val targetId: String,
    val targetTitle: String,
    val reason: ReportReason,
    val details: String,
    val status: ReportStatus = ReportStatus.PENDING,
    val createdAt: Long = System.currentTimeMillis()
)
