/*
 * The push server's stand-in, a part of the backend stand-in: the other parts queue pushes (a
 * notification message each), and the push SDK's stand-in takes them, each once.
 */
package com.garralin.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PushPart {
    private final List<Map<String, String>> queued = new ArrayList<>();
    private int sent;

    void register(StubServer server) {
        // GET: the pushes queued since the last take.
        server.handle("/push/take", exchange -> {
            List<Map<String, String>> pushes;
            synchronized (this) {
                pushes = new ArrayList<>(queued);
                queued.clear();
            }
            StubServer.json(exchange, pushes);
        });
    }

    /** Queues a notification message for the task. */
    synchronized void queue(String taskId, String title, String content, String areaCode) {
        Map<String, String> push = new LinkedHashMap<>();
        push.put("messageId", "push" + ++sent);
        push.put("taskId", taskId);
        push.put("title", title);
        push.put("content", content);
        push.put("areaCode", areaCode);
        queued.add(push);
    }
}
