/*
 * Runs JsonServerAsync against HTTPS servers on this machine: a StubServer for commands and an
 * echo server whose replies the test writes. Callbacks append labelled strings to a blocking queue
 * from any thread, and the test polls that queue with a timeout.
 */
package com.evsalor.bonusmoney.bonusscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Looper;

import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class JsonServerAsyncTest {
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();
    private final JsonServerAsync server = new JsonServerAsync();

    @Test
    public void commandIsAnsweredOnTheWorkerThreadOrFails() throws Exception {
        StubServer stub = new StubServer(443);
        send(new JSONObject().put("commandId", "30").put("adminLogin", "kolos-admin").put("adminPassword", "hleb456"));
        // The worker prefix means the success callback ran on a thread other than the main
        // looper's.
        assertEquals("worker: Yes Олег Морозов", results.poll(10, TimeUnit.SECONDS));

        // A request replaced by a newer one, or stopped, runs no callback when its reply comes.
        synchronized (stub) {
            // StubServer.handle is synchronized, so while the test holds the stub's monitor both
            // requests wait at the stub; once it is released, the queue must hold the second
            // admin's reply.
            send(new JSONObject().put("commandId", "30").put("adminLogin", "kolos-admin").put("adminPassword", "hleb456"));
            send(new JSONObject().put("commandId", "30").put("adminLogin", "zerno-admin").put("adminPassword", "kofe123"));
        }
        assertEquals("worker: Yes Ирина Соколова", results.poll(10, TimeUnit.SECONDS));
        synchronized (stub) {
            send(new JSONObject().put("commandId", "30").put("adminLogin", "kolos-admin").put("adminPassword", "hleb456"));
            // Stopped while its reply is still held back, so the one-second poll must stay empty.
            server.stopLoad();
        }
        assertNull(results.poll(1, TimeUnit.SECONDS));

        stub.stop();
        // With the server stopped the connection fails, and that must reach the error callback.
        send(new JSONObject().put("commandId", "33"));
        assertEquals("error", results.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void nestedObjectsAndArrayRepliesAreRead() throws Exception {
        // Sends the request's reply string back as the raw body, letting the test pick any shape,
        // a top-level array included; JSONException is wrapped because handle may only throw
        // IOException.
        HttpsServer echo = StubServer.listen(443, exchange -> {
            byte[] body;
            try {
                body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                        .getString("reply").getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        try {
            send(new JSONObject().put("reply", "{\"n\":1,\"admin\":{\"n\":7,\"ok\":true}}"));
            results.poll(10, TimeUnit.SECONDS);
            server.setObject("admin");
            assertEquals(7, server.getInt("n"));
            assertEquals(true, server.getBoolean("ok"));
            // The test expects a missing object name to send reads back to the top level, where n
            // is 1.
            server.setObject("missing");
            assertEquals(1, server.getInt("n"));

            send(new JSONObject().put("reply", "{\"list\":[{\"n\":3},{\"n\":4}]}"));
            results.poll(10, TimeUnit.SECONDS);
            server.setArray("list");
            String walked = "";
            while (server.next()) walked += server.getInt("n");
            assertEquals("34", walked);

            send(new JSONObject().put("reply", "[{\"n\":1},{\"n\":2}]"));
            results.poll(10, TimeUnit.SECONDS);
            walked = "";
            while (server.next()) walked += server.getInt("n");
            assertEquals("12", walked);
        } finally {
            echo.stop(0);
        }
    }

    private void send(JSONObject command) {
        Thread main = Looper.getMainLooper().getThread();
        server.sendJson(command, null,
                () -> results.add((Thread.currentThread() != main ? "worker: " : "main: ")
                        + server.getString("Authentication") + " " + server.getString("adminName")),
                () -> results.add("error"));
    }
}
