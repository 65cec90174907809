/*
 * Checks the repository rules behind sign-up, sign-in and session restore. A suspended account is
 * signed out when the app restarts, an empty remote category list makes the repository seed the
 * default categories, and registerUser and loginUser refuse bad input with their own messages.
 * Accounts come from register, which makes the phone and email unique per test instance. message
 * reads the text of a Result.Error, so each refusal is compared word for word.
 */
package com.example

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.example.data.local.AdeliaDatabase
import com.example.data.model.Category
import com.example.data.model.DefaultCategories
import com.example.data.model.User
import com.example.data.model.UserRole
import com.example.data.network.AdeliaRemoteDataSource
import com.example.data.network.FirebaseAdeliaRemoteDataSource
import com.example.data.network.NetworkMonitor
import com.example.data.repository.AdeliaRepository
import com.example.data.repository.Result
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The repository rules the sign-up, sign-in and session jobs rest on (issue 3). */
@RunWith(RobolectricTestRunner::class)
class RepositoryRulesTest {
    init { TestSupport.reset() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val id = System.nanoTime().toString().takeLast(8)
    private val password = "secret123"
    private val repository: AdeliaRepository by lazy { TestSupport.repository(rule.activity) }

    private fun phone(n: Int) = "+243$n$id"
    private fun email(n: Int) = "regle$n$id@adelia.cd"

    private fun register(n: Int, role: UserRole = UserRole.BUYER): User {
        val repo = repository
        return runBlocking(Dispatchers.IO) { (repo.registerUser("Utilisateur $n", phone(n), email(n), password, role) as Result.Success).data }
    }

    /**
     * Throws ClassCastException if the call succeeded.
     */
    private fun message(result: Result<*>) = (result as Result.Error).message

    @Test
    fun suspendedAccountIsSignedOutWhenTheSessionIsRestored() {
        val user = register(1)
        // The flag goes straight to Firestore while the session is still open, and the update is
        // not awaited here.
        FirebaseFirestore.getInstance().collection("users").document(user.id).update("isSuspended", true)
        // Closing the rule's activity and launching a fresh one makes the app restore the saved
        // session, which must notice the suspension.
        rule.activityRule.scenario.close()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            lateinit var restored: AdeliaRepository
            // onActivity runs on the main thread and hands over the new activity's repository.
            scenario.onActivity { restored = TestSupport.repository(it) }
            // currentUser turning null shows that the restore signed the user out, and Profile
            // then offers sign-in again.
            rule.waitUntil(10_000) { restored.currentUser.value == null }
            rule.waitUntil(10_000) { rule.onAllNodesWithText("Profil").fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithText("Profil").performClick()
            rule.waitUntil(10_000) { rule.onAllNodesWithText("Se Connecter / S'inscrire").fetchSemanticsNodes().isNotEmpty() }
            assertNull(FirebaseAuth.getInstance().currentUser)
        }
    }

    @Test
    fun emptyRemoteCategoryListSeedsTheDefaults() {
        val context = rule.activity.applicationContext
        val database = AdeliaDatabase.getDatabase(context)
        val categories = { runBlocking(Dispatchers.IO) { database.categoryDao().getAllCategoriesFlow().first() } }
        // Waits for the first category load, so the deletion below does not race it.
        rule.waitUntil(10_000) { categories().isNotEmpty() }
        runBlocking(Dispatchers.IO) { categories().forEach { database.categoryDao().deleteCategory(it.id) } }
        // Forwards every call to the Firebase data source except getCategories, which reports an
        // empty list.
        val emptyRemote = object : AdeliaRemoteDataSource by FirebaseAdeliaRemoteDataSource(context) {
            override suspend fun getCategories(): Result<List<Category>> = Result.Success(emptyList())
        }
        // Only constructed, because building the repository is what starts the category load that
        // the next line waits for.
        AdeliaRepository(context, database, NetworkMonitor(context), emptyRemote)
        rule.waitUntil(10_000) { categories().isNotEmpty() }
        // Names are compared as sets, so order and repeats do not matter.
        assertEquals(DefaultCategories.list.map { it.name }.toSet(), categories().map { it.name }.toSet())
    }

    @Test
    fun registerAndLoginChecksGiveTheirMessages() {
        val user = register(4)
        // Logging out lets the checks run without a session, which the later currentUser check
        // depends on.
        repository.logout()
        runBlocking(Dispatchers.IO) {
            val r = repository
            // Each call changes one field of an otherwise valid registration, using phone(5) and
            // email(5), which no account holds yet.
            assertEquals("Un compte existe déjà avec cette adresse email.",
                message(r.registerUser("Autre", phone(5), user.email, password, UserRole.BUYER)))
            assertEquals("Ce numéro de téléphone est déjà associé à un compte Adelia.",
                message(r.registerUser("Autre", user.phone, email(5), password, UserRole.BUYER)))
            assertTrue(message(r.registerUser("Autre", phone(5), "pas-un-email", password, UserRole.BUYER)).startsWith("Adresse email invalide"))
            assertEquals("Le mot de passe doit contenir au moins 6 caractères.",
                message(r.registerUser("Autre", phone(5), email(5), "12345", UserRole.BUYER)))
            assertEquals("Création de compte administrateur non autorisée.",
                message(r.registerUser("Autre", phone(5), email(5), password, UserRole.ADMIN)))
            // A known phone with a wrong password gets the generic message, while an unknown phone
            // is named as unknown.
            assertEquals("Identifiant ou mot de passe incorrect.", message(r.loginUser(user.phone, "mauvais1")))
            assertEquals("Aucun compte Adelia n'est associé à ce numéro de téléphone.", message(r.loginUser(phone(6), password)))
            // None of the failed calls signed anyone in.
            assertNull(r.currentUser.value)
            // The refused duplicate phone left no Auth account behind: its email is still free.
            assertTrue(r.registerUser("Autre", phone(5), email(5), password, UserRole.BUYER) is Result.Success)
        }
    }
}
