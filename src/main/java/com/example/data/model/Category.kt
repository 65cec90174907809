/*
 * Marketplace category whose subcategories are kept as JSON array text, plus an orderIndex.
 */
package com.example.data.model

data class Category(
    val id: String,
    val name: String,
    val iconName: String,
    val subcategoriesJson: String = "[]", // JSON representation of List<String>
    val orderIndex: Int = 0
)
