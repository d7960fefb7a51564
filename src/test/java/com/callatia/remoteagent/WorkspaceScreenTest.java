/*
 * Drives the signed-in workspace screen under Robolectric through the harness's phone helper, then
 * reads view state directly. It checks the navigation drawer's visibility and offset as it is
 * opened, dismissed by the scrim, by swipes and by Back, the copy action on a held message via the
 * clipboard and latest toast, and the avatar chosen for a model name. Each test calls signIn
 * first, and drawer state is mostly read after a 400 ms wait.
 */
package com.callatia.remoteagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class WorkspaceScreenTest extends AppHarness {
    @Test
    public void drawerOpensFromItsHandleAndClosesOnScrimSwipeAndBack() throws Exception {
        signIn();
        SwipeDismissLinearLayout drawer = views(SwipeDismissLinearLayout.class).get(0);
        // The scrim is taken as the second child of the drawer's parent, so this test depends on
        // that layout order.
        View scrim = ((ViewGroup) drawer.getParent()).getChildAt(1);

        assertTrue(phone.tap("Open workspace and session navigation"));
        phone.waitFor(400);
        assertEquals(View.VISIBLE, drawer.getVisibility());
        scrim.performClick();
        phone.waitFor(400);
        assertEquals(View.INVISIBLE, drawer.getVisibility());

        phone.tap("Open workspace and session navigation");
        phone.waitFor(400);
        // A short drag springs back; a long one toward the start edge dismisses.
        swipe(drawer, 200, 170);
        phone.waitFor(400);
        assertEquals(View.VISIBLE, drawer.getVisibility());
        // The 30-pixel drag must leave the drawer fully back in place, within half a pixel of zero
        // offset.
        assertEquals(0f, drawer.getTranslationX(), 0.5f);
        swipe(drawer, 200, 20);
        phone.waitFor(400);
        assertEquals(View.INVISIBLE, drawer.getVisibility());

        // Back closes the settings first, then the drawer, and only then leaves the screen.
        phone.tap("Open workspace and session navigation");
        phone.tap("Open settings");
        phone.back();
        // Entries reached through the open drawer are still shown after one Back, so that press
        // closed only the settings.
        assertTrue(phone.screen().contains("Open settings"));
        assertTrue(phone.screen().contains("Refresh workspaces"));
        phone.back();
        phone.waitFor(400);
        assertEquals(View.INVISIBLE, drawer.getVisibility());
        // The second Back only hides the drawer, so the activity must not be finishing.
        assertFalse(phone.top().isFinishing());
    }

    @Test
    public void longPressCopiesAMessage() throws Exception {
        signIn();
        assertTrue(phone.hold("Two tasks are open"));
        // A reply has its Delete too; Copy fills the clipboard and says so.
        assertTrue(phone.screen().contains("Delete"));
        assertTrue(phone.tap("Copy"));
        ClipboardManager clipboard = (ClipboardManager) phone.top().getSystemService(Context.CLIPBOARD_SERVICE);
        // The held text is the plain on-screen phrase, but the clipboard gets the full message
        // source, ** markers included.
        assertEquals("Two tasks are open: **sign the build** and update the notes.",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void assistantAvatarsShowTheModelsBrandOrItsInitials() throws Exception {
        signIn();
        FrameLayout avatar = null;
        for (FrameLayout frame : views(FrameLayout.class)) {
            // The frame is matched by its content description, and the last match wins; if none
            // matches, avatar stays null and the next line fails with a NullPointerException.
            if ("claude-sonnet-4".contentEquals(String.valueOf(frame.getContentDescription()))) avatar = frame;
        }
        ImageView brand = (ImageView) avatar.getChildAt(0);
        assertEquals(R.drawable.ic_model_claude, shadowOf(brand.getDrawable()).getCreatedFromResId());

        View unknown = MobileModelAvatar.create(phone.top(), "my-local-llm", 0, 0, 0, 0);
        assertEquals("MYL", ((TextView) ((ViewGroup) unknown).getChildAt(0)).getText().toString());
        assertEquals(R.drawable.ic_model_openai, MobileModelAvatar.brandDrawable("GPT-5"));
        // Zero means brandDrawable found no brand icon for the name.
        assertEquals(0, MobileModelAvatar.brandDrawable("AI"));
    }

    private static void swipe(View view, float fromX, float toX) {
        // One down time is shared by every event so they form one gesture, and the up at start +
        // 600 follows the last move at start + 500.
        long start = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        for (int step = 1; step <= 5; step++) {
            // Moves are spaced in fifths at y = 300, 100 ms apart: for 200 to 20 they land at 164,
            // 128, 92, 56 and 20.
            float x = fromX + (toX - fromX) * step / 5;
            view.dispatchTouchEvent(MotionEvent.obtain(start, start + step * 100, MotionEvent.ACTION_MOVE, x, 300, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 600, MotionEvent.ACTION_UP, toX, 300, 0));
    }
}
