/*
 * Base class for the app's custom dialogs. The constructor stores the context, takes or inflates
 * the content view and runs init. init strips the window's title and background, offsets the
 * dialog 10dp from the top and sets cancelability by button style. Subclasses supply getDialogId
 * and onClose and may override init and closeDialog. closeDialog clears the stored context, and
 * isContextRelease then reports it as released.
 */
package com.valbeto.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.valbeto.loading_dialog.R;

public abstract class ReDialog extends Dialog implements View.OnClickListener{
    // dialog上按键的类型
    enum DialogButtonsStyle {
        SINGLE_BUTTON, TWO_BUTTONS, OTHER, LOADING
    }
    /**
     * Cleared by closeDialog. isContextRelease treats null as released.
     */
    protected Context mContext;
    // dialog中需要的参数
    protected Bundle mArgs = null;
    private Button mSingleButton;
    private View mHorizontal_divider;
    private ViewGroup mSingleButtonLayout;

    /**
     * 
     * Constructor
     * @param context the context of current activity
     * @param layoutID the layout of dialog to be shown
     * @param args some other arguments that can be used in initView and initDialogData
     * @param dialogView the view to show; if null, it is inflated from layoutID
     * @param buttonStyle the buttion style of the dialog, defined in <code>DialogButtonsStyle</code>
     *
     */
    public ReDialog(Context context, int layoutID, Bundle args, View dialogView, DialogButtonsStyle buttonStyle) {

        super(context, R.style.gomore_dialog);

        // Must be set before init, which reads its resources to compute the offset.
        mContext = context;

        // A supplied view takes precedence. Otherwise the layout is inflated with no parent, so
        // its root's layout params are not applied.
        if (dialogView != null) {
            mDialogView = dialogView;
        } else
            if (dialogView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                mDialogView = inflater.inflate(layoutID, null);
            }

        // args is stored before init so that an overriding init can read mArgs.
        setArgs(args);
        init(buttonStyle);
    }

    /**
     * 
     * the function will call when this dialog is going to close
     * normally sub_class should close its own components here
     */
    protected void closeDialog() {
        // Clearing the context first makes isContextRelease true, so DialogUtils builds a new
        // dialog instead of reusing this one.
        mContext = null;
        if (getOwnerActivity() != null) {
            getOwnerActivity().removeDialog(getDialogId());
        }
        dismiss();
    }

    protected abstract int getDialogId();

    /**
     * initialize the view
     * @param style
     */
    protected void init(DialogButtonsStyle style) {

        final Window myWindow = getWindow();
        myWindow.setBackgroundDrawableResource(android.R.color.transparent);
        // requestFeature must come before setContentView below, because Android rejects it once
        // content has been added.
        myWindow.requestFeature(Window.FEATURE_NO_TITLE);
        myWindow.setGravity(Gravity.TOP);

        // The dialog is non-cancelable by default. Only LOADING turns back-key cancel on again,
        // and touching outside still does not cancel.
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        switch (style) {
            case LOADING:
                setCancelable(true);
                break;

        }

        setContentView(mDialogView);

        //设置现实位置
        int y = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, mContext.getResources().getDisplayMetrics());
        // 10dp converted to pixels for this screen. With Gravity.TOP it is the gap from the top.
        // With LoadingDialog's CENTER gravity it shifts the dialog down from the centre.
        getWindow().getAttributes().y=y;
    }

    @Override
    public void onClick(View v) {
        // Any view given this listener closes the dialog.
        closeDialog();
    }

    /**
     * set the arguments used in init()
     * @param args
     */
    public void setArgs(Bundle args) {
        mArgs = args;
    }

    public void setLeftBtnListener(View.OnClickListener listener) {
        mLeftBtn.setOnClickListener(listener);
    }

    public void setRightBtnListener(View.OnClickListener listener) {
        mRightBtn.setOnClickListener(listener);
    }

    public void setSingleButtonListener(View.OnClickListener listener) {
        mSingleButton.setOnClickListener(listener);
        mSingleButtonLayout.setOnClickListener(listener);
    }

    /**
     * Field initializers run after super() but before the constructor body, so this null never
     * overwrites the view assigned in the constructor.
     */
    protected View mDialogView = null;

    protected Button mLeftBtn = null;
    protected Button mRightBtn = null;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void setLeftBtnText(int strID) {
        mLeftBtn.setText(strID);
    }

    public void setLeftBtnText(String str) {
        mLeftBtn.setText(str);
    }

    public void setRightBtnText(int strID) {
        mRightBtn.setText(strID);
    }

    public void setRightBtnText(String str) {
        mRightBtn.setText(str);
    }

    public void setSingleBtnText(int strID) {
        mSingleButton.setText(strID);
    }

    public void setSingleBtnText(String str) {
        mSingleButton.setText(str);
    }

    public void setHideSingleButton(){
        mHorizontal_divider.setVisibility(View.GONE);
        mSingleButtonLayout.setVisibility(View.GONE);
    }

    @Override
    public void dismiss() {
        // Dismiss failures are printed and swallowed, so closing does not throw an Exception to
        // the caller.
        try {
            super.dismiss();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 如果弹框的context（activity）已经被回收
     * @return
     */
    public boolean isContextRelease() {
        // True once closeDialog has run, or when the dialog has no context.
        return  mContext == null || getContext() == null;
    }

    public abstract void onClose();
}
