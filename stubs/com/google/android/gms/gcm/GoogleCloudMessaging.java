// Stand-in for Play services' GoogleCloudMessaging, which no registry serves. register hands back a
// registration token made on this device, as the push service would.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private static GoogleCloudMessaging instance;
    private String token;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    /**
     * Makes the token locally from the first sender id, while Play services fetches one from the
     * GCM servers.
     */
    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        if (token == null) {
            token = senderIds[0] + ":" + UUID.randomUUID();
        }
        return token;
    }
}
