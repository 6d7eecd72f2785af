/*
 * Abstract base for the app's dialogs. The constructor either uses a ready content view or
 * inflates a layout id, stores the arguments, and then calls init, which styles the window and
 * sets the content. The window is transparent, has no title, sits 10dp below the top edge and
 * cannot be cancelled, except in LOADING style. closeDialog drops the context, asks the owner
 * activity to remove the managed dialog under the subclass's id, and dismisses; isContextRelease
 * reports that state afterwards.
 */
package com.velnelio.pos;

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

/**
 * 跟换dialog framework
 */
public abstract class ReDialog extends Dialog implements View.OnClickListener {

	/**
	 * 标记按钮的样式
	 */
	enum DialogButtonsStyle {
		/**
		 * 只包含一个按钮的对话框，比如点击“确定”返回首页，类似提示信息
		 */
		SINGLE_BUTTON,
		/**
		 * 包含两个按钮的对话框
		 */
		TWO_BUTTONS,
		/**
		 * 其他形式的按钮
		 */
		OTHER,
		/**
		 * 不显示按钮，比如提示进度的对话框
		 */
		LOADING

	}

	protected Context mContext;

	// 该对话框所显示的activity的参数
	protected Bundle mArgs = null;

	protected View mDialogView = null;

	protected Button mLeftBtn = null;
	protected Button mRightBtn = null;
	private ViewGroup mSingleButtonLayout;
	private Button mSingleButton;
	private View mHorizontal_divider;

	/**
	 * A non-null contentView wins and resDiaogView is ignored; otherwise the layout is inflated
	 * with no parent, so the layout params of its root are not applied.
	 */
	public ReDialog(Context context, int resDiaogView,
			Bundle args, View contentView, DialogButtonsStyle dialogButtonStyle) {
		super(context, R.style.gomore_dialog);
		mContext = context;

		if (contentView != null) {
			mDialogView = contentView;
		} else {
			if (mDialogView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				mDialogView = inflater.inflate(resDiaogView, null);
			}
		}
		// setArgs runs before init, so a subclass that overrides init can already read mArgs.
		setArgs(args);
		init(dialogButtonStyle);
	}

	/**
	 * Once mContext is nulled, isContextRelease returns true, and init, which reads mContext, must
	 * not run again on this instance.
	 */
	protected void closeDialog() {
		mContext = null;

		if (getOwnerActivity() != null) {
			getOwnerActivity().removeDialog(getDialogId());
		}
		dismiss();
	}

	protected abstract int getDialogId();

	protected void init(DialogButtonsStyle dialogButtonStyle) {
		Window window = getWindow();
		window.setBackgroundDrawableResource(android.R.color.transparent);
		// requestFeature has to come before the setContentView call below, because Android rejects
		// feature requests once content has been added.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.setGravity(Gravity.TOP);
		setCanceledOnTouchOutside(false);
		setCancelable(false);

		switch (dialogButtonStyle) {

		case SINGLE_BUTTON:
			break;

		case TWO_BUTTONS:
			break;

		case OTHER:
			break;

		case LOADING:
			// Only LOADING lets the back key cancel the dialog; outside touches stay disabled for
			// every style.
			setCancelable(true);
			break;

		default:
			break;

		}
		setContentView(mDialogView);
		// With Gravity.TOP, y is the offset from the top edge; 10dp is converted to pixels by
		// screen density, e.g. 20 px at density 2.0.
		getWindow().getAttributes().y = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 10, mContext.getResources()
						.getDisplayMetrics());
	}

	@Override
	public void onClick(View v) {
		// Any view that uses this dialog as its click listener simply closes it.
		closeDialog();
	}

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

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	public void setLeftBtnText(int resId) {
		mLeftBtn.setText(resId);
	}

	public void setLeftBtnText(String text) {
		mLeftBtn.setText(text);
	}

	public void setRightBtnText(int resId) {
		mRightBtn.setText(resId);
	}

	public void setRightBtnText(String text) {
		mRightBtn.setText(text);
	}

	public void setSingleBtnText(int redId) {
		mSingleButton.setText(redId);
	}

	public void setSingleBtnText(String text) {
		mSingleButton.setText(text);
	}

	public void setHideSingleButton() {
		mHorizontal_divider.setVisibility(View.GONE);
		mSingleButtonLayout.setVisibility(View.GONE);
	}

	@Override
	public void dismiss() {
		// Exceptions from super.dismiss are printed and swallowed, so closeDialog never throws
		// from this step.
		try {
			super.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public boolean isContextRelease() {
		// True after closeDialog, since that method nulls mContext.
		return mContext == null || getContext() == null;
	}

	public abstract void onClose();
}
