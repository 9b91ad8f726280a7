package net.jalvovia.listener;

import net.jalvovia.error.ClientException;
import net.jalvovia.model.HttpRequest;
import net.jalvovia.result.HttpResponse;

import java.net.HttpURLConnection;

/**
 * Reads the response of an open connection and receives the request's outcome.
 *
 * @param <T> the type of the result
 */
public interface ResponseParser<T> {

    HttpResponse<T> parse(HttpURLConnection connection, HttpRequest request, HttpResponse response) throws ClientException;

    void onSuccess(T data, HttpResponse response);

    void onError(ClientException error);
}
