/*
 * Covers Explore search through the UI, using the shared helpers from HomeTest.kt. One seeded shop
 * in Haut-Katanga holds three products tagged "Zeta$n", so every query matches only this test's
 * data. The test reaches Explore from three Home entries, then narrows by text, category chip and
 * place, and ends on a query with no result.
 */
package com.example

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Explore / search. */
@RunWith(RobolectricTestRunner::class)
class ExploreTest {
    init { TestSupport.reset() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val n = System.nanoTime()

    /**
     * "Toute la RDC", the place filter with nothing chosen, marks arrival on Explore.
     */
    private fun openFromHome(entry: String) {
        rule.waitText(entry)
        rule.onNodeWithText(entry).performClick()
        rule.waitText("Toute la RDC")
    }

    @Test
    fun searchTextCategoryAndCityOverProductsAndShops() {
        val a = "Tablette Zeta$n Ruashi"
        val b = "Tablette Zeta$n Likasi"
        val c = "Clavier Zeta$n"
        rule.seedShop("Boutique Zeta$n", "Haut-Katanga", "Lubumbashi",
            Item(a, "Électronique", "Haut-Katanga", "Lubumbashi"), Item(b, "Électronique", "Haut-Katanga", "Likasi"),
            Item(c, "Informatique", "Haut-Katanga", "Lubumbashi"))
        // The Explorer tab and "Tout voir" lead there too; then the search bar.
        openFromHome("Explorer")
        rule.onNodeWithText("Accueil").performClick()
        openFromHome("Tout voir")
        rule.onNodeWithText("Accueil").performClick()
        openFromHome("Chercher un produit, une boutique...")

        rule.onNode(hasSetTextAction()).performTextInput("Zeta$n")
        // The text matches the three products and the shop's own name.
        listOf(a, b, c, "Boutique Zeta$n").forEach { rule.waitInList(it) }

        rule.tapChip("Électronique")
        // Waits for c, the only Informatique item, to leave the list.
        rule.waitUntil(5_000) { rule.notInList(c) }
        assertTrue(rule.inList(a) && rule.inList(b))

        // A commune of Lubumbashi: the city, not only the province, narrows.
        rule.onNodeWithText("Toute la RDC").performClick()
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("Ruash")
        // Choosing it sets the city Lubumbashi. b, in Likasi of the same province, drops out,
        // while a and the shop stay.
        rule.tapInDialog("Ruashi")
        rule.waitText("Lubumbashi, Haut-Katanga")
        rule.waitUntil(5_000) { rule.notInList(b) }
        assertTrue(rule.inList(a) && rule.inList("Boutique Zeta$n") && rule.notInList(c))

        // Replaces the whole query with one that matches nothing.
        rule.onNode(hasSetTextAction()).performTextReplacement("qwxzzyq$n")
        rule.waitText("Aucun résultat pour « qwxzzyq$n »")
    }
}
