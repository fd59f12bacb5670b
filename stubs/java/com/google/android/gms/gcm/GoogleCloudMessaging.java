// Stand-in for Google Cloud Messaging (push registration: hands out a new registration id, no network)
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    /**
     * senderIds are ignored here, unlike the real register.
     */
    public String register(String... senderIds) throws IOException {
        return "reg-" + UUID.randomUUID();
    }
}
