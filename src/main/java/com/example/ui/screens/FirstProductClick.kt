/*
 * Zero-argument callback that passes the first product's id; pair must not be empty.
 */
package com.example.ui.screens

import com.example.data.model.Product

internal class FirstProductClick(
    private val onProductClick: (String) -> Unit,
    private val pair: List<Product>
) : () -> Unit {
    override fun invoke() = onProductClick(pair[0].id)
}
