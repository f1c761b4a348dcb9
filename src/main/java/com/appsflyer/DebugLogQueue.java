package com.appsflyer;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the latest debug actions, MAX_ITEMS at most, each with the time it was pushed.
 */
public class DebugLogQueue {
    static final int MAX_ITEMS = 100;
    private static final DebugLogQueue instance = new DebugLogQueue();
    private final List<String> items = new ArrayList<String>();

    public static DebugLogQueue getInstance() {
        return instance;
    }

    public synchronized void push(String message) {
        // At the limit the oldest entry goes first, so the list never holds more than MAX_ITEMS.
        if (items.size() == MAX_ITEMS) {
            items.remove(0);
        }
        // Each entry is the push time in milliseconds, a space, then the message.
        items.add(System.currentTimeMillis() + " " + message);
    }
}
