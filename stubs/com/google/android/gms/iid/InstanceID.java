// Stand-in for Google Play services' InstanceID: hands out a random registration id, as no push
// service is reachable here.
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    public static InstanceID getInstance(Context context) {
        return new InstanceID();
    }

    /**
     * The arguments are ignored, and every call gives a fresh token that is never cached.
     */
    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        return UUID.randomUUID().toString();
    }
}
