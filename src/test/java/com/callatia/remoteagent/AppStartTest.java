/*
 * Launches the app with a broker URL, username and theme already saved, and checks that
 * MainActivity opens with the login form filled from them.
 */
package com.callatia.remoteagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import java.util.List;

import org.junit.Test;

public class AppStartTest extends AppHarness {
    @Test
    public void launcherShowsTheLoginFormFilledFromSavedPreferences() throws Exception {
        // commit() writes synchronously, so the values are stored before launch reads them.
        prefs().edit()
                .putString("broker_url", "ws://127.0.0.1:1/saved")
                .putString("username", "saved-user")
                .putString("theme", "deep")
                .commit();

        assertTrue(phone.launch() instanceof MainActivity);

        // Assumes the broker URL field is the first EditText in screen order and the username the
        // second.
        List<EditText> fields = views(EditText.class);
        assertEquals("ws://127.0.0.1:1/saved", fields.get(0).getText().toString());
        assertEquals("saved-user", fields.get(1).getText().toString());
        assertTrue(phone.screen().contains("Sign in and connect"));
    }
}
