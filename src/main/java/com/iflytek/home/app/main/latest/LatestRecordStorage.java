/*
 * Keeps the latest-record list and the tag id of what is playing in static fields shared by every
 * caller, with INSTANCE serving the two instance methods. getItems hands out the live list, and
 * setItems and clear change that same list in place, so a reference obtained earlier stays
 * current.
 */
package com.iflytek.home.app.main.latest;

import com.iflytek.home.app.model.LatestRecord;

import java.util.ArrayList;
import java.util.List;

public final class LatestRecordStorage {
    public static final LatestRecordStorage INSTANCE;
    private static List<LatestRecord> items;
    /**
     * Starts at -1 and keeps its last value when setCurrentPlayingTagId is given null.
     */
    private static int currentPlayingTagId;
    private LatestRecordStorage() {
    }

    public static void clear() {
        items.clear();
    }

    public final int getCurrentPlayingTagId() {
        return currentPlayingTagId;
    }

    public static List<LatestRecord> getItems() {
        return items;
    }

    public final void setCurrentPlayingTagId(Integer tagId) {
        if (tagId != null) {
            int value = tagId;
            currentPlayingTagId = value;
        }

    }

    // Null or empty lists leave the stored items untouched.
    public static void setItems(List<LatestRecord> items) {
        boolean hasItems = items != null && !items.isEmpty();
        if (hasItems) {
            LatestRecordStorage.items.clear();
            LatestRecordStorage.items.addAll(items);
        }

    }

    static {
        LatestRecordStorage instance = new LatestRecordStorage();
        INSTANCE = instance;
        items = (new ArrayList());
        currentPlayingTagId = -1;
    }
}
