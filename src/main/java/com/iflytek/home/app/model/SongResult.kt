/*
 * Holds one page of song results, with the paging counts total, page and limit.
 */
package com.iflytek.home.app.model

import java.util.ArrayList

data class SongResult(
    /**
     * 总共多少个
     */
    var total: Int,
    /**
     *本次是第几页
     */
    var page: Int,
    /**
     *每页多少个
     */
    var limit: Int,
    /**
     * 结果
     */
    var results: ArrayList<Song>?
)
