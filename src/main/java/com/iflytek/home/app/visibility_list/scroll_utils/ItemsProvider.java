package com.iflytek.home.app.visibility_list.scroll_utils;

import com.iflytek.home.app.visibility_list.items.ListItem;

/**
 * The list's items, by adapter position; an item may be null where it is no ListItem.
 */
public interface ItemsProvider {

    int listItemSize();

    ListItem getListItem(int position);
}
