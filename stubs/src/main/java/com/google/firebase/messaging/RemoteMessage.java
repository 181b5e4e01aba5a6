/*
 * Stand-in for Firebase's RemoteMessage: the data it was built with.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data = new HashMap<>();

    public RemoteMessage(Bundle extras) {
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            // Stores any non-null value as text, where Firebase keeps only string values.
            if (value != null) data.put(key, value.toString());
        }
    }

    public Map<String, String> getData() {
        return data;
    }
}
