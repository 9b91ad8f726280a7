/*
 * Starts a MockWebServer on loopback with three queued answers: no answer at all, a JSON array,
 * and a 201 with a JSON object. A ClientConfig with a 2 s connect timeout and a 500 ms read
 * timeout builds a GET with an X-Token param and a POST with a JSON RequestBody. Each request runs
 * with a Printer that prints the outcome and whether it arrived on the main thread. Printer.await
 * idles the main looper until its callback has run, so the POST starts only after the GET has
 * finished. Finally, every request the server recorded is printed in order.
 */
package net.jalvovia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import net.jalvovia.error.ClientException;
import net.jalvovia.model.body.RequestBody;
import net.jalvovia.response.ByteArrayResponseHandler;
import net.jalvovia.result.HttpResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

/**
 * A GET and a POST against a loopback server, each answered to a ResponseHandler on the main
 * thread; the GET's first attempt times out and is retried once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpClientExample {

    @Test
    public void getAndPost() throws Exception {
        MockWebServer server = new MockWebServer();
        // NO_RESPONSE keeps the connection open without answering, so the 500 ms read timeout
        // fires, and the retry is served the next queued answer.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE)); // times out
        server.enqueue(new MockResponse().setBody("[\"kitchen\",\"bedroom\"]"));
        server.enqueue(new MockResponse().setResponseCode(201).setBody("{\"id\":7}"));
        // Port 0 picks a free port; server.url builds URLs for it.
        server.start(InetAddress.getByName("127.0.0.1"), 0);

        ClientConfig config = new ClientConfigBuilder().setConnectTimeout(2000).setReadTimeout(500).build();

        Printer get = new Printer("GET");
        // The printout at the end reads X-Token as a header of each recorded request, showing
        // where setParams put it.
        config.newGetRequest()
                .setUrl(server.url("/speakers").toString())
                .setParams(Collections.singletonMap("X-Token", "abc"))
                .build()
                .execute(get);
        // Returns once the GET's callback has run or after ten seconds. The timeout and the retry
        // both happen within this wait.
        get.await();

        Printer post = new Printer("POST");
        // writeTo writes the body into the request stream, and getContentType supplies its type.
        config.newPostRequest()
                .setUrl(server.url("/speakers").toString())
                .setBody(new RequestBody() {
                    @Override
                    public String getContentType() {
                        return "application/json";
                    }

                    @Override
                    public void writeTo(OutputStream os) throws IOException {
                        os.write("{\"name\":\"hall\"}".getBytes(StandardCharsets.UTF_8));
                    }
                })
                .build()
                .execute(post);
        post.await();

        // Expected three: the silent GET, its retry, and the POST.
        System.out.println("server saw " + server.getRequestCount() + " requests (the first GET timed out and was retried once):");
        // Counting down from getRequestCount makes takeRequest, which waits for a request, run
        // exactly once for each request that arrived.
        for (int i = server.getRequestCount(); i > 0; i--) {
            RecordedRequest r = server.takeRequest();
            System.out.println("  " + r.getRequestLine() + " X-Token=" + r.getHeader("X-Token")
                    + " body=" + r.getBody().readUtf8());
        }
        server.shutdown();
    }

    static class Printer extends ByteArrayResponseHandler {
        private final String name;
        /**
         * Set by the callbacks and polled by await's loop; volatile makes a write from any thread
         * visible to that loop.
         */
        private volatile boolean done;

        Printer(String name) {
            this.name = name;
        }

        @Override
        public void onSuccess(byte[] data, HttpResponse response) {
            System.out.println(name + " -> " + new String(data, StandardCharsets.UTF_8)
                    + " (on main thread: " + (Looper.myLooper() == Looper.getMainLooper()) + ")");
            done = true;
        }

        @Override
        public void onError(ClientException error) {
            System.out.println(name + " failed: " + error.type + " " + error.getMessage());
            done = true;
        }

        /** Under Robolectric the test thread is the main thread: run its looper until the answer came. */
        void await() throws InterruptedException {
            // At most ten seconds; after that, await returns even without an answer and the test
            // carries on.
            long end = System.currentTimeMillis() + 10_000;
            while (!done && System.currentTimeMillis() < end) {
                // Runs the work queued on the main looper, then sleeps 10 ms before checking done
                // again.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        }
    }
}
