/*
 * Each event becomes a fresh map of its properties plus "kind" and "name", appended to one list
 * behind a single shared instance. trackEvent, onEvent and report differ only in the kind they
 * tag. getPendingEvents returns a copy, so callers can read it while new events keep arriving.
 */
package com.ximalaya.reactnative.services.statistics;

import com.ximalaya.reactnative.utils.Logger2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Queues the container's events (load times, landings, config requests, errors) and the events JS
 * sends, until flush writes them to the log.
 */
public class StatisticsManager {
    /**
     * Cap on queued events; once it is reached, each new event first drops the oldest, so the list
     * never exceeds 500.
     */
    private static final int MAX_PENDING = 500;

    private final List<Map<String, Object>> pending = new ArrayList<>();

    private StatisticsManager() {
    }

    public static StatisticsManager getInstance() {
        return Holder.INSTANCE;
    }

    public void trackEvent(String eventName, HashMap<String, Object> props) {
        add("track", eventName, props);
    }

    public void onEvent(String eventName, Map<String, ?> params) {
        add("event", eventName, params);
    }

    public void report(String name, HashMap<String, Object> props) {
        add("report", name, props);
    }

    public synchronized List<Map<String, Object>> getPendingEvents() {
        return new ArrayList<>(pending);
    }

    /**
     * Events are cleared whether or not they were printed, since info writes only when logging is
     * enabled.
     */
    public synchronized void flush() {
        for (Map<String, Object> event : pending) {
            Logger2.info("[stats] " + event);
        }
        pending.clear();
    }

    /**
     * Properties are copied first, so "kind" and "name" replace any same-named keys the caller
     * passed, and the caller's map stays untouched.
     */
    private synchronized void add(String kind, String name, Map<String, ?> props) {
        if (pending.size() >= MAX_PENDING) {
            pending.remove(0);
        }
        HashMap<String, Object> event = new HashMap<>();
        if (props != null) {
            event.putAll(props);
        }
        event.put("kind", kind);
        event.put("name", name);
        pending.add(event);
    }

    private static class Holder {
        private static final StatisticsManager INSTANCE = new StatisticsManager();
    }
}
