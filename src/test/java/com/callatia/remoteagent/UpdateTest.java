/*
 * Tests the update check from the workspace settings. The harness serves a manifest matching the
 * installed version, and checkManually swaps in the test's manifest after the launch check, then
 * starts a manual check. The tests cover download, verification and the handoff to the installer
 * through UpdateFileProvider, the install-permission detour, a checksum mismatch, the up-to-date
 * case, and the provider refusing files outside its folder.
 */
package com.callatia.remoteagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.callatia.remoteagent.stubs.UpdateServerStandIn;

import java.io.File;
import java.io.InputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class UpdateTest extends AppHarness {
    /**
     * Signs in, lets the launch check pass (it finds the installed version), then serves the
     * manifest and taps "Check for updates" in the workspace settings.
     */
    private void checkManually(JSONObject manifest) throws Exception {
        signIn();
        // 2500 ms lets the launch check finish against the installed version first, so only the
        // manual check sees the new manifest.
        phone.waitFor(2500);
        updates.serve(manifest);
        phone.tap("Open workspace and session navigation");
        phone.tap("Open settings");
        assertTrue(phone.tap("Check for updates"));
    }

    @Test
    public void manualCheckDownloadsVerifiesAndHandsTheApkToTheInstaller() throws Exception {
        // The unchanged manifest describes 0.3.0, newer than the installed version.
        checkManually(updates.currentManifest());
        await("Version 0.3.0 is available");
        assertTrue(phone.tap("Update now"));
        await("Version 0.3.0 has been downloaded and verified.");
        assertTrue(phone.tap("Install now"));

        // The last intent sent to another app must be a read-granted view of the APK at the URI
        // built by uriForFile.
        Intent installer = phone.otherAppIntents().get(phone.otherAppIntents().size() - 1);
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri apk = installer.getData();
        assertEquals("content://com.callatia.remoteagent.updates/CallaTia-3.apk", apk.toString());
        // The provider opens the verified download for the installer.
        Robolectric.setupContentProvider(UpdateFileProvider.class, "com.callatia.remoteagent.updates");
        try (InputStream input = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(apk)) {
            assertEquals(updates.currentManifest().getJSONObject("platforms").getJSONObject("android").getLong("size"),
                    input.readAllBytes().length);
        }
    }

    @Test
    public void installWaitsForTheInstallPermission() throws Exception {
        // Installs are not allowed yet, so Install now leads to the permission screen instead of
        // the installer.
        phone.allowInstalls(false);
        checkManually(updates.currentManifest());
        await("Update now");
        phone.tap("Update now");
        await("Install now");
        phone.tap("Install now");
        assertTrue(phone.screen().contains("Installation permission required"));
        assertTrue(phone.tap("Open settings"));
        Intent settings = phone.otherAppIntents().get(phone.otherAppIntents().size() - 1);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:" + UpdateServerStandIn.PACKAGE_NAME, settings.getDataString());

        // Allowed in the settings screen, the installer follows on the way back.
        phone.allowInstalls(true);
        // With installs allowed, returning from settings sends the installer intent.
        phone.back();
        Intent installer = phone.otherAppIntents().get(phone.otherAppIntents().size() - 1);
        assertEquals("content://com.callatia.remoteagent.updates/CallaTia-3.apk", installer.getDataString());
    }

    @Test
    public void wrongChecksumEndsInTheVerificationError() throws Exception {
        JSONObject manifest = updates.currentManifest();
        // Sixty-four characters that do not match the download, so verification fails on the
        // checksum.
        manifest.getJSONObject("platforms").getJSONObject("android").put("sha256", "a".repeat(64));
        checkManually(manifest);
        await("Update now");
        phone.tap("Update now");
        await("The downloaded APK failed security verification (checksum).");
    }

    @Test
    public void upToDateManifestSaysSo() throws Exception {
        // A version_code equal to the installed one means no update.
        checkManually(updates.currentManifest().put("version_code", BuildConfig.VERSION_CODE));
        await("CallaTia is up to date");
        assertTrue(phone.screen().contains("You are using the latest version, 0.2.0.beta."));
    }

    @Test
    public void providerRefusesFilesOutsideTheUpdatesFolder() {
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        // other.apk sits outside updates, and updates/../secret.apk canonicalizes to
        // cache/secret.apk; the empty catch makes the throw count as a pass.
        for (File file : new File[] { new File(cache, "other.apk"), new File(cache, "updates/../secret.apk") }) {
            try {
                UpdateFileProvider.uriForFile(RuntimeEnvironment.getApplication(), file);
                fail(file.toString());
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
