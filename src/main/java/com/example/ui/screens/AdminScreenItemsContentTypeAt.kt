/*
 * Turns a per-item content-type function into a lookup by list position.
 */
package com.example.ui.screens

class AdminScreenItemsContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException for an index outside items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
