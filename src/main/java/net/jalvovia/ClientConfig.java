/*
 * Holds the connection settings that ConnectionOpener applies to each request: connect and read
 * timeouts in milliseconds, plus an optional TLS socket factory and hostname verifier. It also
 * hands out GET and POST request builders that carry this config, so every request they build uses
 * these settings.
 */
package net.jalvovia;

import net.jalvovia.model.HttpMethod;
import net.jalvovia.request.GetRequestBuilder;
import net.jalvovia.request.PostRequestBuilder;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

/**
 * a client config
 */
public class ClientConfig {
    int connectTimeout;
    int readTimeout;
    SSLSocketFactory sslSocketFactory;
    HostnameVerifier hostnameVerifier;

    /**
     * Copies the builder's values when build is called, so later changes to the builder do not
     * reach this config.
     */
    ClientConfig(ClientConfigBuilder builder) {
        this.connectTimeout = builder.connectTimeout;
        this.readTimeout = builder.readTimeout;
        this.sslSocketFactory = builder.sslSocketFactory;
        this.hostnameVerifier = builder.hostnameVerifier;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public SSLSocketFactory getSslSocketFactory() {
        return sslSocketFactory;
    }

    public HostnameVerifier getHostnameVerifier() {
        return hostnameVerifier;
    }

    /**
     * The builder keeps a reference to this config, and each HttpRequest it builds carries it into
     * ConnectionOpener.createConnection.
     */
    public GetRequestBuilder newGetRequest() {
        return new GetRequestBuilder(this, HttpMethod.GET);
    }

    public PostRequestBuilder newPostRequest() {
        return new PostRequestBuilder(this, HttpMethod.POST);
    }


}
