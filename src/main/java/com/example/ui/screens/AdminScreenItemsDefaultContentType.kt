package com.example.ui.screens

/**
 * Returns null for every item, so no item supplies its own key.
 */
object AdminScreenItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
