/*
 * Renders one review inside a caller's Column. A header row puts the buyer name on the left and
 * the rating stars on the right. The comment follows only when it has visible text, and a muted
 * relative timestamp comes last. The ColumnScope receiver means it is called from within a Column,
 * and it adds its own 12dp-padded inner Column.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.model.Review
import com.example.ui.components.formatRelativeTime
import com.example.ui.theme.AdeliaStarGold
import com.example.ui.theme.AdeliaTextMuted

@Composable
fun ColumnScope.ReviewCardBody(review: Review) {
    Column(Modifier.padding(12.dp)) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(review.buyerName, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Row {
                // Draws exactly review.rating stars, so a rating of 4 gives four 14dp icons and 0
                // or less gives none; the icons carry no content description.
                repeat(review.rating) {
                    Icon(Icons.Filled.Star, null, Modifier.size(14.dp), tint = AdeliaStarGold)
                }
            }
        }
        // A blank or whitespace-only comment skips both its text and spacer, leaving the timestamp
        // 4dp below the header instead of 8dp.
        if (review.comment.isNotBlank()) {
            Spacer(Modifier.height(4.dp))
            Text(review.comment, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        }
        Spacer(Modifier.height(4.dp))
        Text(formatRelativeTime(review.createdAt), color = AdeliaTextMuted, fontSize = 10.sp)
    }
}
