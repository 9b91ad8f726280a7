/*
 * Holds an optional total count and an optional list of songs.
 */
package com.iflytek.home.app.model

data class PlayList(val total: Int?, val playlist: ArrayList<Song>?)
