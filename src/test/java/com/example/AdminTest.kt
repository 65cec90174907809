/*
 * Runs the admin panel end to end under Robolectric. Accounts, shops, products and reports are
 * created directly through the repository, then the test taps through Profile, the admin tabs and
 * Home to check what the UI shows. Helpers wrap repository calls in a blocking IO block, wait for
 * semantics nodes by text, and find cards as nodes whose direct children hold a given text. The
 * order of register, logout and login calls decides who is acting at each step.
 */
package com.example

import androidx.compose.ui.semantics.SemanticsProperties.HorizontalScrollAxisRange
import androidx.compose.ui.semantics.SemanticsProperties.VerticalScrollAxisRange
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.example.data.model.Product
import com.example.data.model.Report
import com.example.data.model.ReportReason
import com.example.data.model.Shop
import com.example.data.model.ShopStatus
import com.example.data.model.User
import com.example.data.model.UserRole
import com.example.data.repository.AdeliaRepository
import com.example.data.repository.Result
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The admin panel, reached from Profile by an ADMIN. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1400dp") // width stays at 320dp: wider, a dialog holding a text field never idles (robolectric#8460)
class AdminTest {
    /**
     * The init block runs before the rule property is initialised, so shared test state is reset
     * before the activity starts.
     */
    init { TestSupport.reset() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Runs a repository extension block on Dispatchers.IO and blocks the test thread until it
     * returns, so each set-up step finishes before the next UI step.
     */
    private fun <T> io(block: suspend AdeliaRepository.() -> T): T =
        TestSupport.repository(rule.activity).let { r -> runBlocking(Dispatchers.IO) { r.block() } }

    private fun waitFor(matcher: SemanticsMatcher) =
        rule.waitUntil(10_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /** Waits for a snackbar to show and leave (it would cover the list's last card). */
    private fun snackbar(text: String) {
        // The appearance wait may time out, for example if the snackbar already came and went, so
        // runCatching ignores that failure. Only the 10s wait for the text to vanish can fail the
        // test.
        runCatching { rule.waitUntil(2_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() } }
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    }

    private fun tap(text: String) {
        waitFor(hasText(text))
        // The first match is taken because one label can appear in several nodes at once.
        rule.onAllNodesWithText(text)[0].performClick()
    }

    private fun register(name: String, role: UserRole): User {
        val n = System.nanoTime()
        // nanoTime makes the phone and email unique for each call. Casting to Result.Success turns
        // any registration error into a ClassCastException.
        return (io { registerUser(name, "+243$n", "u$n@admin.cd", "secret1", role) } as Result.Success).data
    }

    private fun sellerShopProduct(title: String): Pair<Shop, Product> {
        register("Vendeur $title", UserRole.SELLER)
        // createShop and publishProduct act for whoever is signed in, so this relies on
        // registerUser leaving the new seller signed in. The logout afterwards leaves no session
        // for the next set-up step.
        val shop = (io { createShop("Boutique $title", "", "+243810000000", "", "", "", "Kinshasa", "Gombe") } as Result.Success).data
        val product = (io { publishProduct(title, "", 9000, "Électronique", "", "", "", "", "", "[]") } as Result.Success).data
        io { logout() }
        return shop to product
    }

    /** Signs the current user out and signs in a new account whose users document says ADMIN. */
    private fun signInAdmin(): User {
        val admin = register("Admin ${System.nanoTime()}", UserRole.BUYER)
        // The account is registered as a BUYER, then only its stored role is rewritten. The logout
        // and fresh login on the next line sign in again under the changed document.
        FirebaseFirestore.getInstance().collection("users").document(admin.id).update("role", "ADMIN").result
        io { logout(); loginUser(admin.email, "secret1") }
        return admin
    }

    private fun list(inside: SemanticsMatcher): SemanticsNodeInteraction = rule.onNode(hasScrollToNodeAction() and hasAnyDescendant(inside))

    /**
     * The shop tab's list is told apart from other scrollable nodes by its Suspendre or Réactiver
     * buttons.
     */
    private val shopList get() = list(hasText("Suspendre") or hasText("Réactiver"))

    /** A card of the admin list: the node whose children include [text]. */
    private fun card(text: String) = hasAnyChild(hasText(text, substring = true))

    private fun openAdminTab(tab: String) {
        tap("Profil")
        tap("Panneau d'administration")
        tap(tab)
    }

    private fun homeShows(name: String): Boolean {
        tap("Accueil")
        // Retries the scroll until the name is found or 5s pass. The outer runCatching turns a
        // timeout into false, so callers can assert that a shop is absent.
        return runCatching { rule.waitUntil(5_000) { runCatching { lazy(VerticalScrollAxisRange).performScrollToNode(hasText(name)) }.isSuccess } }.isSuccess
    }

    /**
     * Home has a vertical feed and a horizontal row; the scroll axis that is defined picks one of
     * them.
     */
    private fun lazy(axis: SemanticsPropertyKey<*>) = rule.onNode(hasScrollToNodeAction() and SemanticsMatcher.keyIsDefined(axis))

    @Test
    fun adminResolvesReportAddsCategoryAndSuspendsShop() {
        val title = "Masque ${System.nanoTime()}"
        val (shop, product) = sellerShopProduct(title)
        val (other, _) = sellerShopProduct("Témoin $title")
        val buyer = register("Acheteur $title", UserRole.BUYER)
        io { submitReport("PRODUCT", product.id, title, ReportReason.SCAM, "Faux vendeur") }
        tap("Profil")
        waitFor(hasText(buyer.name))
        // A buyer's Profile must not offer the admin entry.
        assertTrue(rule.onAllNodesWithText("Panneau d'administration").fetchSemanticsNodes().isEmpty())
        assertTrue(homeShows(shop.name))

        val admin = signInAdmin()
        openAdminTab("Utilisateurs")
        waitFor(hasText("${admin.phone} • ADMIN"))
        waitFor(hasText("${buyer.phone} • BUYER"))
        tap("Signalements")
        val target = "Cible : $title (PRODUCT)"
        waitFor(hasText(target))
        // A single card must carry the target, the reason and the reporter together, which proves
        // they belong to one report.
        rule.onNode(card(target) and card("Motif : Arnaque") and card("Par : ${buyer.name}")).assertExists()
        rule.onNode(hasText("Résoudre") and hasParent(card(target))).performClick()
        waitFor(card(target) and hasAnyDescendant(hasText("Résolu")))
        snackbar("Signalement résolu.")
        // Once the report is resolved, its card no longer offers Résoudre or Rejeter.
        assertTrue(rule.onAllNodes(hasParent(card(target)) and (hasText("Résoudre") or hasText("Rejeter"))).fetchSemanticsNodes().isEmpty())

        tap("Catégories")
        tap("Ajouter une catégorie")
        rule.onNode(hasSetTextAction() and hasText("Nom de la catégorie")).performTextInput("Artisanat")
        // Subcategories are entered as one comma-separated string.
        rule.onNode(hasSetTextAction() and hasText("Sous-catégories", substring = true)).performTextInput("Masques, Sculptures")
        tap("Ajouter")
        snackbar("Catégorie créée.")

        tap("Boutiques")
        shopList.performScrollToNode(hasText(shop.name))
        rule.onNode(hasText("Suspendre") and hasParent(card(shop.name))).performClick()
        waitFor(card(shop.name) and card("Suspendue"))
        snackbar("Boutique suspendue.")
        rule.onNodeWithContentDescription("Retour").performClick()
        // other is checked first, so a Home feed that never loaded cannot make the absence check
        // for shop pass.
        assertTrue(homeShows(other.name) && !homeShows(shop.name))
        lazy(VerticalScrollAxisRange).performScrollToIndex(0)
        // The category created above must appear in Home's horizontal row.
        lazy(HorizontalScrollAxisRange).performScrollToNode(hasText("Artisanat"))

        openAdminTab("Boutiques")
        shopList.performScrollToNode(hasText(shop.name))
        rule.onNode(hasText("Réactiver") and hasParent(card(shop.name))).performClick()
        waitFor(card(shop.name) and card("Active"))
        rule.onNodeWithContentDescription("Retour").performClick()
        assertTrue(homeShows(shop.name))
    }

    @Test
    fun dismissDeleteAndReportsFromOtherDevices() {
        val title = "Statue ${System.nanoTime()}"
        val (_, product) = sellerShopProduct(title)
        // A report written to the backend by another device, and one made here
        val remote = Report("rep_$title".replace(" ", ""), "u_x", "Lecteur $title", "PRODUCT", product.id, "$title distant", ReportReason.FAKE_PRODUCT, "")
        // Written straight through remoteDataSource, bypassing this device's submitReport, so it
        // acts as a report from another device.
        io { remoteDataSource.submitReport(remote) }
        register("Acheteur $title", UserRole.BUYER)
        io { submitReport("PRODUCT", product.id, title, ReportReason.SCAM, "") }
        signInAdmin()
        openAdminTab("Signalements")
        waitFor(hasText("Cible : $title distant (PRODUCT)"))
        val target = "Cible : $title (PRODUCT)"
        rule.onNode(hasText("Rejeter") and hasParent(card(target))).performClick()
        waitFor(card(target) and hasAnyDescendant(hasText("Rejeté")))
        snackbar("Signalement rejeté.")
        // Rejecting the local report must leave the remote one pending.
        rule.onNode(card("Cible : $title distant") and hasAnyDescendant(hasText("En attente"))).assertExists()

        // A category can be deleted
        val id = "cat_$title".replace(" ", "")
        io { addCategory(com.example.data.model.Category(id, title, "Category", "[]", 99)) }
        tap("Catégories")
        list(hasText("Ajouter une catégorie")).performScrollToNode(hasText(title))
        rule.onNode(hasContentDescription("Supprimer") and hasParent(card(title))).performClick()
        // Polls the first emission of the category flow until the deleted id is gone.
        rule.waitUntil(10_000) { io { getAllCategoriesFlow().first() }.none { it.id == id } }

        // Only an admin or the owner changes a shop
        io { logout() }
        register("Intrus $title", UserRole.SELLER)
        val shop = io { getAllShopsFlow().first() }.first { it.name == "Boutique $title" }
        // A signed-in seller who does not own the shop must get exactly this error back.
        assertEquals(
            Result.Error("Vous n'êtes pas autorisé à modifier cette boutique."),
            io { updateShop(shop.copy(status = ShopStatus.SUSPENDED)) }
        )
    }
}
