// Stand-in for Sentry 1.x for Android (io.sentry), which no registry serves in that form. The app
// starts it only in the product environment; this stand-in keeps the DSN and its client factory
// and reports nothing.
package io.sentry;

public final class Sentry {
    private static String dsn;
    private static SentryClientFactory factory;

    private Sentry() {
    }

    public static void init(String dsn, SentryClientFactory factory) {
        Sentry.dsn = dsn;
        Sentry.factory = factory;
    }
}
