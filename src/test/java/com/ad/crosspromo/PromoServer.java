package com.ad.crosspromo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.ad.example.Events;
import com.ad.example.ExampleActivity;
import com.ad.wrapper.AdInstance;
import com.ad.wrapper.Rx;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * A campaign server on 127.0.0.1: serves the files put in it, 404 for others, and records every
 * requested path.
 */
final class PromoServer {

    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    final List<String> hits = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    PromoServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.add(exchange.getRequestURI().getPath());
            byte[] body = files.get(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void put(String path, String text) {
        files.put(path, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A tiny PNG at the path.
     */
    void image(String path) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        files.put(path, png.toByteArray());
    }

    /**
     * A campaign list entry; the media keys and paths come in pairs.
     */
    String entry(String adViewKey, String name, int weight, String... media) {
        StringBuilder json = new StringBuilder("{\"ad_view_key\": \"" + adViewKey + "\", \"market_url\": \"market://details?id="
                + name + "\", \"click_url\": \"" + url("/click_" + name) + "\", \"imp_url\": \"" + url("/imp_" + name)
                + "\", \"width\": 320, \"height\": 50, \"banner_r\": 4, \"weight\": " + weight);
        for (int i = 0; i < media.length; i += 2) json.append(", \"").append(media[i]).append("\": \"").append(media[i + 1]).append('"');
        return json.append('}').toString();
    }

    /**
     * Creates the example app with every cross promo wanted and the list at the path, and starts it
     * once the campaigns are cached: AdManager looks for them a second after it sees the app (the
     * looper stays still until then), and stops looking, as the hard promo is there.
     */
    ActivityController<ExampleActivity> startApp(String listPath, Predicate<AdInstance> cached) throws InterruptedException {
        ExampleActivity.keysJson = "{\"crosspromo_parameters\": {\"standard\": true, \"interstitial\": true, \"video\": true},"
                + " \"crosspromo_url\": \"" + url(listPath) + "\"}";
        ActivityController<ExampleActivity> app = Robolectric.buildActivity(ExampleActivity.class).create();
        until(() -> cached.test(AdInstance.getInstance(app.get())), false);
        return app.start().resume().visible();
    }

    /**
     * The app's show_interstitial: builds the screen AdManager starts, which hits its imp_url.
     */
    <T extends Activity> ActivityController<T> show(Events events, Activity app, Class<T> screen, String name) throws InterruptedException {
        assertEquals(true, events.await("interstitial_ready").get("value"));
        Rx.publish(Rx.SHOW_INTERSTITIAL, "test");
        events.await(Rx.PROMO_SHOWN);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        ActivityController<T> shown = Robolectric.buildActivity(screen, intent).setup();
        awaitHit("/imp_" + name);
        return shown;
    }

    /**
     * A click on the view opens the entry's market_url from the activity and hits its click_url.
     */
    void click(View view, Activity activity, String name) throws InterruptedException {
        view.performClick();
        assertEquals(Uri.parse("market://details?id=" + name), shadowOf(activity).getNextStartedActivity().getData());
        awaitHit("/click_" + name);
    }

    void awaitHit(String path) throws InterruptedException {
        until(() -> hits.contains(path), true);
    }

    /**
     * Waits up to 10 s for the condition, running the main looper meanwhile only when asked.
     */
    static void until(BooleanSupplier condition, boolean looper) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            if (looper) Events.run(20); else Thread.sleep(20);
        }
    }

    void stop() {
        server.stop(0);
    }
}
