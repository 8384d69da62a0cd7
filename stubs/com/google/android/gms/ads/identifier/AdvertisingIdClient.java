// Stand-in for Google's advertising-id client (play-services-ads-identifier is not served): one random id per process.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient
{
    private static final String ID = UUID.randomUUID().toString();

    public static Info getAdvertisingIdInfo(Context context)
    {
        // Limit-ad-tracking is always false here, whereas the real client reports the user's
        // device setting.
        return new Info(ID, false);
    }

    public static class Info
    {
        private final String id;
        private final boolean limitAdTracking;

        public Info(String id, boolean limitAdTracking)
        {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId()
        {
            return id;
        }

        public boolean isLimitAdTrackingEnabled()
        {
            return limitAdTracking;
        }
    }
}
