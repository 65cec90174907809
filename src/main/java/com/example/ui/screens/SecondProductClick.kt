/*
 * Zero-argument callback that passes the second product's id; pair needs two products.
 */
package com.example.ui.screens

import com.example.data.model.Product

internal class SecondProductClick(
    private val onProductClick: (String) -> Unit,
    private val pair: List<Product>
) : () -> Unit {
    override fun invoke() = onProductClick(pair[1].id)
}
