/*
 * Builds GET requests, merging query parameters into the url and passing no body.
 */
package net.jalvovia.request;

import android.net.Uri;

import net.jalvovia.ClientConfig;
import net.jalvovia.model.HttpMethod;
import net.jalvovia.model.HttpRequest;

import java.util.Map;
import java.util.Set;

/**
 * a ::get:: request builder
 */
public class GetRequestBuilder extends RequestBuilder<GetRequestBuilder> {

    public GetRequestBuilder(ClientConfig config, HttpMethod method) {
        super(config, method);
    }

    public HttpRequest build() {
        // The params are merged into the url here, and the map is also handed on to HttpRequest.
        if (queryParams != null) {
            url = buildUrl(url, queryParams);
        }
        return new HttpRequest(config, url, tag, queryParams, headers, null, false, retryPolicy, retryListener, httpMethod, protocol, retries);
    }

    protected String buildUrl(String url, Map<String, String> queryParams) {
        // A null url, or null or empty params, returns the url unchanged. Otherwise Uri.Builder
        // appends and encodes each pair: a url already holding a=1, given b=2, gains &b=2.
        if (url == null || queryParams == null || queryParams.isEmpty()) {
            return url;
        }
        Uri.Builder builder = Uri.parse(url).buildUpon();
        Set<String> keys = queryParams.keySet();
        for (String key : keys) {
            builder.appendQueryParameter(key, queryParams.get(key));
        }
        return builder.build().toString();
    }


}
