/*
 * Shows a notice dialog with a dismiss button and a feedback button that opens AboutActivity's
 * feedback screen.
 */
package com.example.classicnovelsreader.ui;

import android.app.Activity;

import com.example.classicnovelsreader.R;

public final class UnlistedPrompt {

    private UnlistedPrompt() {
    }

    public static void show(Activity activity) {
        // Showing a dialog on a finishing or destroyed activity can fail, so it is skipped.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        NoticeDialog.create(activity)
                .title(R.string.unlisted_dialog_title)
                .message(R.string.pay_blocked_unlisted)
                .negative(R.string.unlisted_dialog_dismiss, null)
                .positive(R.string.unlisted_dialog_feedback, () -> AboutActivity.openFeedback(activity))
                .show();
    }
}
