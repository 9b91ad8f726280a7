/*
 * Holds a single Group, with the same shape as Category.
 */
package com.iflytek.home.app.main.music.binder

import com.iflytek.home.app.model.Group

data class CategoryList(val group: Group)
