package com.iflytek.home.app

/**
 * The environment the app is built for; services such as crash reporting start only in
 * "product".
 */
const val APP_ENV = "develop"
