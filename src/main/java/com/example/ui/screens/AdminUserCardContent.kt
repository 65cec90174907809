/*
 * Draws one user's summary row inside a column. The row has the name and contact line on the left
 * and a status badge on the right. The badge background depends on whether the user is suspended,
 * and UserStatusBadgeContent fills in the badge contents.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.model.User
import com.example.ui.theme.AdeliaError
import com.example.ui.theme.AdeliaSkyBlueContainer
import com.example.ui.theme.AdeliaTextMuted

@Composable
internal fun ColumnScope.AdminUserCardContent(user: User) {
    // SpaceBetween pushes the text column and the badge to opposite edges, and both are centred
    // vertically.
    Row(modifier = Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Column {
            Text(user.name, fontWeight = FontWeight.Bold, fontSize = 14.sp)
            // The phone and the role name share one muted line, separated by a bullet.
            Text("${user.phone} • ${user.role.name}", color = AdeliaTextMuted, fontSize = 12.sp)
        }
        // Suspended users get the error color at 20% opacity as a light tint, and all others get
        // the sky-blue container color.
        Surface(shape = RoundedCornerShape(6.dp), color = if (user.isSuspended) AdeliaError.copy(alpha = 0.2f) else AdeliaSkyBlueContainer) {
            UserStatusBadgeContent(user)
        }
    }
}
