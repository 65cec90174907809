/*
 * Drives the Profile screen of MainActivity under Robolectric to check changing the password,
 * deleting the account, the theme chips with the data-saver switch, and the test-account switcher.
 * Each test first creates and signs in accounts straight through the repository with signedIn. It
 * then works the UI with click and waitText, which poll the semantics tree for up to 20 seconds
 * before acting. Outcomes are confirmed both on screen and against the repository or Firebase, for
 * example by logging in again with the old and new passwords. brightness renders the window to a
 * bitmap so that the theme test can measure how dark the screen really is.
 */
package com.example

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.data.model.User
import com.example.data.model.UserRole
import com.example.data.repository.AdeliaRepository
import com.example.data.repository.Result
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Change password, delete account, theme and data saver, test-account switcher: from Profile. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1400dp") // width stays at 320dp: wider, a dialog holding a text field never idles (robolectric#8460)
class ProfileTest {
    /**
     * Runs in the constructor, before the Compose rule launches the activity for a test, so every
     * test starts from whatever state TestSupport.reset leaves.
     */
    init { TestSupport.reset() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The last eight digits of the nanosecond clock keep phones and emails unique per test
     * instance. For example, 123456789012 gives 56789012, so account 1 gets the phone
     * +243156789012.
     */
    private val id = System.nanoTime().toString().takeLast(8)
    private val password = "secret123"
    /**
     * Lazy because rule.activity only exists once the rule has launched the activity inside a
     * test.
     */
    private val repository: AdeliaRepository by lazy { TestSupport.repository(rule.activity) }

    /**
     * Passes as soon as any node carries the text, even one that is off screen or duplicated, and
     * fails after 20 seconds.
     */
    private fun waitText(text: String) =
        rule.waitUntil(20_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Waiting first lets navigation and loading settle. onNodeWithText then demands exactly one
     * match, so a text shown twice makes the click fail.
     */
    private fun click(text: String) {
        waitText(text)
        rule.onNodeWithText(text).performClick()
    }

    /** Registers (and so signs in) an account: set-up, not the job under test. */
    private fun signedIn(name: String, n: Int, role: UserRole = UserRole.BUYER): User {
        // The lazy property is read here on the test thread, so the lookup through rule.activity
        // happens outside the IO dispatcher.
        val repo = repository
        val r = runBlocking(Dispatchers.IO) { repo.registerUser(name, "+243$n$id", "profil$n$id@adelia.cd", password, role) }
        // A refused registration fails here as a ClassCastException rather than as an assertion.
        return (r as Result.Success).data
    }

    /** Mean brightness (0..1) of the window as drawn. */
    private fun brightness(): Double {
        // Lets Compose finish recomposing, so the capture shows the newly chosen theme.
        rule.waitForIdle()
        val window = rule.activity.window
        val bitmap = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
        // PixelCopy delivers to the main looper and the empty callback ignores the result code.
        // Idling the looper on the next line completes the copy before the pixels are read.
        PixelCopy.request(window, bitmap, { }, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        // Red plus green plus blue over 765 (3 × 255) gives 0 for black and 1 for white. For
        // example, grey 128,128,128 gives 384/765 ≈ 0.50.
        return pixels.map { (Color.red(it) + Color.green(it) + Color.blue(it)) / 765.0 }.average()
    }

    @Test
    fun changePasswordThenOldFailsAndNewWorks() {
        val user = signedIn("Client Mdp", 1)
        click("Profil")
        click("Changer mon mot de passe")
        rule.onNodeWithText("Ancien Mot de passe courant").performTextInput(password)
        rule.onNodeWithText("Nouveau Mot de passe").performTextInput("nouveau456")
        // Neither password shows in clear
        assertTrue(rule.onAllNodesWithText(password).fetchSemanticsNodes().isEmpty())
        assertTrue(rule.onAllNodesWithText("nouveau456").fetchSemanticsNodes().isEmpty())
        click("Valider")
        waitText("Mot de passe modifié avec succès.")
        // Logging out first makes each loginUser a fresh sign-in: the old password must now fail
        // and the new one succeed.
        repository.logout()
        runBlocking(Dispatchers.IO) {
            assertTrue(repository.loginUser(user.email, password) is Result.Error)
            assertTrue(repository.loginUser(user.email, "nouveau456") is Result.Success)
        }
    }

    @Test
    fun deleteAccountRemovesItAndSignsOut() {
        val user = signedIn("Client Supprime", 2)
        click("Profil")
        click("Supprimer mon compte définitivement")
        click("Supprimer")
        // The sign-in entry on Profile shows the signed-out state. Firebase Auth and a fresh login
        // then both confirm that the account is gone.
        waitText("Se Connecter / S'inscrire")
        assertNull(FirebaseAuth.getInstance().currentUser)
        runBlocking(Dispatchers.IO) { assertTrue(repository.loginUser(user.email, password) is Result.Error) }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w411dp-h1400dp") // drawn text is measured for real: the three theme chips need the width
    fun themeChipsRethemeTheAppAndDataSaverHolds() {
        click("Profil")
        click("Sombre")
        waitText("Mode Sombre")
        val dark = brightness()
        click("Clair")
        waitText("Mode Clair")
        val light = brightness()
        // Dark must be more than 0.3 below light in mean brightness; a failure prints both values.
        assertTrue("dark $dark, light $light", dark < light - 0.3)

        // The first toggleable node on Profile is used as the data-saver switch. Leaving for
        // Accueil and coming back checks that the state survives navigation, and that the
        // repository flag agrees with it.
        rule.onAllNodes(isToggleable())[0].performClick()
        click("Accueil")
        click("Profil")
        waitText("Mode Économie de données")
        rule.onAllNodes(isToggleable())[0].assertIsOn()
        assertTrue(repository.isDataSaverEnabled.value)
    }

    @Test
    fun switcherListsKnownAccountsAndSwitches() {
        val admin = signedIn("Admin Gamma", 5)
        // The role is written straight to Firestore because registerUser refuses administrator
        // accounts, as RepositoryRulesTest checks.
        FirebaseFirestore.getInstance().collection("users").document(admin.id).update("role", "ADMIN").result
        // One sign-in as the admin makes that account known on this device, so the switcher has an
        // administrator entry it must withhold.
        runBlocking(Dispatchers.IO) { repository.logout(); repository.loginUser(admin.email, password); repository.logout() }
        signedIn("Client Alpha", 3)
        // The last registration stays signed in, which is why Profile shows Vendeur Beta before
        // the switcher opens.
        signedIn("Vendeur Beta", 4, UserRole.SELLER)
        click("Profil")
        waitText("Vendeur Beta")
        click("Changer de compte test")
        waitText("Passer instantanément sur un autre compte")
        waitText("Client Alpha")
        // An administrator account known on this device is offered to administrators only
        assertTrue(rule.onAllNodesWithText("Admin Gamma").fetchSemanticsNodes().isEmpty())
        click("Client Alpha")
        // The confirmation names the role by its enum name BUYER, while Profile labels the same
        // role ACHETEUR.
        waitText("Compte changé: Client Alpha (BUYER)")
        rule.onNodeWithText("ACHETEUR").assertExists()
    }
}
