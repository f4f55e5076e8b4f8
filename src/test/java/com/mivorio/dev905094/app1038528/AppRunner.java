/*
 * The constructor creates the audio and cache services once and registers their binders, so any
 * bind whose intent matches receives these instances. It then starts an HttpServer on a free local
 * port and sets the JVM's HTTP proxy properties to it, so plain http requests for any host reach
 * its path handlers. Tests call runServices after each action that may start services, and call
 * stop when they finish. The latches let a test hold the stats page or the second half of
 * /slow.mp3 while it checks the state in between.
 */
package com.mivorio.dev905094.app1038528;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * Runs the app's services as Android would under Robolectric: the screen binds the real player and
 * cache services, and every service started is run in turn. Hosts of the example URLs are served by
 * a proxy on this machine; bad.example.org serves a page that is no stats page.
 */
final class AppRunner {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    final AudioCacheService cacheService;
    final HttpServer proxy;
    /** The Accept header of the last audio file request. */
    volatile String lastAccept;
    /** /slow.mp3 sends half its bytes, then waits for releaseRest. */
    final java.util.concurrent.CountDownLatch firstChunkSent = new java.util.concurrent.CountDownLatch(1);
    /**
     * Tests may leave this latch closed; stop opens it.
     */
    final java.util.concurrent.CountDownLatch releaseRest = new java.util.concurrent.CountDownLatch(1);
    /** The stats page is answered once this opens. */
    volatile java.util.concurrent.CountDownLatch statsGate = new java.util.concurrent.CountDownLatch(0);

    /**
     * statsGate starts at a count of 0, so the stats page is answered at once. A test that swaps
     * in a latch of 1 holds the page until it counts down.
     */
    AppRunner() throws Exception {
        TestBroadcasts.resetSingletons();
        audioService = Robolectric.buildService(AudioService.class).create().get();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        // A bind intent that is filterEquals to this one, comparing action, data, type, component
        // and categories but not extras, receives the audio service's binder.
        bind(new Intent("com.mivorio.dev905094.app1038528.audio.action.START", null, app,
                AudioService.class), audioService);
        bind(new Intent(app, AudioCacheService.class), cacheService);
        // Port 0 lets the OS pick a free port, which is read back through getAddress.
        proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/feed.rss", exchange -> {
            byte[] body = PlaylistManagerTest.FEED.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        proxy.createContext("/7.html", exchange -> {
            try {
                // The wait lasts at most 10 seconds and then answers anyway, so a gate that is
                // never opened only delays the handler.
                statsGate.await(10, java.util.concurrent.TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            // Through the proxy, the request line carries the absolute URL with its host, and that
            // is how bad.example.org is told apart.
            byte[] body = (exchange.getRequestURI().toString().contains("bad.example.org")
                    ? "<html><body>Not a stats page</body></html>" : TrackInfoTest.STATS).getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // Each of these paths answers the same 4 bytes as audio/mpeg and records the Accept header
        // of the request.
        for (String file : new String[] {"/audio/evening.mp3", "/ep1.mp3", "/ep2.mp3", "/a.mp3"}) {
            proxy.createContext(file, exchange -> {
                lastAccept = exchange.getRequestHeaders().getFirst("Accept");
                exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, 4);
                exchange.getResponseBody().write(new byte[] {1, 2, 3, 4});
                exchange.close();
            });
        }
        // /page.html sends the same 4 bytes under an HTML content type, as a non-audio answer.
        proxy.createContext("/page.html", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write(new byte[] {1, 2, 3, 4});
            exchange.close();
        });
        proxy.createContext("/slow.mp3", exchange -> {
            // The handler announces 2000 bytes but sends only 1000, flushes and then signals
            // firstChunkSent, so a test can act mid-download. The other 1000 bytes follow after
            // releaseRest, or after the 10-second timeout.
            exchange.sendResponseHeaders(200, 2000);
            OutputStream out = exchange.getResponseBody();
            out.write(new byte[1000]);
            out.flush();
            firstChunkSent.countDown();
            try {
                releaseRest.await(10, java.util.concurrent.TimeUnit.SECONDS);
                out.write(new byte[1000]);
            } catch (Exception ignored) {
            }
            exchange.close();
        });
        proxy.start();
        // These are JVM-wide settings: every http URLConnection in the process goes through the
        // server until stop clears them.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(proxy.getAddress().getPort()));
    }

    private final java.util.List<Intent> bindIntents = new java.util.ArrayList<>();

    private void bind(Intent intent, Service service) {
        // The intent is kept so that runServices can skip the bind intents Robolectric lists among
        // started services.
        bindIntents.add(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, service.getClass()), service.onBind(intent));
    }

    private boolean isBind(Intent intent) {
        for (Intent bind : bindIntents) {
            if (bind.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    /** Also serves /a.mp3, /page.html and /slow.mp3 directly, at this address. */
    String base() {
        // The address of the server itself; the proxy properties are not needed to reach it.
        return "http://127.0.0.1:" + proxy.getAddress().getPort();
    }

    void stop() {
        // The latch is opened first, so a /slow.mp3 handler that is still waiting finishes instead
        // of holding its thread for the full 10 seconds.
        releaseRest.countDown();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        proxy.stop(0);
    }

    /**
     * Runs every started service, and what they start in turn, until none is left. Robolectric
     * lists a bind among the started services; a bind starts nothing.
     */
    void runServices() throws Exception {
        // onHandleIntent is protected, so it is reached by reflection. Calling it directly runs
        // the IntentService work on the test thread, one intent at a time.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        // The main looper is idled first, so that queued main-thread work which starts services
        // has already run.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // The loop polls until the queue is empty, so services started by earlier services are
        // picked up in the same call.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (isBind(intent)) {
                continue;
            } else if (type == AudioService.class) {
                // The audio and cache services reuse the bound instances, so started commands and
                // bound clients see the same state.
                audioService.onStartCommand(intent, 0, 1);
            } else if (type == AudioCacheService.class) {
                cacheService.onStartCommand(intent, 0, 1);
            } else {
                // Every other service is built fresh for its intent, created, and has its intent
                // handled synchronously.
                handle.invoke(Robolectric.buildService(type.asSubclass(Service.class), intent)
                        .create().get(), intent);
            }
            // Idling after each intent delivers the broadcasts and callbacks the service posted
            // before the next intent runs.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
