// Stand-in for Google Cloud Messaging's client: push delivery is the host's part, so there is
// nothing to hold; pushes arrive as com.google.android.c2dm.intent.RECEIVE broadcasts.
package com.google.android.gms.gcm;

import android.content.Context;

public class GoogleCloudMessaging {
    /**
     * A new object on every call; the library keeps one shared instance.
     */
    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }
}
