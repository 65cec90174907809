// Stand-in for the outside image host that UploadImageAction uploads to: no such host and no
// credentials exist here. It stores nothing and sends nothing: it returns the picture itself as a
// data:image/jpeg;base64 URL, which is the form the app already shows.
package com.example.data.network

import android.util.Base64

object CloudinaryUploader {
    fun upload(bytes: ByteArray): String =
        "data:image/jpeg;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
}
