package com.callatia.remoteagent;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;

import com.callatia.remoteagent.stubs.BrokerStandIn;
import com.callatia.remoteagent.stubs.ModelApiStandIn;
import com.callatia.remoteagent.stubs.Phone;
import com.callatia.remoteagent.stubs.UpdateServerStandIn;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app as its users do: on the stand-in phone, against the broker and model API stand-ins,
 * in English. The update server answers "up to date" unless a test serves a newer manifest.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    static final long TIMEOUT_MS = 15000;

    Phone phone;
    BrokerStandIn broker;
    ModelApiStandIn modelApi;
    UpdateServerStandIn updates;

    @Before
    public void startStandIns() throws Exception {
        phone = new Phone();
        broker = new BrokerStandIn(Paths.get("stubs", "broker-data.json"), 0);
        modelApi = new ModelApiStandIn(0);
        updates = UpdateServerStandIn.shared();
        updates.serve(updates.currentManifest().put("version_code", BuildConfig.VERSION_CODE));
        prefs().edit().putString("locale", "en-US").commit();
    }

    @After
    public void stopStandIns() throws Exception {
        phone.finishAll();
        broker.close();
        modelApi.close();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("callatia_remote_agent", Context.MODE_PRIVATE);
    }

    /** Launches the app and signs in to the broker stand-in with the data file's user. */
    Activity signIn() throws Exception {
        phone.launch();
        return logIn();
    }

    /** Fills the login form on screen and connects. */
    Activity logIn() {
        assertTrue(phone.type("broker.example", broker.url()));
        assertTrue(phone.type("Enter password", "callatia-demo"));
        assertTrue(phone.tap("Sign in and connect"));
        await("Studio · Studio-PC");
        return phone.top();
    }

    /** Waits until the screen shows one of the texts; fails with the screen when it does not. */
    void await(String... texts) {
        boolean shown = phone.waitUntil(() -> {
            String screen = phone.screen();
            for (String text : texts) if (screen.contains(text)) return true;
            return false;
        }, TIMEOUT_MS);
        assertTrue("expected " + String.join(" or ", texts) + " on\n" + phone.screen(), shown);
    }

    /** Every view of the top window of a type, in screen order. */
    <T extends View> List<T> views(Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(phone.top().getWindow().getDecorView(), type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, found);
        }
    }
}
