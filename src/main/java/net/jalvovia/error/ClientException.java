/*
 * Carries a request failure tagged with an ErrorType, which RequestTask reads to choose between
 * retrying, redirecting and delivering the error.
 */
package net.jalvovia.error;

import net.jalvovia.result.HttpResponse;

public class ClientException extends Exception {

    public int code;
    public String message = "";
    public String detail = "";
    public ErrorType type;
    public HttpResponse response = new HttpResponse();

    /**
     * Used for status codes outside 200-399: code holds the HTTP status and type is SERVER.
     */
    public ClientException(int code,String message,HttpResponse response) {
        super(message);
        type = ErrorType.SERVER;
        this.code = code;
        this.message = message;
        this.response = response;
    }

    /**
     * This form leaves code at 0 and response as a new empty HttpResponse.
     */
    public ClientException(ErrorType type,String msg) {
        super(msg);
        this.type = type;
        this.detail = msg;
    }
    public ClientException(ErrorType type,String msg,HttpResponse response) {
        super(msg);
        this.type = type;
        this.detail = msg;
        this.response = response;
    }

}
