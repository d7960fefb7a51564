/*
 * Checks a remote JSON manifest for a newer build, offers it in a dialog, downloads the APK into
 * the cache directory, verifies it and hands it to the system package installer. Static fields
 * guarded by STATE_LOCK are shared by every manager: the pending update, the declined version, the
 * in-flight flag and a weak reference to the last resumed manager. OkHttp callbacks post their
 * results to the main thread, and those results are shown by whichever manager is active then, not
 * necessarily the one that started the work. The host activity must forward onResume, onPause and
 * destroy; checkOnLaunch or checkManually start a check, and dialog callbacks drive the download,
 * permission and install steps.
 */
package com.callatia.remoteagent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;

final class MobileUpdateManager {
    private static final long AUTO_CHECK_DELAY_MS = 2_000L;

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Shared by manifest and APK requests; the 45-second read timeout limits each read, not the
     * whole download.
     */
    private static final OkHttpClient HTTP_CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(45, TimeUnit.SECONDS)
            .build();
    /**
     * Guards the static fields below, which both OkHttp callback threads and main-thread code read
     * and write.
     */
    private static final Object STATE_LOCK = new Object();

    /**
     * Newest offer not yet accepted or declined; being static, it outlives a recreated activity so
     * the next onResume can show it again.
     */
    private static MobileUpdateInfo pendingUpdate;
    /**
     * Static, so checkOnLaunch schedules at most one automatic check per process even when the
     * activity is recreated.
     */
    private static boolean autoCheckStarted;
    /**
     * Set while a manifest request runs, so an overlapping check never issues a second request.
     */
    private static boolean checkInFlight;
    /**
     * Weak, so holding the resumed manager does not keep a finished activity alive.
     */
    private static WeakReference<MobileUpdateManager> activeManager = new WeakReference<>(null);
    /**
     * Version code the user declined; automatic checks stay silent for it, and -1 means nothing is
     * declined.
     */
    private static long dismissedVersionCode = -1L;

    private final Activity activity;
    private final Supplier<MobileTheme> themeSupplier;
    private final Supplier<MobileStrings.LocaleName> localeSupplier;
    private AlertDialog dialog;
    private Call downloadCall;
    private MobileUpdateDialog.DownloadProgress downloadProgress;
    private File pendingInstallFile;
    private MobileUpdateInfo pendingInstallUpdate;
    /**
     * Version whose offer dialog is open, so repeated onResume calls do not reopen it; -1 when
     * none.
     */
    private long shownVersionCode = -1L;
    /**
     * Set when the user is sent to the unknown-sources settings screen, so onResume knows to
     * continue the install on return.
     */
    private boolean awaitingInstallPermission;
    /**
     * Read by the download callbacks and the copy loop so that work stops after cancelDownload.
     */
    private boolean downloadCancelled;
    private boolean resumed;
    private boolean destroyed;

    MobileUpdateManager(Activity activity,
                        Supplier<MobileTheme> themeSupplier,
                        Supplier<MobileStrings.LocaleName> localeSupplier) {
        this.activity = activity;
        this.themeSupplier = themeSupplier;
        this.localeSupplier = localeSupplier;
    }

    /**
     * The check runs 2 s after the first call; later calls, from this or any other manager, do
     * nothing.
     */
    void checkOnLaunch() {
        synchronized (STATE_LOCK) {
            if (autoCheckStarted) {
                return;
            }
            autoCheckStarted = true;
        }
        MAIN_HANDLER.postDelayed(() -> checkForUpdates(true), AUTO_CHECK_DELAY_MS);
    }

    void checkManually() {
        synchronized (STATE_LOCK) {
            // Manual checks ignore the declined version anyway; clearing it lets later automatic
            // checks offer that version again.
            dismissedVersionCode = -1L;
        }
        checkForUpdates(false);
    }

    /**
     * Registering as active comes first, so posted check and download results reach this manager.
     */
    void onResume() {
        resumed = true;
        synchronized (STATE_LOCK) {
            activeManager = new WeakReference<>(this);
        }
        // Resumes an install that was waiting for permission; if permission is still missing, the
        // file stays pending and the code falls through to re-offer any pending update.
        if (pendingInstallFile != null && awaitingInstallPermission && canInstallPackages()) {
            File file = pendingInstallFile;
            MobileUpdateInfo update = pendingInstallUpdate;
            awaitingInstallPermission = false;
            pendingInstallFile = null;
            pendingInstallUpdate = null;
            launchInstaller(file, update);
            return;
        }
        MobileUpdateInfo pending;
        synchronized (STATE_LOCK) {
            pending = pendingUpdate;
        }
        if (pending != null) {
            showAvailable(pending);
        }
    }

    void onPause() {
        resumed = false;
        synchronized (STATE_LOCK) {
            // The identity check keeps a manager that resumed in the meantime registered.
            if (activeManager.get() == this) {
                activeManager.clear();
            }
        }
    }

    void destroy() {
        // With destroyed set, isUsable is false, so results posted later skip this manager.
        destroyed = true;
        resumed = false;
        cancelDownload();
        dismissDialog();
    }

    /**
     * When automatic is true, toasts and the up-to-date and error dialogs are suppressed; only an
     * available update is shown.
     */
    private void checkForUpdates(boolean automatic) {
        synchronized (STATE_LOCK) {
            if (checkInFlight) {
                // A manual tap during a running check only repeats the toast; no second request is
                // made.
                if (!automatic) {
                    toast(strings().checking());
                }
                return;
            }
            checkInFlight = true;
        }
        if (!automatic) {
            toast(strings().checking());
        }
        // A manifest URL without https or a non-blank host is reported as an invalid manifest
        // without any network call.
        if (!isTrustedUpdateUrl(BuildConfig.UPDATE_MANIFEST_URL)) {
            finishCheck(automatic, null, strings().invalidManifest());
            return;
        }
        Request request = new Request.Builder()
                .url(BuildConfig.UPDATE_MANIFEST_URL)
                .header("Cache-Control", "no-cache")
                .build();
        HTTP_CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException ignored) {
                finishCheck(automatic, null, strings().checkFailed());
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Closing the response through try-with-resources covers the early returns as
                // well.
                try (Response result = response) {
                    ResponseBody body = result.body();
                    if (!result.isSuccessful() || body == null) {
                        finishCheck(automatic, null, strings().checkFailed());
                        return;
                    }
                    // body.string() reads the whole manifest into memory; finishCheck treats a
                    // null update as up to date.
                    MobileUpdateInfo update = MobileUpdateInfo.fromJson(body.string());
                    finishCheck(automatic, update, "");
                } catch (IOException | JSONException | RuntimeException ignored) {
                    finishCheck(automatic, null, strings().invalidManifest());
                }
            }
        });
    }

    /**
     * Runs on the main thread; an empty errorMessage means success, and the outcomes are tried in
     * order: error, no update, incompatible, not newer, declined, available.
     */
    private void finishCheck(boolean automatic,
                             MobileUpdateInfo update,
                             String errorMessage) {
        MAIN_HANDLER.post(() -> {
            synchronized (STATE_LOCK) {
                checkInFlight = false;
            }
            // The result goes to the manager that is resumed now, which may differ from the one
            // that sent the request, for example after a rotation.
            MobileUpdateManager active = activeManager();
            if (!errorMessage.isEmpty()) {
                if (!automatic && active != null) {
                    active.showError(errorMessage);
                }
                return;
            }
            if (update == null) {
                if (!automatic && active != null) {
                    active.showUpToDate();
                }
                return;
            }
            // Rejects a manifest for another package, one that does not support this SDK level, or
            // one whose download URL fails the https and host check.
            if (!update.matchesPackage(activity.getPackageName())
                    || !update.supportsDevice(Build.VERSION.SDK_INT)
                    || !isTrustedUpdateUrl(update.url)) {
                if (!automatic && active != null) {
                    active.showError(strings().incompatible());
                }
                return;
            }
            if (!update.isNewerThan(MobileUpdateVerifier.installedVersionCode(activity))) {
                synchronized (STATE_LOCK) {
                    // Clearing the offer stops a stale version from being shown again on resume.
                    pendingUpdate = null;
                }
                if (!automatic && active != null) {
                    active.showUpToDate();
                }
                return;
            }
            synchronized (STATE_LOCK) {
                // Example: the user declined 42 and the manifest still lists 42, so an automatic
                // check returns here and shows nothing, while a manual check goes on.
                if (automatic && dismissedVersionCode == update.versionCode) {
                    return;
                }
                // Stored even when no manager is active, so the next onResume picks it up.
                pendingUpdate = update;
            }
            if (active != null) {
                active.showAvailable(update);
            }
        });
    }

    private void showAvailable(MobileUpdateInfo update) {
        // onResume re-offers pendingUpdate on every resume, and this guard keeps one dialog for
        // the same version.
        if (!isUsable() || shownVersionCode == update.versionCode) {
            return;
        }
        shownVersionCode = update.versionCode;
        dismissDialog();
        dialog = MobileUpdateDialog.showAvailable(activity,
                themeSupplier.get(),
                strings(),
                update,
                MobileUpdateVerifier.installedVersionName(activity),
                () -> {
                    // Accepting clears the offer so later resumes do not show it again, then
                    // starts the download.
                    shownVersionCode = -1L;
                    synchronized (STATE_LOCK) {
                        pendingUpdate = null;
                    }
                    startDownload(update);
                },
                () -> {
                    // Declining records the version so automatic checks skip it until
                    // checkManually clears it.
                    shownVersionCode = -1L;
                    synchronized (STATE_LOCK) {
                        dismissedVersionCode = update.versionCode;
                        pendingUpdate = null;
                    }
                });
    }

    private void showUpToDate() {
        if (!isUsable()) {
            return;
        }
        dismissDialog();
        dialog = MobileUpdateDialog.showUpToDate(activity,
                themeSupplier.get(),
                strings(),
                MobileUpdateVerifier.installedVersionName(activity));
    }

    private void showError(String message) {
        if (!isUsable()) {
            return;
        }
        dismissDialog();
        // Replaces any open dialog, as the other show methods do.
        dialog = MobileUpdateDialog.showError(activity,
                themeSupplier.get(),
                strings(),
                message);
    }

    /**
     * Streams the APK on an OkHttp thread into a .part file, renames it, verifies it, then hands
     * it to completeDownload; every failure path deletes both files.
     */
    private void startDownload(MobileUpdateInfo update) {
        if (!isUsable() || !isTrustedUpdateUrl(update.url)) {
            showError(strings().invalidManifest());
            return;
        }
        // The previous download is cancelled before the flag is reset; otherwise the new
        // download's callbacks would see it as cancelled.
        cancelDownload();
        downloadCancelled = false;
        File updatesDir = new File(activity.getCacheDir(), "updates");
        if (!updatesDir.exists() && !updatesDir.mkdirs()) {
            showError(strings().downloadFailed());
            return;
        }
        // Per-version names; for versionCode 42 the data goes to CallaTia-42.apk.part and then
        // CallaTia-42.apk, and leftovers from an earlier attempt are deleted first.
        File partial = new File(updatesDir, "CallaTia-" + update.versionCode + ".apk.part");
        File target = new File(updatesDir, "CallaTia-" + update.versionCode + ".apk");
        deleteQuietly(partial);
        deleteQuietly(target);
        downloadProgress = MobileUpdateDialog.showDownloading(activity,
                themeSupplier.get(),
                strings(),
                update.size,
                this::cancelDownload);
        dialog = downloadProgress.dialog;
        Request request = new Request.Builder().url(update.url).build();
        Call call = HTTP_CLIENT.newCall(request);
        downloadCall = call;
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException ignored) {
                // A failure caused by our own cancel stays silent.
                if (!downloadCancelled && !call.isCanceled()) {
                    failDownload(strings().downloadFailed(), partial, target);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response result = response) {
                    ResponseBody body = result.body();
                    if (!result.isSuccessful() || body == null) {
                        failDownload(strings().downloadFailed(), partial, target);
                        return;
                    }
                    // contentLength is -1 when the server sends no length, so only a positive
                    // length that differs from the manifest size fails early.
                    long declaredLength = body.contentLength();
                    if (declaredLength > 0L && declaredLength != update.size) {
                        failDownload(strings().verificationFailed(MobileUpdateVerifier.FAILURE_SIZE), partial, target);
                        return;
                    }
                    // The manifest size also serves as the total for progress reporting.
                    downloadBody(call, body, partial, update.size);
                    // downloadBody returns early on cancel and leaves a partial file, which is
                    // removed here.
                    if (downloadCancelled || call.isCanceled()) {
                        deleteQuietly(partial);
                        return;
                    }
                    // Only a completely written file gets the .apk name, so target never holds a
                    // half-written download.
                    if (!partial.renameTo(target)) {
                        failDownload(strings().downloadFailed(), partial, target);
                        return;
                    }
                    // An empty string means every check passed; any other value is a failure code
                    // placed in the message.
                    String verificationFailure =
                            MobileUpdateVerifier.verify(activity, target, update);
                    if (!verificationFailure.isEmpty()) {
                        failDownload(strings().verificationFailed(verificationFailure), partial,
                                target);
                        return;
                    }
                    completeDownload(target, update);
                } catch (IOException | RuntimeException ignored) {
                    if (!downloadCancelled && !call.isCanceled()) {
                        failDownload(strings().downloadFailed(), partial, target);
                    }
                }
            }
        });
    }

    /**
     * Copies the body in 64 KiB chunks on the callback thread and checks for cancellation after
     * each read.
     */
    private void downloadBody(Call call,
                              ResponseBody body,
                              File partial,
                              long maximumBytes) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        long downloaded = 0L;
        long lastProgressAt = 0L;
        try (InputStream input = body.byteStream();
             FileOutputStream output = new FileOutputStream(partial)) {
            while (true) {
                int count = input.read(buffer);
                if (count < 0) {
                    break;
                }
                // Checked after the read returns, so a read that ends after a cancel writes
                // nothing more.
                if (downloadCancelled || call.isCanceled()) {
                    return;
                }
                if (count == 0) {
                    continue;
                }
                output.write(buffer, 0, count);
                downloaded += count;
                // Example: with a 10 MB total, a chunk arriving 50 ms after the last report is
                // skipped unless it brings downloaded to exactly 10 MB.
                long now = System.currentTimeMillis();
                // Throttle progress updates, but always report the final chunk.
                if (now - lastProgressAt >= 120L || downloaded == maximumBytes) {
                    lastProgressAt = now;
                    postProgress(downloaded, maximumBytes);
                }
            }
            output.flush();
        }
    }

    private void postProgress(long downloaded, long total) {
        MAIN_HANDLER.post(() -> {
            // downloadProgress is read when the post runs, so progress arriving after
            // cancelDownload or dismissDialog cleared it is dropped.
            MobileUpdateDialog.DownloadProgress progress = downloadProgress;
            if (progress != null && !downloadCancelled) {
                progress.update(downloaded, total);
            }
        });
    }

    /**
     * The active manager records the file as a pending install so a permission round trip can
     * resume it, then shows the ready dialog whose button installs.
     */
    private void completeDownload(File apk, MobileUpdateInfo update) {
        MAIN_HANDLER.post(() -> {
            downloadCall = null;
            MobileUpdateManager active = activeManager();
            if (active == null) {
                return;
            }
            active.pendingInstallFile = apk;
            active.pendingInstallUpdate = update;
            active.dismissDialog();
            active.dialog = MobileUpdateDialog.showReady(active.activity,
                    active.themeSupplier.get(),
                    active.strings(),
                    update.version,
                    () -> active.installDownloadedUpdate(apk, update));
        });
    }

    private void failDownload(String message, File partial, File target) {
        // The files are deleted on the calling background thread before the error is posted, so a
        // failed or unverified APK is not left in the cache.
        deleteQuietly(partial);
        deleteQuietly(target);
        MAIN_HANDLER.post(() -> {
            downloadCall = null;
            MobileUpdateManager active = activeManager();
            if (active != null) {
                active.showError(message);
            }
        });
    }

    private void cancelDownload() {
        // The flag is set before the call is cancelled, so callbacks that fire during the cancel
        // already see it; clearing downloadProgress stops any queued progress posts.
        downloadCancelled = true;
        Call call = downloadCall;
        if (call != null) {
            call.cancel();
            downloadCall = null;
        }
        downloadProgress = null;
    }

    private void installDownloadedUpdate(File apk,
                                         MobileUpdateInfo update) {
        try {
            // The file is verified again here, right before it is handed to the installer.
            String verificationFailure = MobileUpdateVerifier.verify(activity, apk, update);
            if (!verificationFailure.isEmpty()) {
                showError(strings().verificationFailed(verificationFailure));
                return;
            }
        } catch (IOException ignored) {
            showError(strings().verificationFailed(MobileUpdateVerifier.FAILURE_ARCHIVE));
            return;
        }
        if (!canInstallPackages()) {
            // The file and update are kept so that the settings round trip through
            // openInstallPermissionSettings and onResume can finish the install.
            pendingInstallFile = apk;
            pendingInstallUpdate = update;
            dismissDialog();
            dialog = MobileUpdateDialog.showPermissionRequired(activity,
                    themeSupplier.get(),
                    strings(),
                    this::openInstallPermissionSettings);
            return;
        }
        launchInstaller(apk, update);
    }

    private boolean canInstallPackages() {
        // Below Android 8.0 there is no per-app install permission to check, so this returns true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || activity.getPackageManager().canRequestPackageInstalls();
    }

    private void openInstallPermissionSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        // Set before leaving, so the next onResume retries the install if the permission was
        // granted.
        awaitingInstallPermission = true;
        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName()));
        activity.startActivity(intent);
    }

    private void launchInstaller(File apk,
                                 MobileUpdateInfo update) {
        try {
            // The installer gets a content URI from UpdateFileProvider with a read grant; the
            // pending state is cleared only after startActivity succeeds, and on failure the file
            // stays pending.
            Uri uri = UpdateFileProvider.uriForFile(activity, apk);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            awaitingInstallPermission = false;
            pendingInstallFile = null;
            pendingInstallUpdate = null;
        } catch (ActivityNotFoundException | IllegalArgumentException ignored) {
            awaitingInstallPermission = false;
            showError(strings().installerUnavailable());
        }
    }

    private void dismissDialog() {
        // Also clears downloadProgress so that queued progress posts do not update a closed
        // dialog.
        downloadProgress = null;
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private boolean isUsable() {
        // All UI here goes through this check, so a paused, destroyed or finishing manager shows
        // nothing.
        return !destroyed && resumed && !activity.isFinishing() && !activity.isDestroyed();
    }

    private MobileUpdateStrings strings() {
        // Built fresh on each call, so a locale change takes effect at once.
        return new MobileUpdateStrings(localeSupplier.get());
    }

    private void toast(String message) {
        if (isUsable()) {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns null when no manager is resumed or it is no longer usable, and callers then drop
     * their UI result.
     */
    private static MobileUpdateManager activeManager() {
        synchronized (STATE_LOCK) {
            MobileUpdateManager manager = activeManager.get();
            return manager != null && manager.isUsable() ? manager : null;
        }
    }

    private static boolean isTrustedUpdateUrl(String value) {
        try {
            URI uri = new URI(value);
            return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null
                    && !uri.getHost().trim().isEmpty();
        } catch (URISyntaxException | RuntimeException ignored) {
            return false;
        }
    }

    private static void deleteQuietly(File file) {
        // The delete result is ignored; startDownload deletes the same names again before each
        // attempt.
        if (file.exists()) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
    }
}
