package com.iflytek.home.app.model

/**
 * The tabs of the collection and play-history screens, one per tag.
 */
data class CollectionTag(val tags: ArrayList<Tags>)
