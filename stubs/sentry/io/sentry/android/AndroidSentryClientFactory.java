// Stand-in for Sentry 1.x for Android (io.sentry), which no registry serves in that form.
package io.sentry.android;

import android.content.Context;

import io.sentry.SentryClientFactory;

public class AndroidSentryClientFactory extends SentryClientFactory {
    private final Context context;

    public AndroidSentryClientFactory(Context context) {
        this.context = context;
    }
}
