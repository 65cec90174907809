/*
 * Exercises the seller dashboard through the UI, with accounts, shop and products created on the
 * repository. sellerWithProducts registers a seller, opens a shop and publishes three products in
 * titles order, returning their ids. openDashboard then goes Profile → seller space and waits for
 * the shop name. The first test adds a buyer's view and a seller resync before checking figures,
 * selling and deleting. The second covers a seller without a shop and edits refused offline.
 */
package com.example

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.data.model.UserRole
import com.example.data.repository.AdeliaRepository
import com.example.data.repository.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The seller dashboard (my shop, my products and their figures, availability, deletion). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class DashboardTest {
    init { TestSupport.reset() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val n = System.nanoTime()
    private val shopName = "Boutique Tableau $n"
    private val titles = listOf("Tabouret $n", "Lampe $n", "Natte $n")

    /**
     * The repository is fetched anew for every call, from the activity the rule currently holds.
     */
    private fun <T> io(block: suspend AdeliaRepository.() -> T): T {
        val repository = TestSupport.repository(rule.activity)
        return runBlocking(Dispatchers.IO) { repository.block() }
    }

    /**
     * Waits up to 30 seconds by default.
     */
    private fun waitText(text: String, timeout: Long = 30_000) =
        rule.waitUntil(timeout) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Reads the tree once and does not wait; callers wrap it in waitUntil when the change arrives
     * asynchronously.
     */
    private fun gone(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()

    /** A signed-in seller with a shop and three products (published in the order of [titles]). */
    private fun sellerWithProducts(): List<String> = io {
        // The phone number takes n's last eight digits: n = 9_876_543_210 gives "+243876543210".
        registerUser("Vendeur $n", "+2438${n % 100_000_000}", "vendeur$n@test.cd", "secret1", UserRole.SELLER)
        createShop(shopName, "", "+2438${n % 100_000_000}", "", "", "", "Kinshasa", "Kinshasa", "Gombe")
        // Ids come back in titles order, so ids[0] belongs to titles[0]. A failed publish makes
        // the cast throw.
        titles.map { (publishProduct(it, "Bon état", 15000, "Maison et décoration", "", "", "", "", "", "[]") as Result.Success).data.id }
    }

    private fun openDashboard() {
        rule.onNodeWithText("Profil").performClick()
        rule.onNodeWithText("Espace Vendeur & Gestion Boutique").performClick()
        waitText(shopName)
    }

    @Test
    fun dashboardShowsFiguresSellsAndDeletesProducts() {
        val ids = sellerWithProducts()
        io { logout() }
        io { registerUser("Acheteur $n", "+2439${n % 100_000_000}", "acheteur$n@test.cd", "secret1", UserRole.BUYER) }
        // Calling getProductById as a signed-in buyer stands for one view of the first product.
        io { getProductById(ids[0]) } // a buyer opens the first product once
        // After the seller signs back in, refreshData lets the dashboard see the buyer's view.
        io { logout(); loginUser("vendeur$n@test.cd", "secret1"); refreshData() } // the seller's device syncs
        waitText(titles[0])

        openDashboard()
        waitText("Mes produits (3)")
        waitText("0 abonnés")
        // Both texts must sit on one merged node, the first product's card, which must show 1
        // view.
        rule.waitUntil(30_000) { rule.onAllNodes(hasText(titles[0]) and hasText("1 vues")).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(rule.onAllNodes(hasText(titles[1]) and hasText("0 vues")).fetchSemanticsNodes().isNotEmpty())

        // Taps the "Vendu" button inside the first product's card, not another card's.
        rule.onNode(hasText("Vendu") and hasAnyAncestor(hasText(titles[0]))).performClick()
        rule.onNode(hasContentDescription("Supprimer") and hasAnyAncestor(hasText(titles[1]))).performClick()
        // The delete icon has only a content description, so the text "Supprimer" here is the
        // confirm dialog's button.
        rule.onNodeWithText("Supprimer").performClick()
        waitText("Mes produits (2)")
        assertTrue(gone(titles[1]))

        rule.onNodeWithContentDescription("Retour").performClick()
        // On Home, the sold product must leave the list too, the deleted one stays gone, and the
        // third one remains.
        rule.onNodeWithText("Accueil").performClick()
        waitText(titles[2])
        rule.waitUntil(10_000) { gone(titles[0]) }
        assertTrue(gone(titles[1]))
    }

    @Test
    fun sellerWithoutShopIsLedToCreateOneAndOfflineChangesAreRefused() {
        io { registerUser("Vendeur $n", "+2438${n % 100_000_000}", "vendeur$n@test.cd", "secret1", UserRole.SELLER) }
        rule.onNodeWithText("Profil").performClick()
        rule.onNodeWithText("Espace Vendeur & Gestion Boutique").performClick()
        waitText("Vous n'avez pas encore de boutique.")
        rule.onNodeWithText("Créer ma boutique").performClick()
        waitText("Nouvelle boutique")
        // Leaves the shop form without creating anything.
        rule.onNodeWithContentDescription("Retour").performClick()

        io {
            createShop(shopName, "", "+2438${n % 100_000_000}", "", "", "", "Kinshasa", "Kinshasa", "Gombe")
            publishProduct(titles[0], "Bon état", 15000, "Maison et décoration", "", "", "", "", "", "[]")
            // Goes offline only after the shop and product exist online, so the dashboard has
            // something to edit.
            networkMonitor.setSimulatedOffline(true)
        }
        waitText(shopName)
        waitText(titles[0])
        rule.onNode(hasText("Vendu") and hasAnyAncestor(hasText(titles[0]))).performClick()
        waitText("Connexion Internet requise pour modifier ce produit.")
        rule.onNode(hasContentDescription("Supprimer") and hasAnyAncestor(hasText(titles[0]))).performClick()
        rule.onNodeWithText("Supprimer").performClick()
        waitText("Connexion Internet requise pour supprimer ce produit.")
        // Both refusals leave the product in place, so the count is still 1.
        assertTrue(rule.onAllNodesWithText("Mes produits (1)").fetchSemanticsNodes().isNotEmpty())
    }
}
