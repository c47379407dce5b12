/*
 * Watches Back before the input method consumes it, calls the listener set through
 * setBackPressedListener with this field, and then lets normal handling close the keyboard. The
 * only constructor is the two-argument one that XML inflation calls.
 */
package com.belberen.app.fragment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * EditText that tells its listener when Back closes the keyboard. Layouts inflate it by its full
 * class name.
 */
public class BackAwareEditText extends EditText {

    private BackPressedListener mOnImeBack;

    public BackAwareEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Back is seen here before the keyboard takes it; the listener hears its release.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                && mOnImeBack != null) {
            mOnImeBack.onImeBack(this);
        }
        // The superclass result is returned, so Back still hides the keyboard as usual.
        return super.onKeyPreIme(keyCode, event);
    }

    public void setBackPressedListener(BackPressedListener listener) {
        mOnImeBack = listener;
    }

    public interface BackPressedListener {
        void onImeBack(BackAwareEditText editText);
    }
}
