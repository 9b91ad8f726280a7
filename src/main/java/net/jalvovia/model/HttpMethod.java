package net.jalvovia.model;

/**
 * The request methods. name() is what goes to HttpURLConnection.setRequestMethod.
 */
public enum HttpMethod {
    GET,
    POST,
    PUT,
    DELETE,
    HEAD,
    PATCH,
}
