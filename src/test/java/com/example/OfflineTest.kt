/*
 * Turns on the simulated network cut from Profile and checks that Home then shows the offline
 * state. The test then checks that Réessayer brings back the online state and the seeded product
 * and shop.
 */
package com.example

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Preferences, offline part: "Simulation Coupure Réseau" in Profile, then Home's banner, screen and retry. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1400dp") // on the default 470dp the retry button sits under the bottom bar
class OfflineTest {
    init { TestSupport.reset() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun simulatedOfflineShowsBannerAndScreenAndRetryBringsListsBack() {
        val n = System.nanoTime()
        rule.seedShop("Boutique Coupure $n", "Kinshasa", "Kinshasa", Item("Lampe Coupure $n", "Maison", "Kinshasa", "Kinshasa"))
        rule.waitInList("Lampe Coupure $n")

        rule.onNodeWithText("Profil").performClick()
        rule.waitText("Simulation Coupure Réseau")
        // ListItem merges its texts: the switch whose row says "Simulation Coupure Réseau".
        rule.onNode(isToggleable() and hasAnyAncestor(hasText("Simulation Coupure Réseau"))).performScrollTo().performClick()
        rule.onNodeWithText("Accueil").performClick()

        // Three texts must appear: the header's state, a cache banner and the offline screen.
        listOf("Hors-ligne", "Mode hors-ligne : données en cache", "Pas de connexion internet").forEach { rule.waitText(it) }
        // After the retry, the header must say "Connecté" again and the lists must reload.
        rule.onNodeWithText("Réessayer").performClick()
        rule.waitText("Connecté")
        rule.waitInList("Lampe Coupure $n")
        rule.waitInList("Boutique Coupure $n")
    }
}
