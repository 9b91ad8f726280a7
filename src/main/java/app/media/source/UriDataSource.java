/*
 * Hands an Android Uri to a MediaPlayer through setDataSource(Context, Uri), and compares
 * instances by that Uri, so two wrappers of the same Uri are equal; a null Uri is allowed and
 * hashes to 0.
 */
package app.media.source;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

/**
 * The data source described by Android Uri
 */
public class UriDataSource implements DataSourceSetter {
    private Uri mUri;

    public UriDataSource(Uri uri) {
        mUri = uri;
    }

    @Override
    public void setDataSource(Context context, MediaPlayer mediaPlayer) throws IOException {
        mediaPlayer.setDataSource(context, mUri);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj instanceof UriDataSource) {
            Uri uri = ((UriDataSource) obj).mUri;
            // Covers both Uris being null, which keeps equality consistent with hashCode.
            if (mUri == uri) {
                return true;
            }
            if (mUri != null && uri != null) {
                return mUri.equals(uri);
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        return mUri != null ? mUri.hashCode() : 0;
    }
}
