package com.iflytek.home.app.model

/**
 * The music home page: banners on top, then the categories.
 */
data class GroupsInfo(
    val banners: ArrayList<GroupItem>?,
    val groups: ArrayList<Group>?
)
