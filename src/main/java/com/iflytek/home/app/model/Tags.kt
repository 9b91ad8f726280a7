/*
 * Plain record of an id, a name and an optional value, with no parcel support.
 */
package com.iflytek.home.app.model

data class Tags(
    val id: Int,
    val name: String,
    val value: String?
)
