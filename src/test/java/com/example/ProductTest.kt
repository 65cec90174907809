/*
 * Tests the product page from the buyer's side through the UI under Robolectric, with set-up done
 * on the repository via the ProductSupport helpers. sellerProductThenBuyer gives each test a
 * seller's shop and one product, then optionally a new signed-in buyer. openFromHome scrolls Home
 * to the product and opens it. The tests cover view counts, the call and chat intents caught by
 * the shadow application, and stored reports. They also cover the guards for a signed-out user and
 * for the seller on their own product, offline behaviour, and the pure phone normaliser.
 */
package com.example

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.example.ProductSupport.io
import com.example.ProductSupport.sellerWithShop
import com.example.ProductSupport.signUp
import com.example.ProductSupport.waitForText
import com.example.data.local.AdeliaDatabase
import com.example.data.model.Product
import com.example.data.model.ReportReason
import com.example.data.model.Shop
import com.example.data.model.UserRole
import com.example.data.repository.Result
import com.example.ui.screens.normalizeContactPhone
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// A narrow screen, as in PublishTest (dialogs).
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h900dp")
class ProductTest {
    init { TestSupport.reset() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so it always follows the activity the rule currently holds, including after a
     * recreate.
     */
    private val repository get() = TestSupport.repository(rule.activity)

    /** A seller's shop and product (set up through the repository), then a new buyer signed in. */
    private fun sellerProductThenBuyer(buyer: Boolean = true): Pair<Shop, Product> {
        // Waits for Home to load before any set-up.
        rule.waitForText("Dernières annonces")
        val repo = repository
        val shop = repo.sellerWithShop()
        val res = io { repo.publishProduct("Tecno Spark ${System.nanoTime()}", "Neuf, 128 Go", 150000, "Téléphones et accessoires", "Smartphones Android", "Kinshasa", "Kinshasa", "Gombe", "", "[]") }
        // The result's string is the failure message, so a refused publish shows its error.
        assertTrue(res.toString(), res is Result.Success)
        // Signing the seller out means that with buyer = false the page is seen signed out.
        repo.logout()
        if (buyer) repo.signUp(UserRole.BUYER, "Acheteur")
        return shop to (res as Result.Success).data
    }

    private fun openFromHome(title: String) {
        val list = SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)
        // Retries scrolling Home's list until the title is found, for up to ten seconds.
        rule.waitUntil(10_000) { runCatching { rule.onNode(list).performScrollToNode(hasText(title)) }.isSuccess }
        rule.onNodeWithText(title).performClick()
        rule.waitForText("Contacter le vendeur")
    }

    /**
     * Sends a system back press on the UI thread, instead of tapping a toolbar button.
     */
    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    private fun report(reason: String, details: String = "") {
        rule.onNodeWithText(reason).performClick()
        // Details are typed only when given; the report is sent either way.
        if (details.isNotEmpty()) rule.onNodeWithText("Détails").performTextInput(details)
        rule.onNodeWithText("Envoyer").performClick()
    }

    // A buyer on another device opens the product from Home, its views go up, then calls,
    // WhatsApps and chats with the seller.
    @Test
    fun buyerOpensProductAndContactsSeller() {
        val (shop, product) = sellerProductThenBuyer()
        // This device's cache is emptied: after a restart Home shows the product from the backend.
        val database = AdeliaDatabase.getDatabase(rule.activity.applicationContext)
        // Runs clearAllTables off the main thread. The recreated activity then has no cached rows
        // and must load Home from the backend.
        io { database.clearAllTables() }
        rule.activityRule.scenario.recreate()

        openFromHome(product.title)
        // The first open shows 0 views and the second shows 1, so one open adds one view.
        rule.waitForText("0 vues")
        back()
        openFromHome(product.title)
        rule.waitForText("1 vues")
        listOf("150000 FC", "Neuf, 128 Go", shop.name).forEach { rule.onNodeWithText(it).assertExists() }

        rule.onNodeWithText("Contacter le vendeur").performScrollTo().performClick()
        rule.waitForText("+243812345678")
        val app = shadowOf(rule.activity.application)
        // Clears earlier recorded starts, so nextStartedActivity returns what the next tap
        // launches.
        app.clearNextStartedActivities()
        rule.onNodeWithText("Appeler le vendeur").performClick()
        val call = app.nextStartedActivity
        // The dial intent must carry a tel URI with the normalised number.
        assertEquals(Intent.ACTION_DIAL, call.action)
        assertEquals("tel", call.data!!.scheme)
        assertEquals("+243812345678", call.data!!.schemeSpecificPart)
        rule.onNodeWithText("Ouvrir une conversation WhatsApp").performClick()
        val whatsApp = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, whatsApp.action)
        // The messaging link's part before the query must match exactly, and its text parameter
        // must name the product.
        assertEquals("https://wa.me/243812345678", whatsApp.data.toString().substringBefore("?"))
        assertTrue(whatsApp.data!!.getQueryParameter("text")!!.contains(product.title))

        rule.onNodeWithText("Envoyer un message au vendeur").performClick()
        // The message button must lead to the chat, showing the seller's name.
        rule.waitForText(shop.sellerName)
    }

    // A buyer reports the product, then its shop; both reports are stored for the admin.
    @Test
    fun buyerReportsProductAndShop() {
        val (shop, product) = sellerProductThenBuyer()
        val repo = repository
        openFromHome(product.title)
        rule.onNodeWithText("Signaler").performClick()
        report("Arnaque", "Demande un paiement d'avance")
        rule.waitForText("Signalement envoyé. Merci !")

        rule.onNodeWithText("Voir la boutique").performScrollTo().performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("Signaler").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Signaler").performClick()
        report("Faux produit")
        rule.waitForText("Signalement envoyé. Merci !")

        // Reads the stored reports from the first value of the repository flow.
        val reports = io { repo.getAllReportsFlow().first() }
        val onProduct = reports.single { it.targetId == product.id }
        // The product report keeps its type, reason and typed details. The shop report below takes
        // the shop's name as its target title.
        assertEquals(listOf("PRODUCT", ReportReason.SCAM, "Demande un paiement d'avance"), listOf(onProduct.targetType, onProduct.reason, onProduct.details))
        val onShop = reports.single { it.targetId == shop.id }
        assertEquals(listOf("SHOP", ReportReason.FAKE_PRODUCT, shop.name), listOf(onShop.targetType, onShop.reason, onShop.targetTitle))
    }

    @Test
    fun chatAndReportNeedASignedInUserWhoIsNotTheSeller() {
        val (shop, product) = sellerProductThenBuyer(buyer = false)
        val repo = repository
        openFromHome(product.title)
        rule.onNodeWithText("Discuter avec le vendeur").performScrollTo().performClick()
        // Signed out, the chat is refused with a prompt to sign in.
        rule.waitForText("Connectez-vous pour discuter.")
        rule.onNodeWithText("Signaler").performClick()
        report("Arnaque")
        rule.waitForText("Veuillez vous connecter.")
        // The refused report must leave nothing stored for the product.
        assertTrue(io { repo.getAllReportsFlow().first() }.none { it.targetId == product.id })
        rule.onNodeWithText("Contacter le vendeur").performScrollTo().performClick()
        // The contact sheet keeps its message button disabled for a signed-out user.
        rule.onNodeWithText("Envoyer un message au vendeur").assertIsNotEnabled()
        rule.onNodeWithText("Fermer").performClick()

        // The seller on their own product: no chat.
        io { repo.loginUser(shop.sellerEmail, "secret1") }
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Discuter avec le vendeur").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("Contacter le vendeur").performScrollTo().performClick()
        rule.waitForText("C'est votre propre annonce.")
        rule.onNodeWithText("Envoyer un message au vendeur").assertIsNotEnabled()
    }

    @Test
    fun offlineViewsCountLocallyAndReportsAreRefused() {
        val (_, product) = sellerProductThenBuyer()
        val repo = repository
        repo.networkMonitor.setSimulatedOffline(true)
        // Offline, each getProductById still adds one view locally: a first read of 4 gives 5 on
        // the next.
        val first = io { repo.getProductById(product.id) }!!.viewsCount
        assertEquals(first + 1, io { repo.getProductById(product.id) }!!.viewsCount)
        // A report sent offline is refused with a network error, and nothing is stored.
        val res = io { repo.submitReport("PRODUCT", product.id, product.title, ReportReason.SCAM, "") }
        assertEquals(Result.Error("Connexion Internet requise pour envoyer un signalement."), res)
        assertTrue(io { repo.getAllReportsFlow().first() }.none { it.targetId == product.id })
    }

    @Test
    fun contactNumbersAreNormalisedForCallAndWhatsApp() {
        // Local, spaced, 00-prefixed with "(0)", plus-less and prefix-less forms must all become
        // the same +243 number.
        listOf("0812345678", "+243 81 234 5678", "00243 (0) 81-234.5678", "243812345678", "812345678")
            .forEach { assertEquals(it, "+243812345678", normalizeContactPhone(it)) }
        // A number with another country code keeps that code, with the spaces dropped.
        assertEquals("+33612345678", normalizeContactPhone("+33 6 12 34 56 78"))
        // Null, blank, too short, letters inside or a doubled plus must all give null.
        listOf(null, " ", "08123", "+2431234", "0812abc678", "++243812345678").forEach { assertNull(it, normalizeContactPhone(it)) }
    }
}
