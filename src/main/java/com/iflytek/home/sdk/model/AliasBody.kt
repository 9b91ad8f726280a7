/*
 * Request body carrying one mutable, nullable alias.
 */
package com.iflytek.home.sdk.model

data class AliasBody(
    var alias: String?
)
