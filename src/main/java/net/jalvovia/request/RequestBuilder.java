/*
 * Holds the settings shared by request builders. T is the concrete builder type, so setters return
 * it for chaining.
 */
package net.jalvovia.request;

import net.jalvovia.ClientConfig;
import net.jalvovia.internal.LimitedRetryPolicy;
import net.jalvovia.listener.RetryListener;
import net.jalvovia.listener.RetryPolicy;
import net.jalvovia.model.HttpMethod;
import net.jalvovia.model.Protocol;

import java.lang.ref.WeakReference;
import java.util.Map;

public abstract class RequestBuilder<T extends RequestBuilder> {
    protected ClientConfig config;
    protected String url;
    protected String tag;
    protected Map<String, String> queryParams;
    protected Map<String, String> headers;
    protected HttpMethod httpMethod;
    /**
     * Held weakly. Once the listener is collected, RequestTask.deliver sends failures straight to
     * the parser.
     */
    protected WeakReference<RetryListener> retryListener;
    /**
     * By default one retry is allowed after a timeout.
     */
    protected RetryPolicy retryPolicy = new LimitedRetryPolicy(1);
    /**
     * Number of redirects RequestTask follows; 1 allows one.
     */
    protected int retries = 1;
    /**
     * The config's TLS settings are applied only when this is HTTPS.
     */
    protected Protocol protocol = Protocol.HTTP;

    public RequestBuilder(ClientConfig config, HttpMethod method) {
        this.config = config;
        this.httpMethod = method;
    }

    public T setUrl(String url) {
        this.url = url;
        return (T) this;
    }

    /**
     * Stores the map as the request headers.
     */
    public T setParams(Map<String, String> params) {
        this.headers = params;
        return (T) this;
    }
}
