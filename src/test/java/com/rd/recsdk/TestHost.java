package com.rd.recsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Plays Android's part for the SDK: its service, its looper, and a live server's odd answers. */
public class TestHost {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<RecSdkService> service;

    /** Hands each intent the SDK started to one RecSdkService, as Android does, then idles. */
    public RecSdkService deliver() {
        Intent intent;
        // getNextStartedService removes each intent, so each is delivered once and the loop ends
        // when the queue is empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // One service takes every intent, created with the first one, as Android keeps a
            // single instance.
            if (service == null) {
                service = Robolectric.buildService(RecSdkService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, 1);
        }
        idle();
        // Null when no intent has ever been delivered.
        return service == null ? null : service.get();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for at most five seconds. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        // Wall-clock time, not looper time, so work on other threads counts against the five
        // seconds.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Sleeping lets other threads progress, and idling then runs what they posted to the
            // main looper.
            Thread.sleep(10);
            idle();
        }
    }

    /**
     * A server on this machine answering each path with the body mapped to it, for the answers
     * that LiveServer never gives (a code other than 200, a body that is not JSON).
     */
    public static HttpServer liveServer(final Map<String, String> bodies) throws IOException {
        // Port 0 takes any free port on the loopback address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = bodies.get(exchange.getRequestURI().getPath());
            byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
            // Unmapped paths get 404. A length of -1 sends no body, which keeps an empty answer
            // from becoming a chunked one.
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // Points the SDK at this server. The property stays set after the server stops.
        System.setProperty("live.server", "http://127.0.0.1:" + server.getAddress().getPort());
        return server;
    }
}
