/*
 * Makes requests for the user through a single instance created on first use; requestPollResults
 * only hands the node, altNode and category to the app's XMPP handler.
 */
package com.peldeto.ngage.core;

import android.content.Context;

/**
 * Requests to the server made on the user's behalf.
 */
public class KastContributionService {
    private static KastContributionService instance;

    public static synchronized KastContributionService getInstance(Context context) {
        if (instance == null) {
            instance = new KastContributionService();
        }
        return instance;
    }

    /** Loads the poll's item from its pub-sub node; its POLL_RESULT is stored as it arrives. */
    public void requestPollResults(String node, String altNode, int category) {
        LKApp.instance.xmppHandler.loadPubSubItem(node, altNode, category);
    }
}
