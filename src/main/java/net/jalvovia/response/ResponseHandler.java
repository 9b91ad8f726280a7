/*
 * Runs inside RequestTask's loop on the request's thread. It fills the given HttpResponse with
 * status, headers, length, encoding and type, then branches on the status. A 2xx body is
 * decompressed according to Content-Encoding, read fully into memory, turned into T by parseBytes
 * and passed through identity before being stored as data. Codes outside 200-399 throw a
 * ClientException holding the status and message. Timeouts, other IO errors and bad redirect URIs
 * become TIMEOUT, SERVER and MANUAL errors. The cancelled flag is checked before the status is
 * read and after each body chunk.
 */
package net.jalvovia.response;

import net.jalvovia.error.ClientException;
import net.jalvovia.error.ErrorType;
import net.jalvovia.header.Header;
import net.jalvovia.listener.ResponseParser;
import net.jalvovia.log.Logger;
import net.jalvovia.model.HttpRequest;
import net.jalvovia.result.HttpResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * Reads a server response into an {@link HttpResponse}. A 3xx response updates the
 * request url and is signalled with a {@link ErrorType#REDIRECT} error.
 *
 * @param <T>
 *            The type of the result
 */
public abstract class ResponseHandler<T> implements ResponseParser<T> {
    /**
     * volatile so that a value written on another thread is seen by the thread reading the body.
     */
    private volatile boolean cancelled;

    public ResponseHandler() {
    }

    @Override
    public HttpResponse<T> parse(HttpURLConnection connection, HttpRequest request, HttpResponse response) throws ClientException {
        try {
            this.checkCancelled();
            request.getRetries();
            int statusCode = connection.getResponseCode();
            response.setStatusCode(statusCode);

            List<Header> headers = new ArrayList<Header>();
            Map headerFields = connection.getHeaderFields();
            Set keySet = headerFields.keySet();
            Iterator keyIterator = keySet.iterator();

            while (keyIterator.hasNext()) {
                Object key = keyIterator.next();
                // HttpURLConnection files the status line under a null key, which is skipped. A
                // header with several values yields one Header per value.
                if (key != null) {
                    List values = (List) headerFields.get(key);
                    if (values != null) {
                        Iterator valueIterator = values.iterator();
                        while (valueIterator.hasNext()) {
                            String value = (String) valueIterator.next();
                            headers.add(new Header((String) key, value));
                        }
                    }
                }
            }

            response.setHeaders(headers);

            // getContentLength gives -1 when the length is unknown.
            long len = Long.valueOf(connection.getContentLength());
            response.setContentLength(len);
            String encoding = connection.getContentEncoding();
            response.setContentEncoding(encoding);
            String type = connection.getContentType();
            response.setContentType(type);

            //200-299 response
            if (statusCode >= HttpURLConnection.HTTP_OK && statusCode <= 299) {
                String contentEncoding = connection.getContentEncoding();
                InputStream is;
                // gzip and deflate are unwrapped here, so parseBytes always sees decoded bytes.
                if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                    is = new GZIPInputStream(connection.getInputStream());
                } else if (contentEncoding != null
                        && contentEncoding.equalsIgnoreCase("deflate")) {
                    is = new InflaterInputStream(connection.getInputStream());
                } else {
                    is = connection.getInputStream();
                }
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[2048];
                int length;
                try {
                    // Reads 2048-byte chunks until -1. A cancel thrown mid-body still closes the
                    // stream through finally.
                    while ((length = is.read(buffer)) != -1) {
                        this.checkCancelled();
                        baos.write(buffer, 0, length);
                    }
                } finally {
                    is.close();
                }
                baos.flush();
                baos.close();
                byte[] responseBody = baos.toByteArray();
                T result = parseBytes(responseBody);
                //if want to do something else,process result in subclasses
                // The data stored is the result parsed from the decoded body.
                response.setData(identity(result));
                return response;
            } else if (statusCode >= HttpURLConnection.HTTP_MULT_CHOICE && statusCode <= 399) {
                String location = connection.getHeaderField("Location");
                // Without a usable Location header the url stays the same, so the next pass in
                // RequestTask requests it again.
                if (location != null && location.length() > "".length()) {
                    // A location not starting with "http" becomes the path on the original scheme,
                    // host and port. A path without a leading slash raises URISyntaxException.
                    if (!location.toLowerCase().startsWith("http")) {
                        URI originalURI = new URI(request.getUrl());
                        // For a location such as /b?y=2, queryStart is 2 and the path is /b. The
                        // URI is built from the original scheme, host and port (a port of -1 is
                        // left out), and ?y=2 is appended afterwards.
                        int queryStart = location.indexOf('?');
                        String path = queryStart < 0 ? location : location.substring(0, queryStart);
                        URI redirectURI = new URI(originalURI.getScheme(), null, originalURI.getHost(), originalURI.getPort(), path, null, null);
                        location = queryStart < 0 ? redirectURI.toString() : redirectURI.toString() + location.substring(queryStart);
                    }
                    // The next ConnectionOpener.open in RequestTask's loop uses this updated url.
                    request.setUrl(location);
                }

                Logger.i(Logger.TAG, "Redirect");
                // Carries the response so that RequestTask.shouldRedirect can read and raise its
                // redirect count.
                throw new ClientException(ErrorType.REDIRECT, "try to redirect!",response);
            } else {
                //other response,throw it
                throw new ClientException(statusCode, connection.getResponseMessage(),response);
            }
        } catch (InterruptedIOException e) {
            // Caught before IOException because it is a subclass. Read and connect timeouts
            // therefore become TIMEOUT and go to the retry policy.
            Logger.i(Logger.TAG, "Timed out");
            throw new ClientException(ErrorType.TIMEOUT,e.getMessage());
        } catch (IOException e) {
            Logger.i(Logger.TAG, "Server error");
            // Other IO failures, including a failed connect, become SERVER, which RequestTask
            // returns without retrying.
            throw new ClientException(ErrorType.SERVER,e.getMessage());
        } catch (URISyntaxException e) {
            Logger.i(Logger.TAG, "URI syntax error");
            throw new ClientException(ErrorType.MANUAL,e.getMessage());
        }

    }

    /**
     * If you want to do something else with the response ,do it here.
     * */
    public T identity(T result) {
        // Returns the result unchanged. Subclasses can override it to transform the value before
        // it is stored.
        return result;
    }

    /**
     * Process the response bytes of a 2xx response.
     */
    protected abstract T parseBytes(byte[] bytes);

    protected void checkCancelled() throws ClientException {
        // The CANCEL error this throws reaches deliver, which sends it straight to onError without
        // asking the RetryListener.
        if (this.cancelled) {
            throw new ClientException(ErrorType.CANCEL, "the request has been cancelled");
        }
    }
}
