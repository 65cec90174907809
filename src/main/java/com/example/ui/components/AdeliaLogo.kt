/*
 * Draws a brand mark: a rounded sky-blue square holding a bold italic serif letter, optionally
 * with a name and subtitle beside or below it. The icon is built once as a lambda and called from
 * both layouts, so its size, shadow and letter look the same in either. The horizontal flag only
 * matters when text is shown, because hiding text always leads to the centred column branch. The
 * isDark flag changes only the colour of the name.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.AdeliaSkyBluePrimary
import com.example.ui.theme.AdeliaSkyBlueSecondary
import com.example.ui.theme.AdeliaTextMuted
import com.example.ui.theme.AdeliaWhite

/**
 * The size value is used as dp for the square and scaled into sp for the text; for example, size
 * 40 gives a 40dp square, a 24.8sp letter and, in the column layout, an 18sp name.
 */
@Composable
fun AdeliaLogo(
    modifier: Modifier = Modifier,
    size: Int = 40,
    showText: Boolean = true,
    horizontal: Boolean = true,
    subtitle: String = "MARKETPLACE RDC",
    isDark: Boolean = false
) {
    // Declared as a composable lambda so both branches can call it without repeating the modifier
    // chain.
    val logoIcon = @Composable {
        // Shadow comes before clip so the shadow is drawn around the rounded square instead of
        // being cut away by the clip.
        Box(
            modifier = Modifier
                .size(size.dp)
                .shadow(4.dp, RoundedCornerShape(12.dp), spotColor = AdeliaSkyBluePrimary.copy(alpha = 0.3f))
                .clip(RoundedCornerShape(12.dp))
                .background(AdeliaSkyBluePrimary),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "A",
                color = AdeliaWhite,
                fontSize = (size * 0.62).sp,
                fontStyle = FontStyle.Italic,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Serif
            )
        }
    }

    // The row layout uses fixed text sizes that do not depend on size, and it always adds the
    // subtitle Text, even when the subtitle is blank.
    if (horizontal && showText) {
        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            logoIcon()
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "Adelia",
                    color = if (isDark) AdeliaWhite else AdeliaSkyBlueSecondary,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = (-0.5).sp,
                    lineHeight = 22.sp
                )
                Text(
                    text = subtitle,
                    color = AdeliaTextMuted,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 1.5.sp
                )
            }
        }
    } else {
        // Reached when horizontal is false or showText is false; in the second case only the icon
        // is drawn.
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            logoIcon()
            if (showText) {
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    text = "Adelia",
                    color = if (isDark) AdeliaWhite else AdeliaSkyBlueSecondary,
                    fontSize = (size * 0.45).sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = (-0.5).sp
                )
                // A blank subtitle is skipped here, so no empty text line is placed under the
                // name.
                if (subtitle.isNotBlank()) {
                    Text(
                        text = subtitle,
                        color = AdeliaTextMuted,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = 1.5.sp
                    )
                }
            }
        }
    }
}
