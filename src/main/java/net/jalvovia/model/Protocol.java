package net.jalvovia.model;

/**
 * Decides whether ConnectionOpener opens an HttpsURLConnection.
 */
public enum Protocol {
    HTTP,
    HTTPS,
}
