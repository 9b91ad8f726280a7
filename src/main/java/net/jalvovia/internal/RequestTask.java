/*
 * Runs one HttpRequest to completion. execute opens a connection and lets the request's
 * ResponseParser fill a single HttpResponse. It loops on timeouts while the retry policy allows
 * and on redirects while the request's redirect limit allows. The result, the response or a
 * ClientException, goes to deliver, which marks the request finished, removes it from TaskManager
 * and calls onSuccess or onError, giving a RetryListener first refusal on failures. In ASYNC mode
 * delivery is posted through a shared MainThreadHandler; otherwise it runs on the thread that
 * called run.
 */
package net.jalvovia.internal;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import net.jalvovia.error.ClientException;
import net.jalvovia.error.ErrorType;
import net.jalvovia.listener.ResponseParser;
import net.jalvovia.listener.RetryListener;
import net.jalvovia.log.Logger;
import net.jalvovia.model.ExecutionMode;
import net.jalvovia.model.HttpRequest;
import net.jalvovia.model.TaskManager;
import net.jalvovia.result.HttpResponse;

import java.net.HttpURLConnection;

public class RequestTask implements Runnable{
    private HttpRequest request;

    /**
     * Created lazily and shared by every task.
     */
    private static MainThreadHandler mainHandler;

    public RequestTask(HttpRequest request) {
        this.request = request;
    }

    private static Handler getMainHandler() {
        // Holding a class-wide lock means only one handler is created, even when several workers
        // finish at the same moment.
        synchronized (AsyncTask.class) {
            if (mainHandler == null) {
                mainHandler = new MainThreadHandler();
            }
            return mainHandler;
        }
    }

    /**
     * The same response object is reused on every pass, so the redirect count stored on it
     * accumulates across redirects.
     */
    private Object execute(HttpResponse response){
        while (true){
            try {
                HttpURLConnection httpConn = ConnectionOpener.open(request);
                ResponseParser parser = request.getResponseParser();
                parser.parse(httpConn,request,response);
                return response;
            } catch (ClientException e){

                // Only TIMEOUT and REDIRECT loop. Every other type, including CANCEL and SERVER,
                // ends the loop with the error.
                if(e.type == ErrorType.TIMEOUT){
                    if(shouldRetry(e)){
                        continue;
                    } else {
                        return e;
                    }
                } else if(e.type == ErrorType.REDIRECT){

                    if(shouldRedirect(e)) {
                        continue;
                    } else {
                        return e;
                    }

                }  else {
                    return e;
                }
            } catch (Throwable t){
                // Anything else thrown, such as a runtime exception from a parser, becomes UNKNOWN
                // so that deliver still runs.
                Logger.e(Logger.TAG,"unknown exception " + t.toString());
                return new ClientException(ErrorType.UNKNOWN,t.getMessage());
            }
        }
    }

    /**
     * Runs on the main thread in ASYNC mode. A listener returning true from onFailure consumes the
     * error, and the parser then gets no onError. A cancelled request skips the listener.
     */
    void deliver(Object result){

        request.setFinished(true);
        TaskManager.getInstance().remove(request);
        if(result instanceof ClientException){

            ClientException exp = (ClientException) result;

            if(exp.type == ErrorType.CANCEL){
                Logger.i(Logger.TAG,"the request has been cancelled");
                request.getResponseParser().onError(exp);
            } else {

                if(request.getRetryListener() != null){
                    RetryListener listener = request.getRetryListener().get();
                    if(listener != null){
                        boolean consume = listener.onFailure(exp);
                        if(consume)
                        {
                            return;
                        }
                    }
                    request.getResponseParser().onError(exp);
                } else {
                    request.getResponseParser().onError(exp);
                }
            }
        } else {

            HttpResponse response = (HttpResponse) result;
            request.getResponseParser().onSuccess(response.getData(), response);
        }

    }

    void publishProgress(Integer... values){

    }

    private boolean shouldRetry(ClientException error){
        boolean retry = request.getRetryPolicy().shouldRetry(error);
        if(retry){
            Logger.v(Logger.TAG,"Timeout! Attempt retry!");
        }
        return retry;
    }

    private boolean shouldRedirect(ClientException error){
        // Reads the response carried by the REDIRECT error, which is the one execute passed in.
        // With retries 1, count 0 becomes 1 and the redirect is followed. The next redirect finds
        // 1 not below 1, and the error is returned.
        HttpResponse response = error.response;

        int redirectCount = response.getRedirectCount();
        int retries = request.getRetries();
        if(retries > redirectCount){
            response.setRedirectCount(redirectCount + 1);
        } else {
            return false;
        }
        Logger.d(Logger.TAG,"Attempt redirect! " + response.getRedirectCount() + "time");
        Logger.d(Logger.TAG,"Redirect to : " + request.getUrl());
        return true;
    }

    private void postResult(Object result) {
        // Message code 1 makes MainThreadHandler call deliver with data[0], which holds this
        // result.
        Message message = getMainHandler().obtainMessage(1, new TaskMessage(this, result));
        message.sendToTarget();
    }

    @Override
    public void run() {
        HttpResponse response = new HttpResponse();
        Object result = execute(response);
        if(request.getExecutionMode() == ExecutionMode.ASYNC){
            postResult(result);
        } else {
            deliver(result);
        }
    }
}
