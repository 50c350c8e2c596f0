package com.ad.example;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ad.wrapper.Wrapper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records every event on Wrapper.events. Events reach subscribers on the main looper, so waiting
 * runs it, its clock moving with real time.
 */
public final class Events {

    public final List<Map<String, Object>> seen = new CopyOnWriteArrayList<>();

    public Events() {
        Wrapper.events.subscribe(seen::add);
    }

    public List<Map<String, Object>> all(String id) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> event : seen) {
            if (id.equals(event.get("id"))) found.add(event);
        }
        return found;
    }

    /**
     * The first event with the id after the given number of earlier ones, waiting up to 10 s.
     */
    public Map<String, Object> await(String id, int earlier) {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
            List<Map<String, Object>> found = all(id);
            if (found.size() > earlier) return found.get(earlier);
            run(20);
        }
        fail("no " + id + " after " + earlier + " earlier ones; seen: " + seen);
        return null;
    }

    public Map<String, Object> await(String id) {
        return await(id, 0);
    }

    /**
     * Runs the main looper for about the given real time.
     */
    public static void run(long millis) {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
