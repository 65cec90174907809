package com.example.data.network

import android.content.Context
import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage

// Remote data source backed by Firebase. The accessors below return the Firebase auth, Firestore
// and Storage clients once Firebase is known to be configured.
class FirebaseAdeliaRemoteDataSource(private val context: Context) : AdeliaRemoteDataSource {

    companion object {
        private const val TAG = "AdeliaFirebase"
    }

    // Initializes the default FirebaseApp if none exists yet; false when that is not possible.
    internal fun isFirebaseConfigured(): Boolean {
        return try {
            val apps = FirebaseApp.getApps(context)
            if (apps.isEmpty()) {
                // initializeApp returns null when no default options can be read from the app's
                // resources, so null counts as unconfigured.
                FirebaseApp.initializeApp(context) != null
            } else {
                true
            }
        } catch (e: Exception) {
            // Any failure is logged and reported as unconfigured instead of being thrown here.
            Log.w(TAG, "FirebaseApp initialization check failed: ${e.message}")
            false
        }
    }

    private fun getAuth(): FirebaseAuth {
        // Each accessor re-runs the check, so getInstance is reached only once an app exists;
        // otherwise check throws IllegalStateException with this message.
        check(isFirebaseConfigured()) { "Configuration Firebase manquante. Veuillez vérifier le fichier google-services.json." }
        return FirebaseAuth.getInstance()
    }

    internal fun getFirestore(): FirebaseFirestore {
        check(isFirebaseConfigured()) { "Configuration Firebase manquante. Veuillez vérifier le fichier google-services.json." }
        return FirebaseFirestore.getInstance()
    }

    private fun getStorage(): FirebaseStorage {
        check(isFirebaseConfigured()) { "Configuration Firebase manquante. Veuillez vérifier le fichier google-services.json." }
        return FirebaseStorage.getInstance()
    }
}
