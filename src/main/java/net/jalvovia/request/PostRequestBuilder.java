/*
 * Builds requests with an optional RequestBody, which ConnectionOpener writes after setting
 * Content-Type from it.
 */
package net.jalvovia.request;

import net.jalvovia.ClientConfig;
import net.jalvovia.model.HttpMethod;
import net.jalvovia.model.HttpRequest;
import net.jalvovia.model.body.RequestBody;

/**
 * a ::post:: request builder
 */
public class PostRequestBuilder extends RequestBuilder<PostRequestBuilder> {

    private RequestBody body;

    public PostRequestBuilder(ClientConfig config, HttpMethod method) {
        super(config, method);
    }

    public PostRequestBuilder setBody(RequestBody body) {
        this.body = body;
        return this;
    }

    public HttpRequest build() {
        // Query params are handed to HttpRequest but not added to the url, unlike in
        // GetRequestBuilder.
        return new HttpRequest(config, url, tag, queryParams, headers, body, false, retryPolicy, retryListener, httpMethod, protocol, retries);
    }

}
