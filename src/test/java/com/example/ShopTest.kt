/*
 * Drives MainActivity under Robolectric through several shop flows. A seller creates a shop with a
 * logo, and a buyer follows, unfollows and reviews a shop. It also covers the refusals met by a
 * buyer who asks for a shop, a signed-out visitor and another seller. Accounts, shops and logins
 * are set up through io on the activity's own repository. The steps under test go through the
 * Compose UI, and each is followed by a wait for the text it should produce. Names, emails and
 * phones all carry n, since the in-memory accounts of earlier tests in the same JVM are kept.
 */
package com.example

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.example.data.model.UserRole
import com.example.data.repository.AdeliaRepository
import com.example.data.repository.Result
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Create a shop, and the shop page (follow, reviews), with the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
// Default width (320dp): wider qualifiers make a dialog holding a text field never idle under Robolectric.
@Config(qualifiers = "h1400dp")
class ShopTest {
    /**
     * Runs when JUnit builds the instance, before the rule launches MainActivity, so each activity
     * starts online, with the database singleton cleared and nobody signed in.
     */
    init { TestSupport.reset() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val n = System.nanoTime()
    private val pw = "secret1"

    /**
     * Reads the repository from rule.activity, so the activity must already be launched, then
     * blocks the test thread until block ends on Dispatchers.IO, rethrowing its exceptions.
     */
    private fun <T> io(block: suspend AdeliaRepository.() -> T): T {
        val repository = TestSupport.repository(rule.activity)
        return runBlocking(Dispatchers.IO) { repository.block() }
    }

    private fun waitText(text: String, timeout: Long = 30_000) =
        rule.waitUntil(timeout) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * digit keeps one test's phones apart: with n = 123456789012, n % 100_000_000 is 56789012, so
     * a buyer (9) gets +243956789012 and another seller (7) gets +243756789012, while the shop
     * owner from sellerWithShop has +243856789012.
     */
    private fun register(tag: String, digit: Int, role: UserRole) = io {
        registerUser("$tag $n", "+243$digit${n % 100_000_000}", "$tag$n@test.cd", pw, role)
    }

    private fun sellerWithShop(shopName: String) = io {
        registerUser("Vendeur $n", "+2438${n % 100_000_000}", "vendeur$n@test.cd", pw, UserRole.SELLER)
        createShop(shopName, "Tout pour la maison", "+2438${n % 100_000_000}", "", "", "", "Kinshasa", "Kinshasa", "Gombe")
        publishProduct("Chaise $n", "En bois", 20000, "Maison et décoration", "", "", "", "", "", "[]")
    }

    private fun openShopFromHome(shopName: String) {
        rule.waitUntil(20_000) { rule.onAllNodesWithText("Dernières annonces").fetchSemanticsNodes().isNotEmpty() }
        // Only a vertical scroller carries VerticalScrollAxisRange, and onNode fails if more than
        // one node matches. performScrollToNode scrolls until a node with the shop name exists,
        // which a lazy list may not have composed yet, and then the clickable one among the nodes
        // with that name is clicked.
        rule.onNode(hasScrollToNodeAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
            .performScrollToNode(hasText(shopName))
        rule.onNode(hasText(shopName) and hasClickAction()).performClick()
        waitText("Laisser un avis")
    }

    private fun pickGombe() {
        rule.onNodeWithText("Sélectionner la localisation en RDC").performClick()
        rule.onNodeWithText("Rechercher Commune, Localité ou Province...").performTextInput("Gombe")
        // The search field also matches hasText(Gombe) through its typed text, so the result is
        // picked as the node that also shows Kinshasa, Kinshasa; the wait checks that the form
        // shows the chosen commune.
        rule.onNode(hasText("Gombe") and hasText("Kinshasa, Kinshasa")).performClick()
        waitText("Commune / Secteur : Gombe")
    }

    /** Answers the system picker (GetContent) with a small picture written to the cache dir. */
    private fun answerPicker() {
        val activity = rule.activity
        val file = File(activity.cacheDir, "logo$n.png")
        ImageIO.write(BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "png", file)
        // Robolectric opens no picker but records the launch; the recorded request is checked to
        // be GET_CONTENT and answered with RESULT_OK and the cache file's Uri on the UI thread,
        // and nextStartedActivityForResult is null, failing here, if the preceding click started
        // nothing.
        rule.runOnUiThread {
            val started = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
    }

    @Test
    fun newSellerCreatesShopWithLogoAndLandsOnItsPage() {
        register("vendeur", 8, UserRole.SELLER)
        rule.onAllNodesWithText("Publier").onFirst().performClick()
        waitText("Boutique requise")
        rule.onNodeWithText("Créer ma boutique").performClick()
        waitText("Nouvelle boutique")

        rule.onNodeWithText("Nom de la boutique (*)").performTextInput("Boutique Gombe")
        rule.onAllNodesWithText("Choisir une image").onFirst().performClick() // the logo
        answerPicker()
        // At least two Choisir une image buttons show before the pick; waiting until only one is
        // left shows the logo slot now holds the picture.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Choisir une image").fetchSemanticsNodes().size == 1 }
        pickGombe()
        rule.onNodeWithText("Créer ma boutique").performScrollTo().performClick()

        waitText("Gombe, Kinshasa, Kinshasa")
        waitText("0 abonnés")
        assertTrue(rule.onAllNodesWithText("Boutique Gombe").fetchSemanticsNodes().isNotEmpty())
        val shop = io { getMyShopFlow().first() }!!
        assertEquals("Boutique Gombe", shop.name)
        // The CloudinaryUploader here writes this prefix even for the PNG picked above, so the
        // prefix shows the logo went through the upload and its URL was saved.
        assertTrue(shop.logoBase64!!.startsWith("data:image/jpeg;base64,"))

        val second = io { createShop("Boutique Gombe 2", "", "+243811111111", "", "", "", "Kinshasa", "Kinshasa") }
        // The cast throws ClassCastException, failing the test, if the second createShop returned
        // anything but Result.Error.
        assertEquals("Vous possédez déjà une boutique enregistrée sur le serveur.", (second as Result.Error).message)
    }

    @Test
    fun buyerFollowsUnfollowsAndReviewsShopButSellerCannotReviewOwn() {
        val shopName = "Boutique Avis $n"
        sellerWithShop(shopName)
        io { logout() }
        register("acheteur", 9, UserRole.BUYER)
        openShopFromHome(shopName)
        waitText("Produits (1)"); waitText("Chaise $n")

        rule.onNodeWithText("Suivre").performClick()
        waitText("Ne plus suivre"); waitText("1 abonnés")
        rule.onNodeWithText("Ne plus suivre").performClick()
        waitText("Suivre"); waitText("0 abonnés")

        rule.onNodeWithText("Laisser un avis").performClick()
        rule.onNodeWithContentDescription("4 étoiles").performClick()
        rule.onNodeWithText("Commentaire").performTextInput("Très bon vendeur")
        rule.onNodeWithText("Envoyer").performClick()
        // One 4-star review gives an average of 4.0 and a count of 1 in both the rating line and
        // the reviews header.
        waitText("(1 avis)"); waitText("4.0"); waitText("Avis (1)")
        assertTrue(rule.onAllNodesWithText("Évaluer la boutique").fetchSemanticsNodes().isEmpty())
        assertTrue(rule.onAllNodesWithText("Très bon vendeur").fetchSemanticsNodes().isNotEmpty())

        io { logout(); loginUser("vendeur$n@test.cd", pw) }
        // The open page reflects the switch to the owner once Discuter is gone; clicking before
        // that could still be judged for the buyer.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Discuter").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("Laisser un avis").performClick()
        waitText("Action refusée : Vous ne pouvez pas évaluer votre propre boutique.")
    }

    @Test
    fun nonSellerIsRefusedAShopAndEmptyFieldsAreFlagged() {
        register("acheteur", 9, UserRole.BUYER)
        rule.onNodeWithText("Profil").performClick()
        rule.onNodeWithText("Créer une boutique (Vendeur)").performClick()
        waitText("Nouvelle boutique")
        rule.onNodeWithText("Créer ma boutique").performScrollTo().performClick()
        waitText("Veuillez remplir tous les champs obligatoires (*).")

        rule.onNodeWithText("Nom de la boutique (*)").performTextInput("Boutique Acheteur $n")
        pickGombe()
        rule.onNodeWithText("Créer ma boutique").performScrollTo().performClick()
        // With the fields filled, the role check now refuses the buyer, and the form must stay
        // open.
        waitText("Seul un compte vendeur peut créer une boutique.")
        assertTrue(rule.onAllNodesWithText("Nouvelle boutique").fetchSemanticsNodes().isNotEmpty())
    }

    @Test
    fun shopPageRefusesSignedOutVisitorsAndSellers() {
        val shopName = "Boutique Regles $n"
        sellerWithShop(shopName)
        io { logout() }
        openShopFromHome(shopName)

        rule.onNodeWithText("Laisser un avis").performClick()
        waitText("Connectez-vous en tant qu'acheteur pour évaluer.")
        rule.onNodeWithText("Discuter").performClick()
        waitText("Connectez-vous pour discuter.")

        // register makes a second seller whose phone digit 7 differs from the owner's 8;
        // waitForIdle lets the open page settle on the new account before the clicks.
        register("autre", 7, UserRole.SELLER)
        rule.waitForIdle()
        rule.onNodeWithText("Laisser un avis").performClick()
        waitText("Action refusée : Seuls les acheteurs peuvent évaluer une boutique.")
        rule.onNodeWithText("Suivre").performClick()
        waitText("Action refusée : Seuls les acheteurs peuvent suivre des boutiques. Les vendeurs ne peuvent pas suivre de boutiques.")
        waitText("0 abonnés")
    }
}
