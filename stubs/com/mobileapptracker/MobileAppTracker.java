// Stand-in for the MobileAppTracker ad-attribution SDK, which no registry serves. It reports
// nothing.
package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;

public class MobileAppTracker {
    private static MobileAppTracker instance;

    /**
     * Ignores both keys, which the real SDK uses to identify the advertiser.
     */
    public static void init(Context context, String advertiserId, String conversionKey) {
        instance = new MobileAppTracker();
    }

    public static MobileAppTracker getInstance() {
        return instance;
    }

    public void setGoogleAdvertisingId(String id, boolean limitAdTracking) {
    }

    public void setAndroidId(String androidId) {
    }

    public void setReferralSources(Activity activity) {
    }

    public void measureSession() {
    }
}
