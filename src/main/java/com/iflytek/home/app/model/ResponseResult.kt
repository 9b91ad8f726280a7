/*
 * Holds one page of results of type T with its limit, page number and total.
 */
package com.iflytek.home.app.model

data class ResponseResult<T>(
    val limit: Int,

    val page: Int,

    val total: Int,

    val result: ArrayList<T>?
)
