/*
 * Collects connection settings, rejecting negative timeouts, and produces a ClientConfig from the
 * current values when build is called.
 */
package net.jalvovia;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

public final class ClientConfigBuilder {
    /**
     * Both timeouts default to 10_000 ms. Zero passes the check, and HttpURLConnection treats zero
     * as no timeout.
     */
    int connectTimeout = 10_000;
    int readTimeout = 10_000;

    /**
     * Null unless assigned inside the package, and null keeps the platform default in
     * ConnectionOpener.
     */
    SSLSocketFactory sslSocketFactory;

    HostnameVerifier hostnameVerifier;

    public final ClientConfig build() {
        return new ClientConfig(this);
    }

    public final ClientConfigBuilder setConnectTimeout(int timeout) {
        if (timeout < 0) {
            throw new IllegalArgumentException(timeout + " < 0");
        }
        this.connectTimeout = timeout;
        return this;
    }

    public final ClientConfigBuilder setReadTimeout(int timeout) {
        if(timeout < 0){
            throw new IllegalArgumentException(timeout + " < 0");
        }
        this.readTimeout = timeout;
        return this;
    }

}
