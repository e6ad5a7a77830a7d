/*
 * Declares only the callback through which a server acknowledgment of a sent message reaches its
 * sender.
 */
package com.peldeto.ngage.core.messaging;

/**
 * Acknowledgments of the messages sent to the server.
 */
public class AckTracker {

    /** Called once the server has acknowledged a sent message. */
    public interface AckListener {
        void onAckResult(String msg, int type, String uid, String extraInfo);
    }
}
