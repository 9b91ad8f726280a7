/*
 * Code and message pair; with no annotations, JSON keys match the property names.
 */
package com.iflytek.home.sdk.model

data class Message(
    val code: String,
    val message: String
)
