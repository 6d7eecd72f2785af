/*
 * A centered progress-spinner dialog built on ReDialog with the LOADING button style. init finds
 * the spinner in the dialog view, show makes it visible before showing, and onClose hides it
 * before closing. The back key either dismisses the dialog directly or is passed to ReDialog,
 * depending on the constructor flag.
 */
package com.velnelio.pos;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;

public class LoadingDialog extends ReDialog {

    // 为true时返回键直接关闭对话框
    private boolean mIsMonitorBackKey = true;
    /**
     * Assigned in init from R.id.init_spinny. show and onClose both use it, so init must have run
     * before either is called.
     */
    ProgressBar mProgressBar;
    public LoadingDialog(Context activity, int reDialogType,
                         View contentView,
                         boolean mIsMonitorBackKey) {
        super(activity, reDialogType, null, contentView, DialogButtonsStyle.LOADING);
        this.mIsMonitorBackKey = mIsMonitorBackKey;
    }


    /**
     * 关闭dialog
     */
    @Override
    protected void closeDialog() {
        // Calls super.onBackPressed directly, so closing a dialog that has an owner activity skips
        // this class's back-key flag.
        if(getOwnerActivity() != null) {
            super.onBackPressed();
        } else {
            dismiss();
        }

    }

    /**
     * dialog关闭的回调方法
     */
    @Override
    public void onClose() {
        mProgressBar.setVisibility(View.GONE);
        closeDialog();

    }

    public void show() {
        // Any exception thrown while showing is printed and swallowed, so callers never see a
        // failed show.
        try {
            mProgressBar.setVisibility(View.VISIBLE);
            super.show();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * dialog初始化
     */
    @Override
    protected void init(DialogButtonsStyle dialogButtonsStyle) {
        super.init(dialogButtonsStyle);
        getWindow().setGravity(Gravity.CENTER);
        mProgressBar = mDialogView.findViewById(R.id.init_spinny);
    }

    @Override
    protected int getDialogId() {
        // Always 0 for this dialog.
        return 0;
    }

    @Override
    public void onBackPressed() {
        if(mIsMonitorBackKey) {
            dismiss();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

}
