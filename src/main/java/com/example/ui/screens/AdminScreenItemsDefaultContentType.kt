/*
 * Acts as a reusable content-type function for lazy lists, mapping every item to null.
 */
package com.example.ui.screens

/**
 * Returns null for every item, so all items share one content type.
 */
object AdminScreenItemsDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
