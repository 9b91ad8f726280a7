/*
 * Process-wide holder for the latest MusicState and a timestamp, kept in static fields that any
 * class can read and write directly or through the static accessors; SongsAdapter reads the state
 * to mark the current song.
 */
package com.iflytek.home.app.main.music;

import com.iflytek.home.app.model.MusicState;

public final class MusicStateStore {
    public static MusicState musicState;
    public static long prevTimestamp;
    public static final MusicStateStore INSTANCE = new MusicStateStore();

    private MusicStateStore() {
    }

    public static MusicState getMusicState() {
        return musicState;
    }

    public static long getPrevTimestamp() {
        return prevTimestamp;
    }

    public static void setMusicState(MusicState musicState) {
        MusicStateStore.musicState = musicState;
    }

    public static void setPrevTimestamp(long prevTimestamp) {
        MusicStateStore.prevTimestamp = prevTimestamp;
    }
}
