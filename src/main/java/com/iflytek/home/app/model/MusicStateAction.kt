/*
 * Carries a nullable MusicState as a single value object.
 */
package com.iflytek.home.app.model

data class MusicStateAction(val musicState: MusicState?)
