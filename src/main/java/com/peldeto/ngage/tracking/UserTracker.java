/*
 * Builds a fixed-order lkkast XML message from a UserTrackingItem and hands it to
 * AppSettings.sendMessage as type 10, but only when config has enabled set to true.
 */
package com.peldeto.ngage.tracking;

import android.text.TextUtils;

import com.peldeto.ngage.core.LKApp;

import org.json.JSONObject;

/**
 * Reports user actions to the server while the tracking settings let it.
 */
public class UserTracker {
    /** The message type of a tracked action. */
    public static final int MTYPE = 10;

    public static void track(UserTrackingItem item, JSONObject config) {
        // Fire-and-forget variant that is never ackable.
        trackWithOption(item, false, config);
    }

    /** Sends the item; an ackable one is kept until the server acknowledges it. */
    public static void trackWithOption(UserTrackingItem item, boolean ackable, JSONObject config) {
        // A null config, or an enabled flag that is missing or false, drops the item silently.
        if (config == null || !config.optBoolean("enabled")) {
            return;
        }
        // Only channelKey and url are escaped; the other fields are numbers or are set by prepare,
        // which must run first or deviceid and date read "null".
        String message = "<lkkast><mtype>" + MTYPE + "</mtype><deviceid>" + item.deviceId + "</deviceid><userid>"
                + item.userId + "</userid><actiontype>" + item.actionType + "</actiontype><kastid>" + item.kastId
                + "</kastid><contentid>" + item.contentId + "</contentid><channelid>" + item.channelId
                + "</channelid><channelkey>" + TextUtils.htmlEncode(item.channelKey) + "</channelkey><url>"
                + TextUtils.htmlEncode(item.url) + "</url><date>" + item.date + "</date></lkkast>";
        LKApp.instance.settings.sendMessage(message, MTYPE, "USER_TRACK", ackable, "");
    }
}
