/*
 * Stand-in for com.google.firebase.perf.FirebasePerformance (Firebase Performance Monitoring),
 * with only the members the app calls: the shared instance and newTrace. Traces are kept in
 * memory; nothing is uploaded.
 */
package com.google.firebase.perf;

import com.google.firebase.perf.metrics.Trace;

public class FirebasePerformance {

    private static FirebasePerformance instance;

    private FirebasePerformance() {
    }

    public static synchronized FirebasePerformance getInstance() {
        if (instance == null) {
            instance = new FirebasePerformance();
        }
        return instance;
    }

    public Trace newTrace(String name) {
        return new Trace(name);
    }
}
