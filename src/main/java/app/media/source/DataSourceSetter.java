package app.media.source;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * MediaPlayer has few kinds of setDataSource methods:
 * setDataSource(Context context, Uri uri)
 * setDataSource(String path)
 * etc...
 * The interface defines the common method to setup data source for different methods.
 */
public interface DataSourceSetter {
    /**
     * Applies this source to the player; an IOException from the player's setDataSource reaches
     * the caller.
     */
    void setDataSource(Context context, MediaPlayer mediaPlayer) throws IOException;
}
