/*
 * Mutable record that the caller fills with the action and then completes with prepare before
 * passing it to UserTracker.
 */
package com.peldeto.ngage.tracking;

import com.peldeto.ngage.core.AppSettings;
import com.peldeto.ngage.core.LKApp;

/**
 * One user action on a kast, to report to the server.
 */
public class UserTrackingItem {
    public long kastId;
    public int actionType;
    public String url = "";
    public String channelKey = "";
    public long contentId;
    public long channelId;
    public long userId;
    public String deviceId;
    public String date;

    /** Fills who did it and when. */
    public void prepare() {
        AppSettings settings = LKApp.instance.settings;
        // A user id the caller has set is kept; only 0 falls back to the settings' user id.
        if (userId == 0) {
            userId = settings.userId;
        }
        // Device id and date are always overwritten, even if they were already set.
        deviceId = settings.deviceId;
        date = settings.getDateTimestamp();
    }
}
