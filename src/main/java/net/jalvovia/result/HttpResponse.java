/*
 * Plain holder that a parser fills through its setters. Each field starts at its Java default (0
 * or null), and every value is stored as given, without checks.
 */
package net.jalvovia.result;

import net.jalvovia.header.Header;

import java.util.List;

/**
 * Filled by a ResponseParser. One instance is kept across the redirects of a request.
 *
 * @param <T> the type of the data
 */
public class HttpResponse<T> {

    private int statusCode;
    private List<Header> headers;
    /**
     * A long, so lengths above Integer.MAX_VALUE fit; the value passes through unchecked,
     * negatives included.
     */
    private long contentLength;
    private String contentEncoding;
    private String contentType;
    private T data;
    /**
     * Starts at 0 and changes only through setRedirectCount.
     */
    private int redirectCount;

    public HttpResponse() {
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setHeaders(List<Header> headers) {
        this.headers = headers;
    }

    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }

    public void setContentEncoding(String contentEncoding) {
        this.contentEncoding = contentEncoding;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public int getRedirectCount() {
        return redirectCount;
    }

    public void setRedirectCount(int redirectCount) {
        this.redirectCount = redirectCount;
    }
}
