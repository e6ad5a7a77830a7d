package com.peldeto.ngage.core.messaging;

/**
 * Chat state shared across the app.
 */
public class BaseApp {
    /** Thread id of the chat open on screen, "" when none. */
    public static String activeChatId = "";
}
