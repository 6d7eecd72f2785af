/*
 * Holds at most one loading dialog and one swipe-card hint. Shows and the loading dialog's
 * replacement run on the calling thread, while both close methods always post to the main looper.
 */
package com.velnelio.util;

import android.os.Handler;
import android.os.Looper;

import com.velnelio.pos.LoadingDialog;
import com.velnelio.pos.R;
import com.velnelio.pos.SwingCardHintDialog;

/**
 * The loading dialog and the swipe-card hint of the current activity. Closing is posted to the main
 * thread, so it runs after a show that was posted there before it.
 */
public class DialogUtils {

    private static LoadingDialog loadingDialog;
    private static SwingCardHintDialog swingCardHintDialog;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void showLoadingDialog(android.content.Context context) {
        // The previous loading dialog is closed first, so only one is open and none is left
        // without a reference. This runs on the caller's thread, so call it from the main thread,
        // as all dialog work requires.
        closeNow();
        loadingDialog = new LoadingDialog(context, R.layout.dialog_loading, null, true);
        loadingDialog.show();
    }

    public static void closeLoadingDialog() {
        // closeNow runs when the post executes and closes whatever dialog is current then,
        // including one shown after this call was made.
        mainHandler.post(DialogUtils::closeNow);
    }

    private static void closeNow() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    public static void showSwingCardHintDialog() {
        // A second call while the hint shows does nothing. A dismissed hint is replaced by a new
        // dialog.
        if (swingCardHintDialog == null || !swingCardHintDialog.isShowing()) {
            // Takes its activity from Constant, not from a parameter, so an activity must have
            // been set there.
            swingCardHintDialog = new SwingCardHintDialog(Constant.getCurrentActivity());
            swingCardHintDialog.show();
        }
    }

    public static void dismissSwingCardHintDialog() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The null check covers several dismiss posts queued before the first one ran.
                if (swingCardHintDialog != null) {
                    swingCardHintDialog.dismiss();
                    swingCardHintDialog = null;
                }
            }
        });
    }
}
