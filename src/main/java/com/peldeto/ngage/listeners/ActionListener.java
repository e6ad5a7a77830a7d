/*
 * Callback that a screen's host implements to receive named fragment actions with their data.
 */
package com.peldeto.ngage.listeners;

import android.os.Bundle;

/**
 * A screen's host hears what its fragment did.
 */
public interface ActionListener {
    void onAction(String action, Bundle data);
}
