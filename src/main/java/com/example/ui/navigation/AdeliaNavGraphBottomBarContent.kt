/*
 * Keeps the bottom bar's composable pieces as lambda values on a single object, so every read
 * returns the same instance. Home, explore and profile are plain icons. The sell entry is a raised
 * circular button whose content is the sellIcon lambda, paired with a bold label in the secondary
 * colour. Each content description is a French word that screen readers announce.
 */
package com.example.ui.navigation

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.theme.AdeliaBgLight
import com.example.ui.theme.AdeliaSkyBluePrimary
import com.example.ui.theme.AdeliaSkyBlueSecondary
import com.example.ui.theme.AdeliaWhite

// Composable lambdas shared by the navigation graph's bottom bar.
internal object AdeliaNavGraphBottomBarContent {
  /**
   * These content descriptions are what screen readers announce for each icon.
   */
  internal val homeIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Home, contentDescription = "Accueil")
  }

  /**
   * No tint or size is set, so the icon takes the content colour and default size of wherever it
   * is placed, the same as homeIcon.
   */
  internal val exploreIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Search, contentDescription = "Explorer")
  }

  /**
   * Surface stretches its child to the full 42 dp, so this Box centres the 24 dp icon; white is
   * what stands out on the primary-colour fill.
   */
  internal val sellIcon: @Composable () -> Unit = {
    Box(modifier = Modifier, contentAlignment = Alignment.Center) {
      // The white tint overrides the content colour that Surface provides to its children.
      Icon(
        imageVector = Icons.Default.Add,
        contentDescription = "Vendre",
        modifier = Modifier.size(24.dp),
        tint = AdeliaWhite
      )
    }
  }

  /**
   * 42 dp circle around a 24 dp icon leaves 9 dp per side; the 3 dp border takes the outer part,
   * in the background colour.
   */
  internal val sellButton: @Composable () -> Unit = {
    Surface(
      modifier = Modifier.size(42.dp),
      shape = CircleShape,
      color = AdeliaSkyBluePrimary,
      shadowElevation = 4.dp,
      border = BorderStroke(
        width = 3.dp,
        color = AdeliaBgLight
      ),
      content = sellIcon
    )
  }

  /**
   * Same word as the sell icon's content description.
   */
  internal val sellLabel: @Composable () -> Unit = {
    Text(
      text = "Vendre",
      color = AdeliaSkyBlueSecondary,
      fontWeight = FontWeight.Bold
    )
  }

  /**
   * Like homeIcon and exploreIcon, it sets no size or tint, so it follows the defaults of its
   * surroundings.
   */
  internal val profileIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Person, contentDescription = "Profil")
  }
}
