// Stand-in for firebase-storage (Cloud Storage for Firebase): the app only asks for the instance
// and stores nothing there, so this one process-wide object has no other member. It is NOT the
// Firebase SDK.
package com.google.firebase.storage

class FirebaseStorage private constructor() {
    companion object {
        private val instance = FirebaseStorage()

        @JvmStatic
        fun getInstance(): FirebaseStorage = instance
    }
}
