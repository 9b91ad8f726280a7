package com.iflytek.home.app.model

import e.e.b.a.c_2

data class LatestVersion(@c_2("need_update") var needUpdate: Boolean?,
                         @c_2("is_force") val isForce: Boolean = false,
                         @c_2("download_link") val downloadLink: String?)
