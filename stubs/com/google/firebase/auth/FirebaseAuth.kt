// Stand-in for firebase-auth (Firebase Authentication, email and password): accounts held in
// memory in this one process, nothing sent anywhere. It is NOT the Firebase SDK: it has only the
// members this app calls, written from those calls.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import java.util.UUID

/**
 * Runs block at once on the caller's thread and returns an already finished Task, unlike the
 * Firebase SDK, whose auth tasks finish later, after the server answers.
 */
private fun <T> task(block: () -> T): Task<T> =
    try { Tasks.forResult(block()) } catch (e: Exception) { Tasks.forException(e) }

class FirebaseAuth private constructor() {

    private class Account(val uid: String, val email: String, var password: String)

    // Accounts by lower-cased email.
    private val accounts = HashMap<String, Account>()

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = task {
        synchronized(this) {
            if (!EMAIL_FORMAT.matches(email)) {
                throw FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL", "The email address is badly formatted.")
            }
            if (accounts.containsKey(email.lowercase())) {
                throw FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.")
            }
            checkPasswordStrength(password)
            val account = Account(UUID.randomUUID().toString().replace("-", "").take(28), email, password)
            accounts[email.lowercase()] = account
            signIn(account)
        }
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = task {
        synchronized(this) { signIn(checkedAccount(email, password)) }
    }

    fun signOut() {
        currentUser = null
    }

    // No mail leaves this process. Like the SDK with email enumeration protection, the answer does
    // not tell whether an account has this email.
    fun sendPasswordResetEmail(email: String): Task<Void?> = task { null }

    private fun signIn(account: Account): AuthResult {
        val user = FirebaseUser(this, account.uid, account.email)
        currentUser = user
        return AuthResult(user)
    }

    private fun checkedAccount(email: String, password: String): Account {
        val account = accounts[email.lowercase()]
            ?: throw FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.")
        if (account.password != password) {
            throw FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD", "The password is invalid.")
        }
        return account
    }

    private fun accountOf(uid: String): Account = accounts.values.firstOrNull { it.uid == uid }
        ?: throw FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.")

    private fun checkPasswordStrength(password: String) {
        if (password.length < 6) {
            throw FirebaseAuthWeakPasswordException("ERROR_WEAK_PASSWORD", "The password must be 6 characters long or more.")
        }
    }

    internal fun reauthenticate(uid: String, credential: AuthCredential): Task<Void?> = task {
        synchronized(this) {
            if (checkedAccount(credential.email, credential.password).uid != uid) {
                throw FirebaseAuthInvalidUserException("ERROR_USER_MISMATCH", "The credential does not belong to this user.")
            }
            null
        }
    }

    /**
     * updatePassword and delete never ask for a recent sign-in, unlike the SDK, which fails them
     * with FirebaseAuthRecentLoginRequiredException when the user last signed in too long ago.
     */
    internal fun updatePassword(uid: String, password: String): Task<Void?> = task {
        synchronized(this) {
            val account = accountOf(uid)
            checkPasswordStrength(password)
            account.password = password
            null
        }
    }

    internal fun delete(uid: String): Task<Void?> = task {
        synchronized(this) {
            accounts.remove(accountOf(uid).email.lowercase())
            if (currentUser?.uid == uid) currentUser = null
            null
        }
    }

    companion object {
        private val EMAIL_FORMAT = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

class FirebaseUser internal constructor(private val auth: FirebaseAuth, val uid: String, val email: String?) {
    fun reauthenticate(credential: AuthCredential): Task<Void?> = auth.reauthenticate(uid, credential)
    fun updatePassword(password: String): Task<Void?> = auth.updatePassword(uid, password)
    fun delete(): Task<Void?> = auth.delete(uid)
}

class AuthResult internal constructor(val user: FirebaseUser?)

class AuthCredential internal constructor(internal val email: String, internal val password: String)

object EmailAuthProvider {
    @JvmStatic
    fun getCredential(email: String, password: String): AuthCredential = AuthCredential(email, password)
}

open class FirebaseAuthException(val errorCode: String, message: String) : FirebaseException(message)

open class FirebaseAuthInvalidCredentialsException(errorCode: String, message: String) : FirebaseAuthException(errorCode, message)

class FirebaseAuthWeakPasswordException(errorCode: String, message: String) : FirebaseAuthInvalidCredentialsException(errorCode, message)

class FirebaseAuthInvalidUserException(errorCode: String, message: String) : FirebaseAuthException(errorCode, message)

class FirebaseAuthUserCollisionException(errorCode: String, message: String) : FirebaseAuthException(errorCode, message)
