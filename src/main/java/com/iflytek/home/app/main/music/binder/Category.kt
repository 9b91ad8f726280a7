/*
 * Wraps a single Group as the list item that CategoryItemBinder renders.
 */
package com.iflytek.home.app.main.music.binder

import com.iflytek.home.app.model.Group

data class Category(val group: Group)
