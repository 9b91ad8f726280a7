/*
 * Turns an HttpRequest into a configured HttpURLConnection. It rejects urls that are not http or
 * https, builds the connection from the request's ClientConfig, and for POST, PUT and PATCH writes
 * the body before returning. Opening a URLConnection does not itself connect. For methods without
 * a body the network is first reached when ResponseHandler reads the status; for methods with a
 * body it is reached when the output stream is requested. IO failures become TIMEOUT or SERVER
 * ClientExceptions, which RequestTask uses to decide on retries.
 */
package net.jalvovia.internal;

import android.webkit.URLUtil;

import net.jalvovia.ClientConfig;
import net.jalvovia.error.ClientException;
import net.jalvovia.error.ErrorType;
import net.jalvovia.log.Logger;
import net.jalvovia.model.HttpRequest;
import net.jalvovia.model.Protocol;
import net.jalvovia.model.body.RequestBody;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public final class ConnectionOpener {
    public static HttpURLConnection open(HttpRequest request) throws ClientException{

        String url = request.getUrl();
        // URLUtil.isNetworkUrl is false for null and for anything but http or https, so such
        // requests fail with MANUAL before a connection exists.
        if(!URLUtil.isNetworkUrl(url)){
            throw new ClientException(ErrorType.MANUAL,"the url :" + request.getUrl() + " is not valid");
        }

        switch (request.getHttpMethod()){
            case GET:
            case DELETE:
            case HEAD:
                return openWithoutBody(request);
            case POST:
            case PUT:
            case PATCH:
                return openWithBody(request);
            default:
                break;
        }
        return null;
    }

    /**
     * addRequestProperty adds a value rather than replacing one. A Content-Type given here is
     * later overwritten by openWithBody's setRequestProperty call.
     */
    private static void applyHeaders(HttpURLConnection connection, Map<String,String> headers) {
        if(headers == null || headers.size() == 0) return;
        Set<Map.Entry<String, String>> entries = headers.entrySet();
        for (Map.Entry<String, String> entry : entries) {
            connection.addRequestProperty(entry.getKey(),entry.getValue());
        }
    }

    private static HttpURLConnection openWithoutBody(HttpRequest request) throws ClientException{
        try {
            request.checkCancelled();
            HttpURLConnection connection = createConnection(request);
            request.checkCancelled();
            return connection;

        } catch (InterruptedIOException e){
            // InterruptedIOException must be caught before IOException because it is a subclass. A
            // timeout thus becomes TIMEOUT, which RequestTask may retry, while any other IO
            // failure becomes SERVER, which it returns at once.
            Logger.i(Logger.TAG,"connect timed out");
            throw new ClientException(ErrorType.TIMEOUT,e.getMessage());
        } catch (IOException e){
            Logger.i(Logger.TAG,"Can not connect to the server");
            throw new ClientException(ErrorType.SERVER,e.getMessage());
        }

    }

    private static HttpURLConnection openWithBody(HttpRequest request) throws ClientException{
        try {
            request.checkCancelled();
            HttpURLConnection connection = createConnection(request);
            // Must be set before getOutputStream, which HttpURLConnection otherwise refuses.
            connection.setDoOutput(true);
            request.checkCancelled();
            RequestBody body = request.getBody();
            if(body != null){
                // Set before the stream is opened because request properties cannot change once
                // connected. It replaces any Content-Type header the request supplied.
                connection.setRequestProperty("Content-Type", body.getContentType());
                OutputStream os = null;
                try {
                    // Requesting the output stream makes the connection, so connect timeouts for
                    // body requests surface here.
                    os = connection.getOutputStream();
                    body.writeTo(os);
                    os.close();
                } catch (IOException e) {
                    // On a failed write the stream is closed quietly and the connection dropped.
                    // The original exception is then rethrown so the outer catch maps it.
                    if (os != null) {
                        try {
                            os.close();
                        } catch (IOException ignored) {
                        }
                    }
                    connection.disconnect();
                    throw e;
                }
            }
            request.checkCancelled();
            return connection;

        } catch (InterruptedIOException e){
            // Same mapping as in openWithoutBody: timeouts become TIMEOUT and other IO failures
            // become SERVER.
            Logger.i(Logger.TAG,"connect timed out");
            throw new ClientException(ErrorType.TIMEOUT,e.getMessage());
        } catch (IOException e){
            Logger.i(Logger.TAG,"Can not connect to the server");
            throw new ClientException(ErrorType.SERVER,e.getMessage());
        }
    }

    /**
     * Opens but does not connect. A malformed url throws MalformedURLException, an IOException,
     * and so ends as a SERVER error.
     */
    private static HttpURLConnection createConnection(HttpRequest request) throws IOException {

        ClientConfig config = request.getConfig();
        SSLSocketFactory sslSocketFactory = config.getSslSocketFactory();
        HostnameVerifier hostnameVerifier = config.getHostnameVerifier();
        int connectTimeout = config.getConnectTimeout();
        int readTimeout = config.getReadTimeout();

        URL url = new URL(request.getUrl());
        HttpURLConnection connection;
        // The request's protocol, not the url, decides whether the config's TLS settings are
        // applied.
        if (request.getProtocol() == Protocol.HTTPS) {
            HttpsURLConnection httpsConnection = (HttpsURLConnection) url.openConnection();
            // without a configured factory or verifier the platform defaults are used
            if (sslSocketFactory != null) {
                httpsConnection.setSSLSocketFactory(sslSocketFactory);
            }
            if (hostnameVerifier != null) {
                httpsConnection.setHostnameVerifier(hostnameVerifier);
            }
            connection = httpsConnection;
        } else {
            connection = (HttpURLConnection) url.openConnection();
        }
        connection.setRequestMethod(request.getHttpMethod().name());
        connection.setConnectTimeout(connectTimeout);
        // Both values are milliseconds taken from ClientConfig.
        connection.setReadTimeout(readTimeout);

        Map<String, String> headers = request.getHeaders();
        applyHeaders(connection, headers);

        return connection;
    }
}
