/*
 * Draws one tappable shop entry for lists. It shows a round logo decoded from the shop's Base64
 * data, a text column with name, city and follower count, and the rating at the right edge. The
 * card holds no state: everything comes from the Shop passed in, and a tap hands only shop.id back
 * to the caller, which chooses what happens next.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.Shop
import com.example.ui.components.Base64Image
import com.example.ui.theme.AdeliaBorderLight
import com.example.ui.theme.AdeliaStarGold
import com.example.ui.theme.AdeliaTextMedium
import com.example.ui.theme.AdeliaTextMuted
import java.util.Locale

/**
 * A full-width shop row: logo, name, city, followers and rating.
 */
@Composable
fun ShopCard(shop: Shop, onClick: (String) -> Unit) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .clickable { onClick(shop.id) },
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, AdeliaBorderLight),
        shadowElevation = 1.dp
    ) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Base64Image(
                data = shop.logoBase64,
                contentDescription = shop.name,
                modifier = Modifier
                    .size(52.dp)
                    .clip(CircleShape)
            )
            Spacer(modifier = Modifier.width(12.dp))
            // weight(1f) gives the text column whatever width is left after the 52dp logo, the
            // spacers and the rating. A long name therefore has to fit in that space, while the
            // star and score keep their full size.
            Column(modifier = Modifier.weight(1f)) {
                Text(shop.name, fontSize = 15.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
                Text(shop.city, fontSize = 12.sp, color = AdeliaTextMedium)
                Text("${shop.followersCount} abonnés", fontSize = 11.sp, color = AdeliaTextMuted)
            }
            Icon(Icons.Default.Star, null, Modifier.size(16.dp), AdeliaStarGold)
            Spacer(modifier = Modifier.width(4.dp))
            // Locale.US forces a dot as the decimal separator on any device, and %.1f keeps one
            // decimal, so 3.66 shows as 3.7 and 4.0 as 4.0.
            Text(String.format(Locale.US, "%.1f", shop.ratingAverage), fontSize = 13.sp, fontWeight = FontWeight.Bold, color = AdeliaTextMedium)
        }
    }
}
