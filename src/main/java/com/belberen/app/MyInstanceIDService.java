/*
 * Receives instance ID token refresh callbacks from Google Play services and does nothing with
 * them.
 */
package com.belberen.app;

import com.google.android.gms.iid.InstanceIDListenerService;

public class MyInstanceIDService extends InstanceIDListenerService {
    @Override
    public void onTokenRefresh() {
    }
}
