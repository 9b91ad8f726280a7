/*
 * Tests the request library's client against a MockWebServer on loopback. Each test queues canned
 * responses, builds a request from a shared ClientConfig with a 2 s connect timeout and a 300 ms
 * read timeout, and waits on a handler until the library calls back. RecordingHandler keeps the
 * body or the ClientException, counts the callbacks and notes whether they ran on the main looper;
 * its await pumps that looper because the answers are posted there. The cases cover headers from
 * setParams, a POST body with its content type, one retry after a read timeout, HTTP error status,
 * redirect limits, non-HTTP URLs, and a handler that parses the body itself.
 */
package net.jalvovia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import net.jalvovia.error.ClientException;
import net.jalvovia.error.ErrorType;
import net.jalvovia.model.body.RequestBody;
import net.jalvovia.response.ByteArrayResponseHandler;
import net.jalvovia.response.ResponseHandler;
import net.jalvovia.result.HttpResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HttpClientTest {

    private MockWebServer server;
    private ClientConfig config;

    @Before
    public void setUp() throws IOException {
        server = new MockWebServer();
        // Port 0 lets the system pick a free port on 127.0.0.1.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // The short read timeout lets the NO_RESPONSE cases end within a fraction of a second per
        // attempt.
        config = new ClientConfigBuilder().setConnectTimeout(2000).setReadTimeout(300).build();
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    /** Records what the library hands over, and on which thread. */
    static class RecordingHandler extends ByteArrayResponseHandler {
        /**
         * Volatile so that values written by the callback are visible to the test thread that
         * polls them.
         */
        volatile byte[] data;
        volatile ClientException error;
        volatile boolean onMainThread;
        volatile int calls;

        @Override
        public void onSuccess(byte[] data, HttpResponse response) {
            this.data = data;
            record();
        }

        @Override
        public void onError(ClientException error) {
            this.error = error;
            record();
        }

        private void record() {
            // The callback runs on the main thread exactly when its looper is the main looper.
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
            calls++;
        }

        /** Runs the main looper until a callback came, 10 s at most. */
        RecordingHandler await() throws InterruptedException {
            // The loop stops at the first callback or after 10 s; the assertion then fails both
            // when none came and when more than one had already come.
            long end = System.currentTimeMillis() + 10_000;
            while (calls == 0 && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertEquals("callbacks", 1, calls);
            return this;
        }
    }

    @Test
    public void getAndPostReachTheServerAndAnswerOnTheMainThread() throws Exception {
        server.enqueue(new MockResponse().setBody("[\"speaker\"]"));
        server.enqueue(new MockResponse().setResponseCode(201).setBody("{\"id\":7}"));

        RecordingHandler getHandler = new RecordingHandler();
        config.newGetRequest()
                .setUrl(server.url("/devices?page=1").toString())
                .setParams(Collections.singletonMap("X-Token", "abc"))
                .build()
                .execute(getHandler);
        getHandler.await();

        RecordedRequest get = server.takeRequest(1, TimeUnit.SECONDS);
        assertEquals("GET", get.getMethod());
        assertEquals("/devices?page=1", get.getPath());
        assertEquals("abc", get.getHeader("X-Token"));
        assertArrayEquals("[\"speaker\"]".getBytes(StandardCharsets.UTF_8), getHandler.data);
        assertNull(getHandler.error);
        assertTrue(getHandler.onMainThread);

        RecordingHandler postHandler = new RecordingHandler();
        config.newPostRequest()
                .setUrl(server.url("/devices").toString())
                .setBody(json("{\"name\":\"kitchen\"}"))
                .build()
                .execute(postHandler);
        postHandler.await();

        RecordedRequest post = server.takeRequest(1, TimeUnit.SECONDS);
        assertEquals("POST", post.getMethod());
        assertEquals("application/json", post.getHeader("Content-Type"));
        assertEquals("{\"name\":\"kitchen\"}", post.getBody().readUtf8());
        assertArrayEquals("{\"id\":7}".getBytes(StandardCharsets.UTF_8), postHandler.data);
        assertTrue(postHandler.onMainThread);
    }

    @Test
    public void aTimeoutIsRetriedOnce() throws Exception {
        // NO_RESPONSE reads the request but never answers, so the 300 ms read timeout fires; the
        // retry gets the second queued answer, which makes 2 requests in total.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        server.enqueue(new MockResponse().setBody("late"));

        RecordingHandler handler = new RecordingHandler();
        config.newGetRequest().setUrl(server.url("/slow").toString()).build().execute(handler);
        handler.await();

        assertEquals(2, server.getRequestCount());
        assertArrayEquals("late".getBytes(StandardCharsets.UTF_8), handler.data);
    }

    @Test
    public void aSecondTimeoutEndsInATimeoutError() throws Exception {
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        // This answer is never requested: a count of 2 shows that the library retries only once.
        server.enqueue(new MockResponse().setBody("never asked"));

        RecordingHandler handler = new RecordingHandler();
        config.newGetRequest().setUrl(server.url("/slow").toString()).build().execute(handler);
        handler.await();

        assertEquals(2, server.getRequestCount());
        assertNull(handler.data);
        // The timeout error is delivered on the main thread just like a success.
        assertEquals(ErrorType.TIMEOUT, handler.error.type);
        assertTrue(handler.onMainThread);
    }

    @Test
    public void aHandlerThatParsesTheBodyGetsWhatItParsed() throws Exception {
        server.enqueue(new MockResponse().setBody("kitchen"));
        String[] received = new String[1];
        // parseBytes turns the raw body into the handler's type, and onSuccess receives that
        // value, "kitchen" upper-cased.
        config.newGetRequest().setUrl(server.url("/name").toString()).build().execute(new ResponseHandler<String>() {
            @Override
            protected String parseBytes(byte[] bytes) {
                return new String(bytes, StandardCharsets.UTF_8).toUpperCase();
            }

            @Override
            public void onSuccess(String data, HttpResponse response) {
                received[0] = data;
            }

            @Override
            public void onError(ClientException error) {
                received[0] = "error " + error.type;
            }
        });
        // Up to 1000 rounds of 10 ms, the same 10 s bound that await uses.
        for (int i = 0; i < 1000 && received[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        assertEquals("KITCHEN", received[0]);
    }

    /** 308 is left to the library by HttpURLConnection, which follows 301-307 itself; the query stays. */
    @Test
    public void aRelativeRedirectIsFollowedOnceOnly() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(308).setHeader("Location", "/moved?page=2"));
        server.enqueue(new MockResponse().setBody("here"));

        RecordingHandler handler = new RecordingHandler();
        config.newGetRequest().setUrl(server.url("/old").toString()).build().execute(handler);
        handler.await();
        assertNull(handler.error);
        assertEquals("/old", server.takeRequest().getPath());
        // The library rebuilds the target from the relative Location, keeping its query.
        assertEquals("/moved?page=2", server.takeRequest().getPath());
        assertArrayEquals("here".getBytes(StandardCharsets.UTF_8), handler.data);

        // A second 308 in a row is not followed: the chain /old, /a, /b ends in a REDIRECT error
        // after 2 requests, 4 in total together with the first case.
        server.enqueue(new MockResponse().setResponseCode(308).setHeader("Location", "/a"));
        server.enqueue(new MockResponse().setResponseCode(308).setHeader("Location", "/b"));
        RecordingHandler second = new RecordingHandler();
        config.newGetRequest().setUrl(server.url("/old").toString()).build().execute(second);
        second.await();
        assertEquals(ErrorType.REDIRECT, second.error.type);
        assertEquals(4, server.getRequestCount());
    }

    @Test
    public void anErrorStatusComesToOnErrorWithItsCode() throws Exception {
        // An error status is not retried: one request, and the 404 comes back as a SERVER error
        // with its code.
        server.enqueue(new MockResponse().setResponseCode(404).setBody("no such device"));

        RecordingHandler handler = new RecordingHandler();
        config.newGetRequest().setUrl(server.url("/devices/9").toString()).build().execute(handler);
        handler.await();

        assertNotNull(handler.error);
        assertEquals(ErrorType.SERVER, handler.error.type);
        assertEquals(404, handler.error.code);
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void aUrlThatIsNotHttpFailsWithoutAConnection() throws Exception {
        RecordingHandler handler = new RecordingHandler();
        // The ftp scheme is rejected before any connection is made, as a MANUAL error, so the
        // server sees no request.
        config.newGetRequest().setUrl("ftp://127.0.0.1/file").build().execute(handler);
        handler.await();

        assertEquals(ErrorType.MANUAL, handler.error.type);
        assertEquals(0, server.getRequestCount());
    }

    /**
     * The body writes the text as UTF-8, and its content type becomes the request's Content-Type
     * header.
     */
    static RequestBody json(final String text) {
        return new RequestBody() {
            @Override
            public String getContentType() {
                return "application/json";
            }

            @Override
            public void writeTo(OutputStream os) throws IOException {
                os.write(text.getBytes(StandardCharsets.UTF_8));
            }
        };
    }
}
