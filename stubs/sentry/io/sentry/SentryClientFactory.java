// Stand-in for Sentry 1.x for Android (io.sentry), which no registry serves in that form.
package io.sentry;

public abstract class SentryClientFactory {
}
