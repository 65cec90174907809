/*
 * Holds ProductSupport, the repository set-up shared with ProductTest, and PublishTest, which
 * checks publishing a product. Accounts and shops are created straight through the repository on
 * IO threads, and then the UI is driven on a narrow screen. answerPicker supplies images to the
 * form by answering the system content picker with a freshly written PNG. The first test follows
 * the form from its validation message through photos, category and place to the product page and
 * the stored images. The second test calls publishProduct directly and checks each refusal message
 * in turn.
 */
package com.example

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.example.ProductSupport.io
import com.example.ProductSupport.openShop
import com.example.ProductSupport.sellerWithShop
import com.example.ProductSupport.signUp
import com.example.ProductSupport.waitForText
import com.example.data.model.Shop
import com.example.data.model.User
import com.example.data.model.UserRole
import com.example.data.repository.AdeliaRepository
import com.example.data.repository.Result
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// Set-up shared by PublishTest and ProductTest: accounts and shops made through the repository.
internal object ProductSupport {
    /**
     * Runs a suspending repository call to completion on the IO dispatcher and blocks the test
     * thread until it returns.
     */
    fun <T> io(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }

    /**
     * The same polling as in the other tests, limited to 10 seconds.
     */
    fun ComposeTestRule.waitForText(text: String) =
        waitUntil(10_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** A new account, signed in (password "secret1"). */
    fun AdeliaRepository.signUp(role: UserRole, tag: String): User {
        val n = System.nanoTime()
        // The phone is 09 followed by the clock's last eight digits, zero-padded. For example, n =
        // 1234567890123 gives 67890123 and the phone 0967890123, and an n ending in 00000042 gives
        // 0900000042.
        val res = io { registerUser("$tag $n", "09" + (n % 100_000_000).toString().padStart(8, '0'), "${tag.lowercase()}$n@adelia.cd", "secret1", role) }
        // The Result itself is the assertion message, so a refusal shows what came back.
        assertTrue(res.toString(), res is Result.Success)
        return (res as Result.Success).data
    }

    /** The signed-in seller's shop in Kinshasa (Gombe), phone 0812345678, the seller's email. */
    fun AdeliaRepository.openShop(seller: User): Shop {
        // Creates the shop for whoever is signed in. The seller argument only supplies the contact
        // email, and the clock makes the name unique.
        val res = io { createShop("Boutique ${System.nanoTime()}", "Téléphones neufs", "0812345678", seller.email, "", "", "Kinshasa", "Kinshasa", "Gombe") }
        assertTrue(res.toString(), res is Result.Success)
        return (res as Result.Success).data
    }

    /**
     * Leaves the new seller signed in with a shop, which is what the publish form requires.
     */
    fun AdeliaRepository.sellerWithShop(): Shop = openShop(signUp(UserRole.SELLER, "Vendeur"))
}

// A narrow screen: under Robolectric an AlertDialog narrower than the screen (w411dp, w600dp) never
// lets Compose settle; at w320dp it fills the width.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h900dp")
class PublishTest {
    init { TestSupport.reset() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each read looks the repository up again from the current activity.
     */
    private val repository get() = TestSupport.repository(rule.activity)

    /** Answers the system picker (GetContent) that the last tap opened with a small PNG. */
    private fun answerPicker() {
        val shadow = shadowOf(rule.activity)
        // Drains the queue of activities started for result until the GET_CONTENT request turns
        // up. The sequence ends when the queue returns null, and first then throws.
        val request = generateSequence { shadow.nextStartedActivityForResult }.first { it.intent.action == Intent.ACTION_GET_CONTENT }
        val file = File(rule.activity.cacheDir, "photo${System.nanoTime()}.png")
        // A blank 40×30 RGB image in the cache directory is enough to be picked as a photo.
        ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file)
        // Hands the file Uri back as the picker's successful result, to the same intent that asked
        // for it.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    private fun openPublishForm() {
        // onFirst because more than one node may read Publier. The form counts as open once its
        // submit button text is shown.
        rule.onAllNodesWithText("Publier").onFirst().performClick()
        rule.waitForText("Publier l'annonce maintenant")
    }

    // A seller with a shop publishes from Home and lands on the new product's page.
    @Test
    fun sellerPublishesProductFromHome() {
        rule.waitForText("Dernières annonces")
        val repo = repository
        val shop = repo.sellerWithShop()
        openPublishForm()

        val missing = "Veuillez renseigner le titre, prix et confirmer la localisation."
        // An empty submit must show the missing-fields message.
        rule.onNodeWithText("Publier l'annonce maintenant").performScrollTo().performClick()
        rule.waitForText(missing)
        // The message is transient. Waiting until it is gone proves that it clears itself and
        // keeps it off screen for the steps that follow.
        rule.waitUntil(10_000) { rule.onAllNodesWithText(missing).fetchSemanticsNodes().isEmpty() }

        rule.onNodeWithText("Photos (0/5)").performScrollTo()
        // Each pick must raise the counter by one: Photos (1/5) after the first pick, then Photos
        // (2/5).
        for (count in 1..2) {
            rule.onNodeWithText("Ajouter").performScrollTo().performClick()
            answerPicker()
            rule.waitForText("Photos ($count/5)")
        }
        rule.onNodeWithText("Titre du produit").performTextInput("Samsung A15")
        rule.onNodeWithText("Prix").performTextInput("350000")
        rule.onNodeWithText("Catégorie").performScrollTo().performClick()
        rule.onNodeWithText("Téléphones et accessoires").performScrollTo().performClick()
        rule.onNodeWithText("Sous-catégorie").performScrollTo().performClick()
        rule.onNodeWithText("Smartphones Android").performScrollTo().performClick()
        // The place starts as the shop's; the seller picks Limete instead.
        rule.onNodeWithText("Kinshasa (Kinshasa)").performScrollTo().performClick()
        // The place search field is the only text field inside a dialog.
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("Limete")
        // Matches the clickable Limete result but not the search field, which now holds Limete as
        // typed text.
        val limete = hasText("Limete") and hasClickAction() and !hasSetTextAction()
        rule.waitUntil(10_000) { rule.onAllNodes(limete).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(limete).onFirst().performClick()
        rule.waitForText("Commune / Secteur : Limete")

        rule.onNodeWithText("Publier l'annonce maintenant").performScrollTo().performClick()
        rule.waitForText("Détails du produit")
        rule.waitForText("Samsung A15")
        // The product page must show the price in FC, the category path, the place with the
        // commune first, and the shop name.
        listOf("350000 FC", "Téléphones et accessoires › Smartphones Android", "Limete, Kinshasa, Kinshasa", shop.name)
            .forEach { rule.onNodeWithText(it).assertExists() }
        // single fails unless the seller owns exactly one product, the one just published.
        val product = io { repo.getMyProductsFlow().first() }.single()
        val pictures = JSONArray(product.imagesJson)
        assertEquals(2, pictures.length())
        // The pictures are expected as JPEG data URIs even though PNG files were picked.
        assertTrue((0 until 2).all { pictures.getString(it).startsWith("data:image/jpeg;base64,") })

        // Back from the new product skips the finished form.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForText("Dernières annonces")
        assertTrue(rule.onAllNodesWithText("Publier l'annonce maintenant").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun publishingIsRefusedWithItsMessage() {
        rule.waitForText("Dernières annonces")
        val repo = repository
        // Every call sends the same product and changes only the price where asked, so each
        // refusal comes from the account or network state at that moment.
        fun publish(price: Long = 90000) =
            io { repo.publishProduct("Itel A70", "", price, "Téléphones et accessoires", "", "Kinshasa", "Kinshasa", "", "", "[]") }

        // Each later step removes the cause of the previous refusal, so the next message can
        // appear: signed out, buyer, no shop, invalid price, offline.
        assertEquals(Result.Error("Veuillez vous connecter."), publish())
        repo.signUp(UserRole.BUYER, "Acheteur")
        assertEquals(Result.Error("Seul un compte vendeur peut publier un produit."), publish())
        repo.logout()

        // A seller without a shop gets the "Boutique requise" panel instead of the form.
        val seller = repo.signUp(UserRole.SELLER, "Vendeur")
        rule.onAllNodesWithText("Publier").onFirst().performClick()
        rule.waitForText("Boutique requise")
        assertEquals(Result.Error("Vous devez d'abord créer votre boutique avant de publier un produit."), publish())

        repo.openShop(seller)
        // The form replaces the panel once the shop exists, with no new navigation.
        rule.waitForText("Publier l'annonce maintenant")
        assertEquals(Result.Error("Titre, prix en FC valide et catégorie sont obligatoires."), publish(price = 0))
        // Makes the network monitor report offline, so an otherwise valid request is refused for
        // connectivity.
        repo.networkMonitor.setSimulatedOffline(true)
        assertEquals(Result.Error("Connexion Internet requise pour publier un produit sur le serveur distant."), publish())
        // None of the refused attempts left a product behind.
        assertTrue(io { repo.getMyProductsFlow().first() }.isEmpty())
    }
}
