/*
 * One popup menu row: a drawable resource id for its icon and its title text.
 */
package com.iflytek.home.app.main.account.address;

public class MenuItemEntry {
    public int iconRes;
    public String title;

    public MenuItemEntry(int iconRes, String title) {
        this.iconRes = iconRes;
        this.title = title;
    }
}
