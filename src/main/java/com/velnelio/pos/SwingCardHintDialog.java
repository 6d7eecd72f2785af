/*
 * Shows a centered card-reading hint that ignores outside touches but can be cancelled with the
 * back key. Every dismissal, including a cancel, which goes through dismiss, also tells the card
 * utility singleton to stop checking for a card.
 */
package com.velnelio.pos;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;

import com.velnelio.util.SunmiCardUtil;

/**
 * 刷卡提示框
 */

public class SwingCardHintDialog extends Dialog {

    public SwingCardHintDialog(Context context) {
        this(context, R.style.DefaultDialogStyle);
    }

    public SwingCardHintDialog(Context context, int theme) {
        super(context, theme);
        init();
    }

    private void init(){
        setContentView(R.layout.dialog_nfc_hint);
        if (getWindow() != null) {
            getWindow().getAttributes().gravity = Gravity.CENTER;
        }
        setCanceledOnTouchOutside(false);
        setCancelable(true);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        SunmiCardUtil.getInstance().cancelCheckCard();
    }

    @Override
    public void hide() {
        super.hide();
    }
}
