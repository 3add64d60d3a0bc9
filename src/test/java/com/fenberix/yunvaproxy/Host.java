/*
 * Sets up the host app the tests share. The first start creates a BackendServer and a local page
 * server and points the SDK at them; later calls reuse them. Each start closes both proxy layers,
 * idles the looper, clears recorded broadcasts, reinits the SDK, then waits for status 1 and the
 * carrier port in Constants. A single receiver collects local broadcasts into broadcasts, which
 * last, proxyStatus and waitFor read. sendLocal and idle drive the main looper so queued
 * broadcasts get delivered.
 */
package com.fenberix.yunvaproxy;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.fenberix.yunvaproxy.core.FenbeRixProxy;
import com.prinodor.dxtraffic.constants.Constants;
import com.prinodor.dxtraffic.core.TrafficLib;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.BackendServer;

/** The tests' host app: the stand-ins, a local target page, the SDK's local broadcasts. */
public class Host {
    public static final String APP_ID = "test-app";
    public static final String PAGE = "target page";
    /**
     * Null until start first runs; after that every start reuses the same backend and its recorded
     * state.
     */
    public static BackendServer backend;
    public static int targetPort;
    /**
     * Copy-on-write so tests can iterate it while the receiver appends.
     */
    public static final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    private static BroadcastReceiver receiver;

    /** Inits the SDK against the stand-ins as a host app does and waits for the local proxies. */
    public static Application start() throws IOException {
        // The servers start only once; only the page server's port is kept, not the server itself.
        if (backend == null) {
            backend = new BackendServer(APP_ID, "com.example.test", "13900000000");
            HttpServer target = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            target.createContext("/", exchange -> {
                byte[] page = PAGE.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
                exchange.close();
            });
            target.start();
            targetPort = target.getAddress().getPort();
            System.setProperty("dxtraffic.base.url", backend.baseUrl());
        }
        // Set to 60 s (60 * 1000 ms) on every start, whatever an earlier test left in it.
        backend.keyLifetimeMillis = 60 * 1000;
        Application app = RuntimeEnvironment.getApplication();
        // Registered only once, since a second receiver instance would record each broadcast
        // twice.
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    broadcasts.add(intent);
                }
            };
            IntentFilter filter = new IntentFilter(FenbeRixProxy.AGENT_PROXY_STATUS_ACTION);
            filter.addAction(FenbeRixProxy.QUERY_RESULT_ACTION);
            filter.addAction(FenbeRixProxy.AGENT_STATUS_RESULT_ACTION);
            LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        }
        // Both layers are closed and the looper idled before clearing, so broadcasts from the
        // close are gone before init's own arrive.
        FenbeRixProxy.getInstance().closeProxy();
        TrafficLib.getInstance().closeProxy();
        idle();
        broadcasts.clear();
        FenbeRixProxy.getInstance().init(app, APP_ID);
        // Both conditions are required because status 1 alone can arrive before
        // Constants.PROXY_PORT holds the carrier's port.
        waitFor(() -> proxyStatus() == 1 && Constants.PROXY_PORT == backend.carrier().port());
        return app;
    }

    /** The int extra under key of the last local broadcast with this action, or -1. */
    public static int last(String action, String key) {
        // Later matches overwrite earlier ones, so the last broadcast wins; the result is -1 when
        // none matched or the extra is missing.
        int value = -1;
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                value = intent.getIntExtra(key, -1);
            }
        }
        return value;
    }

    /** The last agent.proxy.status broadcast: 1 local proxies started, 0 stopped. */
    public static int proxyStatus() {
        return last(FenbeRixProxy.AGENT_PROXY_STATUS_ACTION, FenbeRixProxy.AGENT_PROXY_STATUS_DATA);
    }

    public static void sendLocal(Intent intent) {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(intent);
        // Idled after sending so the receivers have run before the caller checks state.
        idle();
    }

    /** Runs the main looper, with its clock, until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        // Up to 200 rounds: a 50 ms real sleep gives background threads time, and idleFor moves
        // the looper clock 100 ms so delayed posts run.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Checked once more after the loop, so a timeout fails as an assertion.
        assertTrue(condition.getAsBoolean());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String read(InputStream in) throws IOException {
        // try-with-resources on an existing variable closes the stream once it has been read.
        try (in) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
