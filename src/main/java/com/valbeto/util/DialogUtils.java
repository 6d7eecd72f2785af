/*
 * Keeps one loading dialog for the whole app in a static field. The show methods reuse it while it
 * is visible and otherwise build a new one for the given context. closeLoadingDialog dismisses it
 * and drops the reference.
 */
package com.valbeto.util;

import android.content.Context;

import com.valbeto.loading_dialog.R;

public class DialogUtils {

    /**
     * The single instance. It is null once closed.
     */
    private static LoadingDialog mLoadingDialog;

    public static void showLoadingDialog(final Context context, final String strMessageID) {
        if (context == null) {
            return;
        }
        // A hidden dialog is discarded so that a fresh one is built with the current context and
        // message.
        if (mLoadingDialog != null && !mLoadingDialog.isShowing()) {
            mLoadingDialog = null;
        }

        // A dialog whose context was released is replaced as well.
        if (mLoadingDialog == null || mLoadingDialog.isContextRelease()) {
            mLoadingDialog = new LoadingDialog(context, R.layout.dialog_loading, strMessageID, null, false);
        }

        // A dialog that is already showing keeps its old message. strMessageID is only applied
        // when a new dialog is built.
        if (!mLoadingDialog.isShowing()) {
            mLoadingDialog.show();
        }
    }

    public static void showLoadingDialog(final Context context) {
        if (context == null) {
            return;
        }

        if (mLoadingDialog != null && !mLoadingDialog.isShowing()) {
            mLoadingDialog = null;
        }

        if (mLoadingDialog == null || mLoadingDialog.isContextRelease()) {
            mLoadingDialog = new LoadingDialog(context, R.layout.dialog_loading, null, null, false);
            // With no message, the text view is hidden so only the spinner shows.
            mLoadingDialog.setHideMessage();
        }

        if (!mLoadingDialog.isShowing()) {
            mLoadingDialog.show();
        }
    }

    public static void closeLoadingDialog() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }
    }
}
