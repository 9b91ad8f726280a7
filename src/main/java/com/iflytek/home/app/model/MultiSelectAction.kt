/*
 * Pairs an integer tag with a list of selected items of type T.
 */
package com.iflytek.home.app.model

data class MultiSelectAction<T>(
    val tagId: Int,
    val items: ArrayList<T>
)
