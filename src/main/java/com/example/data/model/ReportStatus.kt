/*
 * Lists the states a report can hold; Report starts at PENDING.
 */
package com.example.data.model

enum class ReportStatus {
    PENDING, RESOLVED, DISMISSED
}
