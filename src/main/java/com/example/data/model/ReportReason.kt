/*
 * Lists the reasons a report can cite, each carrying a French display label.
 */
package com.example.data.model

enum class ReportReason(val label: String) {
    SCAM("Arnaque"),
    FAKE_PRODUCT("Faux produit"),
    PROHIBITED_PRODUCT("Produit interdit"),
    MISLEADING_PRICE("Prix trompeur"),
    INAPPROPRIATE_CONTENT("Contenu inapproprié"),
    OTHER("Autre")
}
