/*
 * Drives the buyer–seller chat through the Compose UI under Robolectric, with set-up and checks
 * done directly on the repository and on the Firestore "messages" collection. Each test creates
 * its own seller, shop and product with sellerProduct, registers a fresh buyer with register, and
 * then taps through the product page, the chat and Profile → Messages. Titles and account details
 * carry System.nanoTime(), so rows from other tests never match. io runs repository calls blocking
 * on Dispatchers.IO. waitText and tap poll the semantics tree for up to ten seconds because
 * screens fill asynchronously.
 */
package com.example

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.example.data.model.Message
import com.example.data.model.Product
import com.example.data.model.User
import com.example.data.model.UserRole
import com.example.data.repository.AdeliaRepository
import com.example.data.repository.Result
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Messages list and chat, from a product page and Profile → Messages. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class ChatTest {
    /**
     * Runs when each test instance is built. Because it is declared first, it runs before the rule
     * property below is initialised.
     */
    init { TestSupport.reset() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, not a stored field: every use asks TestSupport again for the repository of the
     * activity the rule currently holds.
     */
    private val repo: AdeliaRepository get() = TestSupport.repository(rule.activity)

    /**
     * Blocks the test thread until the block has run on Dispatchers.IO with the repository as
     * receiver, then returns its value; exceptions thrown inside reach the test.
     */
    private fun <T> io(block: suspend AdeliaRepository.() -> T): T = repo.let { r -> runBlocking(Dispatchers.IO) { r.block() } }

    /**
     * With substring true, a node only has to contain the text, as with status suffixes like "·
     * Envoyé". After 10 000 ms without a match, waitUntil throws and the test fails.
     */
    private fun waitText(text: String, substring: Boolean = false) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(text: String) {
        waitText(text)
        // When several nodes share the text, the first one is tapped. The scroll is attempted but
        // a failure is ignored, since a node outside any scrollable container cannot be scrolled
        // to.
        rule.onAllNodesWithText(text)[0].apply { runCatching { performScrollTo() } }.performClick()
    }

    private fun register(name: String, role: UserRole): User {
        // The timestamp keeps phone and e-mail unique between calls, so n = 123 gives the phone
        // "+243123". If registration fails, the cast throws and the test stops at set-up.
        val n = System.nanoTime()
        return (io { registerUser(name, "+243$n", "u$n@chat.cd", "secret1", role) } as Result.Success).data
    }

    /** A seller with a shop and one product; signed out afterwards. */
    private fun sellerProduct(title: String): Pair<User, Product> {
        val seller = register("Vendeur $title", UserRole.SELLER)
        // Runs while the seller is still signed in from register. createShop's result is not
        // checked, but publishProduct's must be a Success.
        val product = io {
            createShop("Boutique $title", "", seller.phone, seller.email, "", "", "Kinshasa", "Gombe")
            (publishProduct(title, "", 25000, "Électronique", "", "", "", "", "", "[]") as Result.Success).data
        }
        // Signing out here means the buyer registered next starts without the seller's session.
        io { logout() }
        return seller to product
    }

    /**
     * Orders the two ids so both sides get the same string: for a = "u2", b = "u1" it returns
     * "u1_u2". The remote queries below only find messages if this matches the id the app writes.
     */
    private fun conversationId(a: String, b: String) = if (a < b) "${a}_$b" else "${b}_$a"

    /**
     * Filters by both conversation id and sender id and returns the matching document snapshots.
     */
    private fun remoteMessages(conversationId: String, senderId: String) =
        FirebaseFirestore.getInstance().collection("messages").whereEqualTo("conversationId", conversationId)
            .whereEqualTo("senderId", senderId).get().result.documents

    @Test
    fun buyerAsksSellerSeesItRepliesLiveAndMessagesAreRead() {
        val title = "Radio ${System.nanoTime()}"
        val (seller, product) = sellerProduct(title)
        val buyer = register("Acheteur $title", UserRole.BUYER)
        // Opens the seller's product from Home by its unique title.
        tap(title)
        tap("Discuter avec le vendeur")
        waitText("Produit : $title")

        // An empty message can't be sent
        val send = rule.onNodeWithContentDescription("Envoyer")
        send.assertIsNotEnabled()
        // Whitespace alone must count as empty, so the button stays disabled.
        rule.onNode(hasSetTextAction()).performTextInput("   ")
        send.assertIsNotEnabled()
        // Uses replacement rather than input, so the three spaces already typed don't become part
        // of the message.
        rule.onNode(hasSetTextAction()).performTextReplacement("Bonjour, toujours disponible ?")
        send.performClick()
        // The "· Envoyé" suffix under the bubble shows that the message reached its sent state.
        waitText("· Envoyé", substring = true)

        // The seller's reply reaches the open chat
        val conv = conversationId(buyer.id, seller.id)
        // The reply is written straight to the backend with an explicit id, as if from the
        // seller's device. The buyer's open chat must show it without any action.
        io { remoteDataSource.sendMessage(Message("msg_oui_$title", conv, seller.id, seller.name, buyer.id, buyer.name, product.id, title, "Oui")) }
        waitText("Oui")

        // The seller: Profile → Messages → the conversation, with the product, then the chat
        rule.onNodeWithContentDescription("Retour").performClick()
        // Together with the back press above, this leaves the chat and then the product page.
        rule.onNodeWithContentDescription("Retour").performClick()
        // The session switch happens only in the repository; the UI must follow it.
        io { logout(); loginUser(seller.email, "secret1") }
        tap("Profil")
        tap("Messages")
        waitText(buyer.name)
        // The conversation row also names the product it is about.
        rule.onNodeWithText(title).assertExists()
        tap(buyer.name)
        waitText("Bonjour, toujours disponible ?")
        waitText("· Lu", substring = true) // "Oui", read by the buyer's open chat
        // Then the backend: the buyer's one message must be marked isRead once the seller has
        // opened the chat. single() also fails if the buyer has written more than one message.
        rule.waitUntil(10_000) { remoteMessages(conv, buyer.id).single().getBoolean("isRead") == true }
    }

    @Test
    fun sendFailsOfflineWithItsErrorAndRetrySendsItOnce() {
        val title = "Lampe ${System.nanoTime()}"
        val (seller, _) = sellerProduct(title)
        val buyer = register("Acheteur $title", UserRole.BUYER)
        tap(title)
        tap("Discuter avec le vendeur")
        waitText("Produit : $title")

        // With the monitor's simulated offline flag on, the send must fail and show the
        // repository's error text under the message.
        repo.networkMonitor.setSimulatedOffline(true)
        rule.onNode(hasSetTextAction()).performTextInput("Prix final ?")
        rule.onNodeWithContentDescription("Envoyer").performClick()
        waitText("Échec : Connexion Internet requise pour envoyer un message.")

        repo.networkMonitor.setSimulatedOffline(false)
        // Waits for the monitor to report online again, so the retry is not refused offline as
        // well.
        rule.waitUntil(10_000) { repo.networkMonitor.isOnline.value }
        tap("Réessayer")
        waitText("· Envoyé", substring = true)
        // After a retry the button is gone and the text appears once, not as a failed copy plus a
        // sent one. Exactly one document must exist remotely.
        assertTrue(rule.onAllNodesWithText("Réessayer").fetchSemanticsNodes().isEmpty())
        assertEquals(1, rule.onAllNodesWithText("Prix final ?").fetchSemanticsNodes().size)
        assertEquals(1, remoteMessages(conversationId(buyer.id, seller.id), buyer.id).size)
    }

    @Test
    fun messagesListHasOneRowPerConversationNewestFirst() {
        val n = System.nanoTime()
        val (sellerA, productA) = sellerProduct("Vélo $n")
        val (sellerB, productB) = sellerProduct("Table $n")
        register("Acheteur $n", UserRole.BUYER)
        tap("Profil")
        tap("Messages")
        // A freshly registered buyer starts with no conversations.
        waitText("Aucune conversation")

        // These messages are sent as the buyer, whom register left signed in.
        io {
            sendMessage(sellerA.id, sellerA.name, productA.id, productA.title, "Premier")
            sendMessage(sellerA.id, sellerA.name, productA.id, productA.title, "Encore là ?")
            // The short sleep makes the message to seller B strictly later than the two to seller
            // A.
            Thread.sleep(5)
            sendMessage(sellerB.id, sellerB.name, productB.id, productB.title, "La table ?")
        }
        waitText(sellerA.name)
        waitText(sellerB.name)
        // Each row shows only its conversation's latest message, so "Premier" must not appear.
        assertTrue(rule.onAllNodesWithText("Premier").fetchSemanticsNodes().isEmpty())
        val top = { name: String -> rule.onNodeWithText(name).fetchSemanticsNode().boundsInRoot.top }
        // A smaller top means higher on screen: B's conversation, the newest, comes first.
        assertTrue(top(sellerB.name) < top(sellerA.name))
        rule.onNodeWithText("Encore là ?").assertExists()

        // Opening a row leads to the chat, with its product header and the full history.
        tap(sellerA.name)
        waitText("Produit : Vélo $n")
        waitText("Premier")
    }

    @Test
    fun sendMessageRules() {
        val (seller, product) = sellerProduct("Chaise ${System.nanoTime()}")
        val buyer = register("Acheteur ${product.title}", UserRole.BUYER)
        val other = register("Autre acheteur ${product.title}", UserRole.BUYER)
        // Blank content, and a conversation between two buyers, are refused and nothing is written
        assertEquals(Result.Error("Le message ne peut pas être vide."), io { sendMessage(buyer.id, buyer.name, null, null, "  ") })
        // The signed-in user here is other, the last account registered, so this message to buyer
        // would join two buyers.
        assertEquals(
            Result.Error("Une conversation Adelia doit relier un acheteur et un vendeur."),
            io { sendMessage(buyer.id, buyer.name, null, null, "Salut") }
        )
        // Checks the backend for any message from other in that conversation; none may exist.
        assertTrue(remoteMessages(conversationId(buyer.id, other.id), other.id).isEmpty())
        // Whoever writes first, both sides share one conversation id
        io { logout(); loginUser(seller.email, "secret1") }
        // The seller writes first, to the buyer. Then the buyer writes to the seller, and both
        // messages must carry the same conversation id.
        val fromSeller = (io { sendMessage(buyer.id, buyer.name, product.id, product.title, "Bonjour") } as Result.Success).data
        io { logout(); loginUser(buyer.email, "secret1") }
        val fromBuyer = (io { sendMessage(seller.id, seller.name, product.id, product.title, "Merci") } as Result.Success).data
        assertEquals(fromSeller.conversationId, fromBuyer.conversationId)
    }
}
