/*
 * Turns an EditText into a masked input once setMyTextWatcher attaches a MyTextWatcher. Backspace
 * from a hardware key or the soft keyboard then goes to the watcher's removeLastSymbol instead of
 * ordinary editing, and the selection is kept at index 0. setUserData stores a mask whose '*'
 * characters the watcher fills in order. setMyTextWatcher must be called before setUserData or
 * pasteText, because both of those call the watcher without a null check. Without a watcher, key
 * events and the input connection behave as they do in a plain EditText.
 */
package com.belberen.app.DFClasses;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

public class CustomTextEdit extends EditText {
    /**
     * Stays null until setMyTextWatcher runs. The key handler, the selection handler and
     * onCreateInputConnection test it for null.
     */
    public MyTextWatcher myTextWatch;
    /**
     * The mask string. A null value tells the watcher to use free-text mode.
     */
    public String userData;

    // Routes soft-keyboard backspace to the mask watcher instead of the default deletion.
    private class ZanyInputConnection extends InputConnectionWrapper {
        public ZanyInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        /**
         * A single character before the cursor counts as one backspace. Every call returns true
         * without being forwarded to the wrapped connection, so no deletion request of any size
         * reaches the editor by this route.
         */
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            if (beforeLength == 1 && afterLength == 0 && myTextWatch != null) {
                removeL2();
            }
            return true;
        }
    }

    public CustomTextEdit(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The cursor is hidden because the selection is held at the start of the text whenever a
        // watcher is attached.
        setCursorVisible(false);
        setOnKeyListener(new OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Returning false still lets the default key handling run.
                if (keyCode == KeyEvent.KEYCODE_DEL && myTextWatch != null) {
                    removeL();
                    Log.i("KEY", Integer.toString(keyCode));
                }
                return false;
            }
        });
    }

    /**
     * Performs the same setup as the three-argument constructor.
     */
    public CustomTextEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCursorVisible(false);
        setOnKeyListener(new OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL && myTextWatch != null) {
                    removeL();
                    Log.i("KEY", Integer.toString(keyCode));
                }
                return false;
            }
        });
    }

    /**
     * Performs the same setup as the three-argument constructor.
     */
    public CustomTextEdit(Context context) {
        super(context);
        setCursorVisible(false);
        setOnKeyListener(new OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL && myTextWatch != null) {
                    removeL();
                    Log.i("KEY", Integer.toString(keyCode));
                }
                return false;
            }
        });
    }

    /**
     * Each call creates and registers a new watcher, and only the latest one is stored in
     * myTextWatch.
     */
    public void setMyTextWatcher() {
        this.myTextWatch = new MyTextWatcher(this);
        addTextChangedListener(this.myTextWatch);
    }

    /**
     * Starts false, so the first DEL event only sets it. Example: key down sets it to true and
     * removes nothing; key up sets it back to false and removes one symbol.
     */
    private boolean Up = false;

    // A hardware DEL key fires on both down and up; only every second call removes a symbol.
    public void removeL() {
        if (this.Up) {
            this.Up = false;
            this.myTextWatch.removeLastSymbol();
            return;
        }
        this.Up = true;
    }

    /**
     * Soft-keyboard path: the input connection calls this once per backspace, so no toggle is
     * needed.
     */
    public void removeL2() {
        this.myTextWatch.removeLastSymbol();
    }

    // With a mask watcher the cursor is pinned to the start of the text.
    public void onSelectionChanged(int selStart, int selEnd) {
        if (this.myTextWatch != null) {
            setSelection(0, 0);
        } else {
            // Without a watcher the reported range is applied again unchanged.
            setSelection(selStart, selEnd);
        }
    }

    public String getUserData() {
        return this.userData;
    }

    public void setUserData(String user) {
        // This must be assigned first, because createMaskArray reads the mask through getUserData.
        this.userData = user;
        this.myTextWatch.createMaskArray();
        // Resets currentPosition to 0 and the text to the bare mask.
        this.myTextWatch.setStringInCustomEditText("");
    }

    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        if (this.myTextWatch != null) {
            return new ZanyInputConnection(super.onCreateInputConnection(outAttrs), true);
        }
        // Without a watcher, the wrapper passes every call straight to the default connection.
        return new InputConnectionWrapper(super.onCreateInputConnection(outAttrs), true);
    }

    public void pasteText() {
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard.getPrimaryClip();
        // If there is no clip, no item, or an item with no text, the method returns and the field
        // is left as it was.
        if (clip == null || clip.getItemCount() == 0) {
            return;
        }
        ClipData.Item item = clip.getItemAt(0);
        CharSequence text = item.getText();
        if (text == null) {
            return;
        }
        String pasteData = text.toString();
        System.out.println("paste - " + pasteData);
        // Replaces the field's content. Each pasted character goes through the mask as if typed,
        // and characters beyond the last slot are dropped.
        this.myTextWatch.setStringInCustomEditText(pasteData);
    }
}
