/*
 * Stand-in for Google Cloud Messaging, which no package registry serves: it lets the push
 * registration run. A token is made here from the sender id and a random part; nothing is sent.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static GoogleCloudMessaging instance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    /** A new registration token for the sender ids. */
    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        return senderIds[0] + ":" + UUID.randomUUID();
    }
}
