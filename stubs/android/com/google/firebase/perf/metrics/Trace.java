/*
 * Stand-in for com.google.firebase.perf.metrics.Trace (Firebase Performance Monitoring), with only
 * the members the app calls. It records its start and stop times and its attributes in memory;
 * attribute values may be null.
 */
package com.google.firebase.perf.metrics;

import java.util.HashMap;
import java.util.Map;

public class Trace {

    private final String name;
    private final Map<String, String> attributes = new HashMap<>();
    private long startTime;
    private long stopTime;

    public Trace(String name) {
        this.name = name;
    }

    public void start() {
        startTime = System.currentTimeMillis();
    }

    public void stop() {
        stopTime = System.currentTimeMillis();
    }

    public void putAttribute(String attribute, String value) {
        attributes.put(attribute, value);
    }
}
