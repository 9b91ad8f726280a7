/*
 * Holds everything one HTTP call needs and runs it through a RequestTask, either on the shared
 * task executor or on the calling thread. Both entry points first record the parser and execution
 * mode and register the request in TaskManager, and only then start the task, so the getters
 * return them while it runs. Cancelling only sets a flag, which takes effect where checkCancelled
 * is called. Besides the per-run parser and mode, the URL is the only value that changes after
 * construction.
 */
package net.jalvovia.model;

import net.jalvovia.ClientConfig;
import net.jalvovia.error.ClientException;
import net.jalvovia.error.ErrorType;
import net.jalvovia.internal.RequestTask;
import net.jalvovia.internal.TaskExecutor;
import net.jalvovia.listener.ResponseParser;
import net.jalvovia.listener.RetryListener;
import net.jalvovia.listener.RetryPolicy;
import net.jalvovia.model.body.RequestBody;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.FutureTask;

/**
 * A built request. execute runs it once with the given parser.
 */
public class HttpRequest {

    private final ClientConfig config;
    private String url;
    private final String tag;
    private final Map<String, String> queryParams;
    private final Map<String, String> headers;
    private final RequestBody body;
    /**
     * volatile so a cancel from another thread is seen by the executing thread.
     */
    private volatile boolean cancelled;
    private volatile boolean finished;
    private final RetryPolicy retryPolicy;
    /**
     * Held weakly, so keeping the request does not keep the listener alive; get() returns null
     * once the listener has been collected.
     */
    private final WeakReference<RetryListener> retryListener;
    private final HttpMethod httpMethod;
    private final Protocol protocol;
    private final int retries;
    /**
     * Null until start runs. Each execution sets it, so running the request again replaces the
     * earlier parser.
     */
    private ResponseParser responseParser;
    /**
     * Stays ASYNC until execute or executeSync calls start.
     */
    private ExecutionMode executionMode = ExecutionMode.ASYNC;

    public HttpRequest(ClientConfig config, String url, String tag, Map<String, String> queryParams,
                       Map<String, String> headers, RequestBody body, boolean cancelled,
                       RetryPolicy retryPolicy, WeakReference<RetryListener> retryListener,
                       HttpMethod httpMethod, Protocol protocol, int retries) {
        this.config = config;
        this.url = url;
        this.tag = tag;
        this.queryParams = queryParams;
        this.headers = headers;
        this.body = body;
        // A request built with cancelled set to true fails with CANCEL at its first
        // checkCancelled.
        this.cancelled = cancelled;
        this.retryPolicy = retryPolicy;
        this.retryListener = retryListener;
        this.httpMethod = httpMethod;
        this.protocol = protocol;
        this.retries = retries;
    }

    /**
     * Runs on the task executor. The parser's callbacks come on the main thread.
     */
    public void execute(ResponseParser parser) {
        start(parser, ExecutionMode.ASYNC);
        // The parser and mode are stored before the task is handed to the executor, so the task
        // never starts without them.
        TaskExecutor.getInstance().execute(new FutureTask<Void>(new RequestTask(this), null));
    }

    /**
     * Runs on the calling thread, which gets the parser's callbacks before this returns.
     */
    public void executeSync(ResponseParser parser) {
        start(parser, ExecutionMode.SYNC);
        new RequestTask(this).run();
    }

    /**
     * HttpRequest does not override equals or hashCode, so TaskManager's set holds this exact
     * instance, and adding it again while it is registered adds no duplicate.
     */
    private void start(ResponseParser parser, ExecutionMode mode) {
        this.responseParser = parser;
        this.executionMode = mode;
        TaskManager.getInstance().add(this);
    }

    /**
     * Takes effect at the next checkCancelled, and the parser gets a CANCEL error.
     */
    public void cancel() {
        // Only sets the flag; nothing here interrupts a connection that is already blocking.
        cancelled = true;
    }

    public void checkCancelled() throws ClientException {
        if (cancelled) {
            throw new ClientException(ErrorType.CANCEL, "the request has been cancelled");
        }
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public ClientConfig getConfig() {
        return config;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Set by a redirect before the connection is reopened.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public RequestBody getBody() {
        return body;
    }

    public RetryPolicy getRetryPolicy() {
        return retryPolicy;
    }

    public WeakReference<RetryListener> getRetryListener() {
        return retryListener;
    }

    public HttpMethod getHttpMethod() {
        return httpMethod;
    }

    public Protocol getProtocol() {
        return protocol;
    }

    public int getRetries() {
        return retries;
    }

    public ResponseParser getResponseParser() {
        return responseParser;
    }

    public ExecutionMode getExecutionMode() {
        return executionMode;
    }
}
