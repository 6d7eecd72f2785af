/*
 * A loading dialog with a spinner and an optional message, built on ReDialog with the LOADING
 * style, which makes it cancelable. ReDialog's constructor calls init, which binds the spinner and
 * the text view. Only after that does this constructor apply the back-key flag and the message.
 * show makes the spinner visible and onClose hides it.
 */
package com.valbeto.util;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valbeto.loading_dialog.R;

public class LoadingDialog extends ReDialog {
    /**
     * Assigned by init while the superclass constructor runs. Giving these fields initializers
     * would reset them to null afterwards.
     */
    ProgressBar mProgressBar;
    TextView messageTextView;
    /**
     * This initializer runs after super(), and the constructor then overwrites it. When true, the
     * back key dismisses the dialog directly.
     */
    private boolean mIsMonitorBackKey = true;

    public LoadingDialog(Context context, int layoutID, String message, View dialogView, boolean isMonitorBackKey) {
        super(context, layoutID, null, dialogView, DialogButtonsStyle.LOADING);
        mIsMonitorBackKey = isMonitorBackKey;
        if (!TextUtils.isEmpty(message)) {
            // A message of "." gives an empty, hidden text view. A null or empty message leaves
            // the view visible, as init set it.
            setMessage(".".equals(message) ? "" : message);
        }
    }

    @Override
    protected void closeDialog() {
        // With an owner activity, Dialog's back handling runs, which cancels the dialog since it
        // is cancelable. Otherwise the dialog is dismissed directly.
        if (getOwnerActivity() != null) {
            super.onBackPressed();
        } else {
            dismiss();
        }
    }

    @Override
    public void onClose() {
        mProgressBar.setVisibility(View.GONE);
        closeDialog();
    }

    public String getMessage() {
        return messageTextView.getText().toString();
    }

    public void setHideMessage() {
        messageTextView.setVisibility(View.GONE);
    }

    public void setMessage(String message) {
        if (null == message || "".equals(message)) {
            messageTextView.setText("");
            messageTextView.setVisibility(View.GONE);
        } else {
            messageTextView.setText(message);
            messageTextView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void show() {
        try {
            // Exceptions from showing are printed and swallowed, so callers carry on as if the
            // dialog had shown.
            mProgressBar.setVisibility(View.VISIBLE);
            super.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void init(DialogButtonsStyle style) {
        super.init(style);
        final Window myWindow = getWindow();
        myWindow.setGravity(Gravity.CENTER);

        messageTextView = mDialogView.findViewById(R.id.about_text);
        messageTextView.setVisibility(View.VISIBLE);
        mProgressBar = mDialogView.findViewById(R.id.init_spinny);
    }

    @Override
    public void onBackPressed() {
        if (mIsMonitorBackKey) {
            dismiss();
        } else {
            // Dialog's default back handling cancels here, because the LOADING style made the
            // dialog cancelable.
            super.onBackPressed();
        }
    }

    @Override
    protected int getDialogId() {
        return 0;
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }
}
