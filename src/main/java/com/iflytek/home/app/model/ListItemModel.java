package com.iflytek.home.app.model;

/**
 * A row of a plain list: title, subtitle, an icon and the object it stands for.
 */
public class ListItemModel {
    public String id;
    public String title;
    public String subTitle;
    public int iconResId;
    public Object tag;
}
