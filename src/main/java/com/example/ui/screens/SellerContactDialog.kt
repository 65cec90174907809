/*
 * Turns a seller's free-form phone entry into an international number, mostly `+243` plus nine
 * digits, and shows a Compose dialog for contacting that seller. The dialog normalises
 * `shop.sellerPhone` once per composition and feeds that single value to the phone display, the
 * call button and the WhatsApp button, so those buttons are enabled only when it is non-null.
 * Button presses first clear the shared `errorText` state and then start an Android `Intent`. If
 * no app can handle the intent, the failure is written back into that state and shown at the
 * bottom of the dialog; the messaging button hands off to the caller instead.
 */
package com.example.ui.screens

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.Shop
import com.example.ui.theme.AdeliaError
import com.example.ui.theme.AdeliaSkyBluePrimary
import com.example.ui.theme.AdeliaTextMuted

/**
 * Normalisation pure du numéro de téléphone d'un vendeur RDC.
 *
 * Convertit une saisie vendeur (espaces, tirets, points, parenthèses, préfixe `+`/`00`) :
 * - `+243XXXXXXXXX` / `00243XXXXXXXXX` (un `0` éventuel après l'indicatif est retiré) → `+243` + 9 chiffres ;
 * - `243XXXXXXXXX` (12 chiffres sans préfixe) → `+` + chiffres ;
 * - `0XXXXXXXXX` (10 chiffres, saisie locale) → converti vers `+243` + 9 chiffres restants ;
 * - `XXXXXXXXX` (9 chiffres nus) → préfixé directement en `+243` ;
 * - 8–15 chiffres avec préfixe international, ne commençant pas par `0` → `+`+chiffres.
 *
 * Retourne `null` si la saisie est vide, contient autre chose que des chiffres (hors mise en
 * forme tolérée), ou ne correspond à aucun des cas reconnus ci-dessus.
 */
fun normalizeContactPhone(raw: String?): String? {
    // A null input becomes an empty string here, so null and blank input both return null.
    val trimmed = raw?.trim().orEmpty()
    if (trimmed.isEmpty()) return null

    // Only spaces, parentheses, dots and hyphens are stripped, so `+243 (0)81-234.5678` becomes
    // `+2430812345678`; letters or slashes survive and are rejected below.
    val stripped = trimmed.replace(Regex("[\\s().\\-]"), "")
    // Input made only of formatting characters, such as `( - )`, is empty after stripping.
    if (stripped.isEmpty()) return null

    // The `+` test runs before the `00` test, and the flag records which of the two rules below
    // may apply.
    val (international, digits) = when {
        stripped.startsWith("+") -> true to stripped.substring(1)
        stripped.startsWith("00") -> true to stripped.substring(2)
        else -> false to stripped
    }

    // This rejects anything left that is not a digit, for example a second `+` in `++243…`.
    if (digits.isEmpty() || !digits.all { it.isDigit() }) return null

    return when {
        // Because `when` stops at the first matching branch, a `+243`/`00243` number that fails
        // the nine-digit check returns null instead of reaching the generic international rule.
        // Example: `2430812345678` gives rest `0812345678`, one `0` is removed to leave
        // `812345678`, and the result is `+243812345678`.
        international && digits.startsWith("243") -> {
            val rest = digits.substring(3).removePrefix("0")
            if (rest.length == 9) "+243$rest" else null
        }
        // Other country codes only need 8 to 15 digits and no leading zero. For example,
        // `0033612345678` gives digits `33612345678` and the result `+33612345678`.
        international && digits.length in 8..15 && !digits.startsWith("0") -> "+$digits"
        // No trunk zero is removed here, so `2430812345678` has 13 digits and ends up null.
        !international && digits.length == 12 && digits.startsWith("243") -> "+$digits"
        // A local entry `0812345678` drops its `0` and becomes `+243812345678`.
        !international && digits.length == 10 && digits.startsWith("0") -> "+243${digits.substring(1)}"
        // Any nine-digit entry without a prefix is prefixed as it stands, with no check on its
        // first digit.
        !international && digits.length == 9 -> "+243$digits"
        else -> null
    }
}

/**
 * Dialogue « Contacter le vendeur », lié au produit actuellement affiché.
 *
 * Affiche les informations de la boutique ([Shop]) et lance l'appel ou WhatsApp via des
 * `Intent` Android natifs.
 *
 * @param shop boutique (vendeur) du produit.
 * @param productTitle titre du produit lié, prérempli dans le message WhatsApp ;
 *   `null` ou vide → texte générique.
 * @param canMessage `true` si la messagerie interne est disponible, `false` sinon — désactive
 *   alors le bouton correspondant et montre [messageDisabledReason].
 * @param messageDisabledReason explication affichée quand [canMessage] est `false` ; `null`
 *   masque le message d'explication.
 * @param onOpenChat ouvre la messagerie interne avec le vendeur.
 * @param onDismiss ferme le dialogue.
 */
@Composable
fun SellerContactDialog(
    shop: Shop,
    productTitle: String?,
    canMessage: Boolean,
    messageDisabledReason: String?,
    onOpenChat: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Needed only to start activities from the click handlers.
    val context = LocalContext.current
    // Recomputed on every recomposition; a null result disables calling and WhatsApp and switches
    // the phone section to the warning text.
    val normalizedPhone = normalizeContactPhone(shop.sellerPhone)
    // Message d'erreur affiché dans le dialogue quand aucune application ne gère l'`Intent`.
    var errorText by remember { mutableStateOf<String?>(null) }

    // Catches only `ActivityNotFoundException` and turns it into a message inside the dialog; any
    // other exception from `startActivity` propagates.
    fun launch(intent: Intent, failureMessage: String) {
        try {
            context.startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            errorText = failureMessage
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Contacter le vendeur", fontWeight = FontWeight.Bold) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(text = shop.name, fontWeight = FontWeight.ExtraBold, fontSize = 18.sp)
                Text(
                    text = "Vendeur : ${shop.sellerName}",
                    color = AdeliaTextMuted,
                )
                HorizontalDivider()
                // The normalised form is displayed, not the raw entry, so the user sees the same
                // number the buttons will use.
                if (normalizedPhone != null) {
                    Column {
                        Text(
                            text = "Téléphone",
                            fontSize = 12.sp,
                            color = AdeliaTextMuted,
                        )
                        Text(text = normalizedPhone, fontWeight = FontWeight.Bold)
                    }
                } else {
                    Text(
                        text = "Le numéro de téléphone de ce vendeur est absent ou invalide : " +
                            "l'appel et WhatsApp ne sont pas disponibles. Vous pouvez utiliser la messagerie.",
                        color = AdeliaError,
                        fontSize = 13.sp,
                    )
                }
                Column {
                    Text(text = "Emplacement", fontSize = 12.sp, color = AdeliaTextMuted)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            imageVector = Icons.Default.LocationOn,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = AdeliaSkyBluePrimary,
                        )
                        Spacer(modifier = Modifier.width(6.dp))
                        // Example: city `Kinshasa`, commune `Gombe` and a blank neighbourhood give
                        // `Kinshasa • Gombe`. If all three are blank, the province is used, then
                        // `RDC`, so the province can appear both here and on the line below.
                        val hierLabel = listOf(shop.city, shop.commune, shop.neighborhood)
                            .filter { it.isNotBlank() }
                            .joinToString(" • ")
                            .ifBlank { shop.province.takeIf(String::isNotBlank) ?: "RDC" }
                        Text(text = hierLabel)
                    }
                }
                if (shop.province.isNotBlank()) {
                    Text(
                        text = "Province : ${shop.province}",
                        fontSize = 13.sp,
                        color = AdeliaTextMuted,
                    )
                }
                // The null-or-blank check lets the text below use `sellerEmail` without a null
                // assertion.
                if (!shop.sellerEmail.isNullOrBlank()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            imageVector = Icons.Default.Email,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                        )
                        Spacer(modifier = Modifier.width(6.dp))
                        Text(text = shop.sellerEmail, fontSize = 13.sp)
                    }
                }
                HorizontalDivider()
                // `ACTION_DIAL` only opens the dialer with the number filled in, so no call
                // permission is involved. `orEmpty()` only satisfies the type, because the button
                // is disabled when the number is null. `Uri.encode` turns the leading `+` into
                // `%2B` inside the `tel:` URI.
                Button(
                    onClick = {
                        errorText = null
                        launch(
                            Intent(
                                Intent.ACTION_DIAL,
                                Uri.parse("tel:${Uri.encode(normalizedPhone.orEmpty())}"),
                            ),
                            failureMessage = "Aucune application d'appel n'est disponible sur cet appareil.",
                        )
                    },
                    enabled = normalizedPhone != null,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = AdeliaSkyBluePrimary),
                ) {
                    Text("Appeler le vendeur", fontWeight = FontWeight.Bold)
                }
                OutlinedButton(
                    onClick = {
                        errorText = null
                        val prefill = if (!productTitle.isNullOrBlank()) {
                            "Bonjour, je suis intéressé(e) par « $productTitle » sur Adelia."
                        } else {
                            "Bonjour, je vous contacte depuis Adelia."
                        }
                        val digits = normalizedPhone.orEmpty().removePrefix("+")
                        launch(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(
                                    "https://wa.me/$digits?text=${Uri.encode(prefill)}",
                                ),
                            ),
                            failureMessage = "Impossible d'ouvrir WhatsApp sur cet appareil.",
                        )
                    },
                    enabled = normalizedPhone != null,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                ) {
                    Text("Ouvrir une conversation WhatsApp")
                }
                // Unlike the other two buttons, this one is gated by `canMessage`, not by the
                // phone number, so it stays usable when the number is invalid.
                OutlinedButton(
                    onClick = {
                        errorText = null
                        onOpenChat()
                    },
                    enabled = canMessage,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                ) {
                    Text("Envoyer un message au vendeur")
                }
                // The reason appears only while messaging is disabled and the caller supplied
                // non-blank text.
                if (!canMessage && !messageDisabledReason.isNullOrBlank()) {
                    Text(
                        text = messageDisabledReason,
                        color = AdeliaTextMuted,
                        fontSize = 12.sp,
                    )
                }
                // Held in `remember` state, so the message survives recomposition until the next
                // button press resets it.
                errorText?.let { msg ->
                    Text(text = msg, color = AdeliaError, fontSize = 13.sp)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Fermer") }
        },
    )
}
