/*
 * Checks under Robolectric that the running application starts with its default settings wired
 * into the XMPP handler, and that the poll layout inflates into the app's own view classes. Both
 * tests cast RuntimeEnvironment's application to LKApp, so they rely on LKApp being the
 * application class Robolectric starts.
 */
package com.peldeto.ngage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.peldeto.ngage.core.LKApp;
import com.peldeto.ngage.views.LKTextProgressBar;
import com.peldeto.ngage.views.ThumbMediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsWithItsSettingsAndHandler() {
        LKApp app = (LKApp) RuntimeEnvironment.getApplication();
        // The static instance must be the very object Robolectric created, so code that reaches
        // the app through LKApp.instance sees these same settings.
        assertSame(app, LKApp.instance);
        assertEquals("localhost", app.settings.serverName);
        assertEquals(5222, app.settings.serverPort);
        // assertSame shows the handler holds the same settings object, so later changes made
        // through app.settings are the ones the handler reads.
        assertSame(app.settings, app.xmppHandler.prefs);
        assertNotNull(app.xmppHandler.database);
    }

    @Test
    public void pollLayoutInflates() {
        LKApp app = (LKApp) RuntimeEnvironment.getApplication();
        View poll = LayoutInflater.from(app).inflate(R.layout.new_fragment_poll, null);
        assertTrue(poll.findViewById(R.id.f_poll_optionbar1) instanceof LKTextProgressBar);
        assertTrue(poll.findViewById(R.id.ThumbMedia) instanceof ThumbMediaPlayer);
    }
}
