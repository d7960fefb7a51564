/*
 * Stand-in for the phone: the device's part of running the app under Robolectric, its host here.
 * It gives the app what a phone would (the AndroidKeyStore provider, the package manager's view of
 * the installed app and of a downloaded update, install permission), launches MainActivity through
 * the package's launch intent, keeps the app's activity stack, and passes the user's taps, typing
 * and Back to the views on screen while the main looper runs in step with real time. Intents for
 * other apps (the installer, a settings screen, a browser) are only recorded.
 * It holds none of the app's own logic.
 */
package com.callatia.remoteagent.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.shadows.ShadowToast;

public final class Phone {
    public static final String PACKAGE = "com.callatia.remoteagent";

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Intent> otherApps = new ArrayList<>();
    private long clock = System.currentTimeMillis();
    private boolean otherAppInFront;

    /** Sets up the device's part: key store, update server trust, package manager. */
    public Phone() throws Exception {
        AndroidKeyStoreStandIn.install();
        UpdateServerStandIn update = UpdateServerStandIn.shared();
        Application app = RuntimeEnvironment.getApplication();
        SigningInfo signer = signingInfo(update.signerCertificate());
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(PACKAGE).signingInfo = signer;
        PackageInfo archive = new PackageInfo();
        archive.packageName = PACKAGE;
        archive.setLongVersionCode(UpdateServerStandIn.VERSION_CODE);
        archive.versionName = UpdateServerStandIn.VERSION;
        archive.signingInfo = signer;
        archive.applicationInfo = new android.content.pm.ApplicationInfo();
        archive.applicationInfo.packageName = PACKAGE;
        File download = new File(new File(app.getCacheDir(), "updates"), "CallaTia-" + UpdateServerStandIn.VERSION_CODE + ".apk");
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(download.getAbsolutePath(), archive);
        allowInstalls(true);
    }

    /** Whether this app may install packages, as the user set it in the system settings. */
    public void allowInstalls(boolean allowed) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(allowed);
    }

    /** Starts the app the way the launcher does. */
    public Activity launch() throws ClassNotFoundException {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(PACKAGE);
        start(intent);
        settle();
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Intents the app sent to other apps, oldest first. */
    public List<Intent> otherAppIntents() {
        return otherApps;
    }

    /** Runs the main looper for that long in step with real time, handing on started activities. */
    public void waitFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            settle();
            sleep(Math.min(20, Math.max(0, end - System.currentTimeMillis())));
        } while (System.currentTimeMillis() < end);
        settle();
    }

    /** Waits, at most timeoutMillis, for the condition; true when it came. */
    public boolean waitUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        settle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            sleep(20);
            settle();
        }
        return true;
    }

    public boolean tap(String text) {
        for (View view : matches(text)) {
            AdapterView<?> list = listOf(view);
            if (list != null) {
                View item = itemOf(list, view);
                int position = list.getPositionForView(item);
                list.performItemClick(item, position, list.getItemIdAtPosition(position));
                settle();
                return true;
            }
            while (view != null && !(view.isClickable() && view.isEnabled())) view = parentOf(view);
            if (view != null) {
                view.performClick();
                settle();
                return true;
            }
        }
        return false;
    }

    public boolean hold(String text) {
        for (View view : matches(text)) {
            while (view != null && !view.isLongClickable()) view = parentOf(view);
            if (view != null) {
                view.performLongClick();
                settle();
                return true;
            }
        }
        return false;
    }

    public boolean type(String hint, String value) {
        for (View view : visibleViews()) {
            if (view instanceof EditText && (contains(((EditText) view).getHint(), hint) || contains(((EditText) view).getText(), hint))) {
                ((EditText) view).setText(value);
                settle();
                return true;
            }
        }
        return false;
    }

    /** Back leaves another app in front and returns to this one; else it goes to a dialog or the top activity. */
    public void back() {
        Dialog dialog = openDialog();
        if (otherAppInFront) {
            otherAppInFront = false;
            stack.get(stack.size() - 1).resume();
        } else if (dialog != null) {
            dialog.onBackPressed();
        } else if (top() != null) {
            top().onBackPressed();
        }
        settle();
    }

    /** Closes every activity and launches the app again in the same process. */
    public Activity restart() throws ClassNotFoundException {
        finishAll();
        return launch();
    }

    /** Closes any dialog and every activity, top first, as the system does when the task ends. */
    public void finishAll() {
        Dialog dialog = openDialog();
        if (dialog != null) dialog.dismiss();
        while (!stack.isEmpty()) {
            stack.get(stack.size() - 1).get().finish();
            settle();
        }
    }

    /** The texts, hints and content descriptions of the top window, then of an open dialog, then the latest toast. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        if (otherAppInFront) {
            out.append("-- another app is in front (back returns): ").append(otherApps.get(otherApps.size() - 1).toUri(0)).append('\n');
        }
        if (top() != null) describe(top().getWindow().getDecorView(), out);
        Dialog dialog = openDialog();
        if (dialog != null) {
            out.append("-- dialog --\n");
            if (dialog instanceof AlertDialog) {
                CharSequence title = shadowOf((AlertDialog) dialog).getTitle();
                if (title != null && title.length() > 0) out.append("title: ").append(title).append('\n');
            }
            describe(dialog.getWindow().getDecorView(), out);
        }
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) out.append("-- toast: ").append(toast).append('\n');
        return out.toString();
    }

    /** A PNG of the top window and any dialog over it. */
    public void screenshot(File file) throws IOException {
        View root = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        draw(root, canvas);
        Dialog dialog = openDialog();
        if (dialog != null) {
            View dialogRoot = dialog.getWindow().getDecorView();
            canvas.save();
            canvas.translate((root.getWidth() - dialogRoot.getWidth()) / 2f, (root.getHeight() - dialogRoot.getHeight()) / 2f);
            draw(dialogRoot, canvas);
            canvas.restore();
        }
        file.getParentFile().mkdirs();
        try (OutputStream output = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
    }

    /** Lays out at the window's size what is pending (views that have just appeared), then draws. */
    private static void draw(View root, Canvas canvas) {
        if (root.isLayoutRequested()) {
            root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
            root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom());
        }
        root.draw(canvas);
    }

    public Dialog openDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Runs what is due on the main looper, then follows activities started or finished. */
    private void settle() {
        for (int round = 0; round < 20; round++) {
            long now = System.currentTimeMillis();
            long elapsed = Math.max(0, now - clock);
            clock = now;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(elapsed));
            if (!followActivities()) return;
        }
    }

    private boolean followActivities() {
        boolean changed = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity activity = stack.get(i).get();
            if (activity.isFinishing() && !activity.isDestroyed()) {
                boolean wasTop = i == stack.size() - 1;
                stack.remove(i).pause().stop().destroy();
                if (wasTop && !stack.isEmpty()) stack.get(stack.size() - 1).restart().start().resume();
                changed = true;
            }
        }
        for (ActivityController<? extends Activity> controller : new ArrayList<>(stack)) {
            Intent next;
            while ((next = shadowOf(controller.get()).getNextStartedActivity()) != null) {
                try {
                    start(next);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                changed = true;
            }
        }
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            openOtherApp(next);
            changed = true;
        }
        return changed;
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) throws ClassNotFoundException {
        if (intent.getComponent() == null || !PACKAGE.equals(intent.getComponent().getPackageName())) {
            openOtherApp(intent);
            return;
        }
        String className = intent.getComponent().getClassName();
        // CLEAR_TOP returns to an activity already in the stack, as the system does.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = 0; i < stack.size(); i++) {
                if (stack.get(i).get().getClass().getName().equals(className)) {
                    for (int j = stack.size() - 1; j > i; j--) stack.get(j).get().finish();
                    return;
                }
            }
        }
        if (!stack.isEmpty()) stack.get(stack.size() - 1).pause();
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(className);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        if (!stack.isEmpty()) stack.get(stack.size() - 1).stop();
        stack.add(controller);
    }

    /** Another app comes to the front: this one pauses until Back returns to it. */
    private void openOtherApp(Intent intent) {
        otherApps.add(intent);
        if (!otherAppInFront && !stack.isEmpty()) {
            otherAppInFront = true;
            stack.get(stack.size() - 1).pause();
        }
    }

    /**
     * Visible views, dialog first, whose text or description holds the text, in screen order, those
     * whose whole text or description is the text before the others; a tap goes to the first of
     * them that has a clickable view at or above it.
     */
    private List<View> matches(String text) {
        List<View> matches = new ArrayList<>();
        List<View> partial = new ArrayList<>();
        for (View view : visibleViews()) {
            CharSequence shown = view instanceof TextView ? ((TextView) view).getText() : null;
            if (text.equals(String.valueOf(shown)) || text.equals(String.valueOf(view.getContentDescription()))) {
                matches.add(view);
            } else if (contains(shown, text) || contains(view.getContentDescription(), text)) {
                partial.add(view);
            }
        }
        matches.addAll(partial);
        return matches;
    }

    private List<View> visibleViews() {
        List<View> views = new ArrayList<>();
        Dialog dialog = openDialog();
        if (dialog != null) collect(dialog.getWindow().getDecorView(), views);
        else if (top() != null) collect(top().getWindow().getDecorView(), views);
        return views;
    }

    private static void collect(View view, List<View> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        out.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    private static void describe(View root, StringBuilder out) {
        List<View> views = new ArrayList<>();
        collect(root, views);
        for (View view : views) {
            StringBuilder line = new StringBuilder();
            if (view instanceof EditText) {
                line.append("[").append(((EditText) view).getHint()).append("] ").append(((EditText) view).getText());
            } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                line.append(((TextView) view).getText());
            }
            if (view.getContentDescription() != null && view.getContentDescription().length() > 0) {
                line.append(line.length() > 0 ? " " : "").append("(").append(view.getContentDescription()).append(")");
            }
            if (line.length() > 0) {
                if (!view.isEnabled()) line.append(" [disabled]");
                out.append(line).append('\n');
            }
        }
    }

    private static AdapterView<?> listOf(View view) {
        for (View current = view; current != null; current = parentOf(current)) {
            if (current instanceof AdapterView) return (AdapterView<?>) current;
        }
        return null;
    }

    private static View itemOf(AdapterView<?> list, View view) {
        View current = view;
        while (parentOf(current) != list) current = parentOf(current);
        return current;
    }

    private static View parentOf(View view) {
        return view.getParent() instanceof View ? (View) view.getParent() : null;
    }

    private static boolean contains(CharSequence value, String text) {
        return value != null && value.toString().contains(text);
    }

    private static SigningInfo signingInfo(byte[] certificate) {
        SigningInfo info = Shadow.newInstanceOf(SigningInfo.class);
        ShadowSigningInfo shadow = Shadow.extract(info);
        shadow.setSignatures(new Signature[] { new Signature(certificate) });
        return info;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
