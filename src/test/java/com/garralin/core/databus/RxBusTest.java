/*
 * Checks that RxBus hands each action only to a registered method whose annotation names it and
 * whose parameter accepts the data. Deliveries wait for the main looper and come in send order,
 * even when sent from another thread. After unregistering, nothing more is delivered.
 */
package com.garralin.core.databus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RxBusTest {
    private final List<String> calls = new ArrayList<>();

    @RegisterRxBus(method = "plain")
    private void plain() { calls.add("plain"); }

    @RegisterRxBus(method = "count")
    public void count(Integer n) { calls.add("count " + n); }

    @RegisterRxBus(method = "text")
    private void text(String s) { calls.add("text " + s); }

    @Test
    public void actionsReachTheirMethodsOnTheMainThreadUntilUnregistered() throws Exception {
        RxBus bus = RxBus.getInstance();
        bus.register(this);
        // The worker thread is joined before the other sends, so its action is queued first and
        // "count 5" heads the expected list.
        Thread t = new Thread(() -> bus.sendDataActoin(5, "count"));
        t.start();
        t.join();
        bus.sendDataActoin("plain");
        bus.sendDataActoin(7, "text");      // wrong type: not delivered
        bus.sendDataActoin("hi", "text");
        bus.sendDataActoin("hi", "other");
        assertEquals(0, calls.size());       // nothing before the main thread runs
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("count 5", "plain", "text hi"), calls);

        // After this, the later "plain" send must leave the list at the three entries it already
        // holds.
        bus.unRegister(this);
        bus.sendDataActoin("plain");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, calls.size());
    }
}
