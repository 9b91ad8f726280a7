/*
 * Pairs a product count with an optional list of Product entries.
 */
package com.iflytek.home.app.model

data class ProductItem(val total: Int, val items: ArrayList<Product>?)
