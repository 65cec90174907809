/*
 * Holds the UI helpers shared by the Robolectric tests, plus the Home tests. seedShop creates a
 * seller, a shop and products on the repository. inList, notInList and waitInList find text in the
 * screen's one vertical list by scrolling to it, since lazy lists only compose visible rows.
 * tapChip and tapInDialog target the category strip and the place dialog. HomeTest checks the
 * start screen and the category and place filters, relying on the newest product coming first.
 */
package com.example

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.example.data.model.DefaultCategories
import com.example.data.model.UserRole
import com.example.data.repository.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A product to publish in set-up: title, category, province, city. */
internal data class Item(val title: String, val category: String, val province: String, val city: String)

/**
 * Lets the helpers extend any Compose rule that launches MainActivity.
 */
internal typealias AppRule = AndroidComposeTestRule<*, MainActivity>

/** Set-up: a new seller with a shop in (province, city) publishes the items, oldest first. */
internal fun AppRule.seedShop(shopName: String, province: String, city: String, vararg items: Item) {
    val repository = TestSupport.repository(activity)
    /**
     * The last nine digits of nanoTime make name, phone and e-mail differ per call, so one test
     * can seed several shops.
     */
    val n = System.nanoTime().toString().takeLast(9)
    runBlocking(Dispatchers.IO) {
        // check throws IllegalStateException on any non-Success result, failing the test at
        // set-up. The seller stays signed in afterwards.
        check(repository.registerUser("Vendeur $n", "+243$n", "v$n@adelia.cd", "secret123", UserRole.SELLER) is Result.Success)
        check(repository.createShop(shopName, "Boutique de test", "+243$n", "v$n@adelia.cd", "", "", province, city) is Result.Success)
        items.forEach {
            // Items are published in vararg order, so the last item is the newest.
            check(repository.publishProduct(it.title, "Article de test", 5000, it.category, "", it.province, it.city, "", "", "[]") is Result.Success)
        }
    }
}

/**
 * Matches a vertically scrollable container. inList scrolls the single such node to the text and
 * turns any failure into false: no list, several lists, or the text absent. notInList also demands
 * exactly one list, so a screen with none or several cannot pass as "absent".
 */
private val verticalList = SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)
private val horizontalList = SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange)

/** True when the screen's vertical list holds a node with this text (scrolling to it). */
internal fun AppRule.inList(text: String): Boolean =
    runCatching { onNode(verticalList).performScrollToNode(hasText(text)) }.isSuccess

/** True when the screen's one vertical list holds no node with this text. */
internal fun AppRule.notInList(text: String): Boolean = onAllNodes(verticalList).fetchSemanticsNodes().size == 1 && !inList(text)

/**
 * Polls inList for up to ten seconds.
 */
internal fun AppRule.waitInList(text: String) = waitUntil(10_000) { inList(text) }

internal fun AppRule.waitText(text: String) =
    waitUntil(10_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/** Taps a category chip of the screen's horizontal strip. */
internal fun AppRule.tapChip(name: String) {
    // Scrolls back to the top of the page so the chip strip is composed and reachable.
    onNode(verticalList).performScrollToIndex(0)
    onNode(horizontalList).performScrollToNode(hasText(name))
    // The ancestor matcher keeps the tap on the chip, not on a product card showing the same
    // category.
    onNode(hasText(name) and hasAnyAncestor(horizontalList)).performClick()
}

/** Taps a row of the open place dialog. */
internal fun AppRule.tapInDialog(text: String) {
    // Waits because the dialog's rows can appear after it opens or after typing.
    waitUntil(5_000) { onAllNodes(hasText(text) and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
    onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()
}

/** Start and Home filters. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    init { TestSupport.reset() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val n = System.nanoTime()

    @Test
    fun startShowsHeaderCategoriesLatestProductsAndPopularShops() {
        rule.seedShop("Boutique Accueil $n", "Kinshasa", "Kinshasa", Item("Radio Accueil $n", "Électronique", "Kinshasa", "Kinshasa"))
        rule.waitInList("Radio Accueil $n")
        listOf("Adelia", "Connecté", "Chercher un produit, une boutique...").forEach { rule.onNodeWithText(it).assertExists() }
        // The section name is the failure message.
        listOf("Catégories", "Dernières annonces", "Boutiques populaires").forEach { assertTrue(it, rule.inList(it)) }
        rule.waitInList("Boutique Accueil $n")
        rule.onNode(verticalList).performScrollToIndex(0)
        // performScrollToNode fails the test if any default category is missing from the strip.
        DefaultCategories.list.forEach { rule.onNode(horizontalList).performScrollToNode(hasText(it.name)) }
    }

    @Test
    fun categoryChipAndPlaceDialogNarrowTheListsAndClear() {
        rule.seedShop("Boutique Gombe $n", "Kinshasa", "Kinshasa", Item("Télé Gombe $n", "Électronique", "Kinshasa", "Kinshasa"))
        // Published last, so it tops the list if a filter lets it through.
        rule.seedShop("Boutique Ruashi $n", "Haut-Katanga", "Lubumbashi", Item("Sandales Ruashi $n", "Chaussures", "Haut-Katanga", "Lubumbashi"))
        // Waits for the newest product, from the second shop.
        rule.waitInList("Sandales Ruashi $n")

        rule.tapChip("Électronique")
        // Uses notInList rather than a plain absence check, so the wait only ends once the one
        // list exists without the item.
        rule.waitUntil(5_000) { rule.notInList("Sandales Ruashi $n") }
        assertTrue(rule.inList("Télé Gombe $n"))
        rule.tapChip("Tout")
        rule.waitInList("Sandales Ruashi $n")

        // Province → city → whole city.
        rule.onNode(verticalList).performScrollToIndex(0)
        rule.onNodeWithText("Toute la RDC").performClick()
        // The first "Kinshasa" picks the province and the second the city inside it; then the
        // whole-city option confirms.
        rule.tapInDialog("Kinshasa")
        rule.tapInDialog("Kinshasa")
        rule.tapInDialog("Toute la ville / agglomération (Kinshasa)")
        rule.waitText("Kinshasa, Kinshasa")
        assertTrue(rule.inList("Télé Gombe $n") && rule.inList("Boutique Gombe $n"))
        assertTrue(rule.notInList("Sandales Ruashi $n") && rule.notInList("Boutique Ruashi $n"))

        // The × clears it.
        rule.onNode(verticalList).performScrollToIndex(0)
        // The × resets the filter to "Toute la RDC", and the other shop comes back.
        rule.onNodeWithContentDescription("Effacer filtre").performClick()
        rule.waitText("Toute la RDC")
        rule.waitInList("Boutique Ruashi $n")

        // Search: a commune confirms at once with its city and province.
        rule.onNode(verticalList).performScrollToIndex(0)
        rule.onNodeWithText("Toute la RDC").performClick()
        // Typing filters the dialog's rows to matching places.
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("Ruash")
        rule.tapInDialog("Ruashi")
        rule.waitText("Lubumbashi, Haut-Katanga")
        assertTrue(rule.inList("Sandales Ruashi $n") && rule.inList("Boutique Ruashi $n"))
        assertTrue(rule.notInList("Télé Gombe $n") && rule.notInList("Boutique Gombe $n"))
    }
}
