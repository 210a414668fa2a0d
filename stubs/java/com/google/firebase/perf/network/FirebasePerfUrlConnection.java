// Stand-in for Firebase Performance Monitoring (com.google.firebase:firebase-perf): no instrumentation.
package com.google.firebase.perf.network;

import java.io.IOException;

public class FirebasePerfUrlConnection {

    private FirebasePerfUrlConnection() {
    }

    public static Object instrument(Object connection) throws IOException {
        return connection;
    }
}
