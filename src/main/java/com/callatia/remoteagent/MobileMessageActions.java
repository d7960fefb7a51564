/*
 * Shows a list dialog for one message. Item 0 copies the body to the clipboard and shows a short
 * toast; item 1 appears only when deleteAction is not null and opens a confirmation dialog whose
 * positive button runs that action. The class holds only static methods.
 */
package com.callatia.remoteagent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.Toast;

/**
 * The long-press menu of a message: Copy, and Delete when a delete action is given. Delete asks
 * for confirmation before it runs.
 */
final class MobileMessageActions {
    private MobileMessageActions() {
    }

    static void show(
            Activity activity,
            MobileTheme theme,
            String copyLabel,
            String deleteLabel,
            String copiedLabel,
            String deleteConfirm,
            String body,
            Runnable deleteAction) {
        // With a null action the list has one item, so which is always 0 and the delete branch
        // never runs with a null action.
        String[] items = deleteAction == null
                ? new String[] { copyLabel }
                : new String[] { copyLabel, deleteLabel };
        new AlertDialog.Builder(activity)
                .setItems(items, (dialog, which) -> {
                    if (which == 0) {
                        copy(activity, body, copiedLabel);
                    } else {
                        confirmDelete(activity, theme, deleteLabel, deleteConfirm, deleteAction);
                    }
                })
                .show();
    }

    private static void copy(Activity activity, String body, String copiedLabel) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Without a clipboard service the copy is skipped and no toast appears.
        if (clipboard == null) {
            return;
        }
        clipboard.setPrimaryClip(ClipData.newPlainText("message", body));
        Toast.makeText(activity, copiedLabel, Toast.LENGTH_SHORT).show();
    }

    private static void confirmDelete(
            Activity activity,
            MobileTheme theme,
            String deleteLabel,
            String deleteConfirm,
            Runnable deleteAction) {
        // create() is used instead of show() so that the on-show listener can be attached first.
        // The cancel button has no listener and only dismisses the dialog.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(deleteConfirm)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(deleteLabel, (ignored, which) -> deleteAction.run())
                .create();
        // The destructive button is drawn in the theme's danger colour once it exists.
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(theme.danger));
        dialog.show();
    }
}
