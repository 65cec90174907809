/*
 * Covers sign-up, login by phone and by email, logout, session restore after an activity restart,
 * and password reset, all through Profile's auth form. Each test instance derives a unique phone
 * and email from nanoTime. existingBuyer creates a signed-out account through the repository, so
 * the login tests start from a known user. Assertions read visible labels, and the sign-up test
 * also checks the stored users document.
 */
package com.example

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.example.data.model.UserRole
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Register, log in / log out / session restored, forgot password: from Profile's "Se Connecter". */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1400dp") // width stays at 320dp: wider, a dialog holding a text field never idles (robolectric#8460)
class AuthTest {
    init { TestSupport.reset() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The last 9 digits of nanoTime become both the phone suffix and part of the email, so
     * repeated runs do not collide.
     */
    private val id = System.nanoTime().toString().takeLast(9)
    private val email = "auth$id@adelia.cd"
    private val phone = "+243$id"
    private val password = "secret123"

    private fun waitText(text: String) =
        rule.waitUntil(20_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) {
        waitText(text)
        // onNodeWithText requires exactly one match, so a label shown twice fails here.
        rule.onNodeWithText(text).performClick()
    }

    /**
     * type does not wait, so callers must first reach a screen where the field is shown.
     */
    private fun type(label: String, text: String) = rule.onNodeWithText(label).performTextInput(text)

    private fun openAuth() {
        click("Profil")
        click("Se Connecter / S'inscrire")
        waitText("Connexion")
    }

    /** An account that exists but is signed out (set-up, not the job under test). */
    private fun existingBuyer(name: String) {
        val repository = TestSupport.repository(rule.activity)
        // runBlocking waits for the registration to finish before logout clears the session.
        runBlocking(Dispatchers.IO) { repository.registerUser(name, phone, email, password, UserRole.BUYER) }
        repository.logout()
    }

    @Test
    fun registerSellerFromProfile() {
        openAuth()
        click("Pas encore de compte ? S'inscrire")
        type("Nom complet", "Vendeur Gombe")
        type("Téléphone", phone)
        type("Email", email)
        type("Mot de passe", password)
        click("Vendeur")
        click("S'inscrire")
        waitText("VENDEUR")
        rule.onNodeWithText("Vendeur Gombe").assertExists()
        // The account is in the Auth stand-in and its profile in `users/{uid}`.
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        val doc = FirebaseFirestore.getInstance().collection("users").document(uid).get().result
        // Phone and role are read back from the stored document; the role is stored as SELLER
        // while the screen shows VENDEUR.
        assertEquals(listOf(phone, "SELLER"), listOf(doc.getString("phone"), doc.getString("role")))
    }

    @Test
    fun logInByPhoneThenByEmailLogOutAndSessionRestoredAtNextStart() {
        existingBuyer("Client Kintambo")
        openAuth()
        type("Email ou Téléphone", phone)
        type("Mot de passe", password)
        click("Se connecter")
        waitText("ACHETEUR")
        click("Déconnexion")
        click("Se Connecter / S'inscrire")
        type("Email ou Téléphone", email)
        type("Mot de passe", password)
        click("Se connecter")
        waitText("ACHETEUR")
        rule.onNodeWithText("Client Kintambo").assertExists()

        // Next start: a new MainActivity, same device (preferences, Room file, Auth session).
        rule.activityRule.scenario.close()
        ActivityScenario.launch(MainActivity::class.java).use {
            click("Profil")
            waitText("Client Kintambo")
            rule.onNodeWithText("ACHETEUR").assertExists()
        }
    }

    @Test
    fun loginErrorsShowTheirMessageAndKeepTheForm() {
        existingBuyer("Client Erreur")
        openAuth()
        click("Se connecter")
        waitText("Veuillez saisir votre identifiant (Email ou Téléphone) et votre mot de passe.")
        type("Email ou Téléphone", email)
        type("Mot de passe", "mauvais1")
        click("Se connecter")
        waitText("Identifiant ou mot de passe incorrect.")
        // After a wrong password, the form stays on screen and keeps the email that was typed.
        rule.onNodeWithText("Connexion").assertExists()
        rule.onNodeWithText(email).assertExists()
    }

    @Test
    fun forgotPasswordWithKnownEmail() {
        existingBuyer("Client Oublie")
        openAuth()
        click("Mot de passe oublié ?")
        type("Email", email)
        click("Envoyer")
        waitText("Lien de réinitialisation envoyé si le compte existe.")
    }
}
