/*
 * Replaces the system soft keyboard with an in-window KeyboardView for chosen EditText widgets.
 * The constructor finds the view by id in the host activity, so it must run after the content view
 * is set; it then loads the key layout and attaches the key listener. registerEditText wires
 * focus, click and touch so that focusing a field shows the custom view and losing focus hides it.
 * Key presses then edit whichever EditText holds window focus, at its selection start.
 */
package com.alterel.common.settings.activity;

import android.app.Activity;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class HexKeyboard {

    private KeyboardView mKeyboardView;
    private Activity mHostActivity;

    public HexKeyboard(Activity host, int viewid, int layoutid) {
        mHostActivity = host;
        mKeyboardView = (KeyboardView) mHostActivity.findViewById(viewid);
        mKeyboardView.setKeyboard(new Keyboard(mHostActivity, layoutid));
        // Key previews are turned off, so no popup appears above a pressed key.
        mKeyboardView.setPreviewEnabled(false);
        mKeyboardView.setOnKeyboardActionListener(mOnKeyboardActionListener);

        // Stops the system keyboard from opening by itself when a field in this window gains
        // focus, which leaves the custom view as the keyboard.
        mHostActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    private KeyboardView.OnKeyboardActionListener mOnKeyboardActionListener = new KeyboardView.OnKeyboardActionListener() {
        // Key code of the delete key in the keyboard layout
        private static final int KEYCODE_DEL = -5;

        @Override
        public void onPress(int arg0) {
        }

        @Override
        public void onKey(int primaryCode, int[] keyCodes) {
            // Keys are applied to the view focused at press time, not to a stored field, so one
            // keyboard serves every registered EditText; with no focus or a non-EditText focused,
            // the key is dropped.
            View focusCurrent = mHostActivity.getWindow().getCurrentFocus();
            if (focusCurrent == null || !(focusCurrent instanceof EditText)) {
                return;
            }
            EditText edittext = (EditText) focusCurrent;
            Editable editable = edittext.getText();
            // Only the selection start is used: with a range selected, a typed key goes in before
            // it and delete removes the character before it, leaving the selected text in place.
            int start = edittext.getSelectionStart();
            if (primaryCode == KEYCODE_DEL) {
                if (editable != null && start > 0) {
                    // Removes the one character before the caret, e.g. text "AB" with the caret at
                    // 2 becomes "A"; at position 0 nothing happens.
                    editable.delete(start - 1, start);
                }
            } else {
                // Any other key code is inserted as a single character, e.g. code 65 inserts "A".
                editable.insert(start, Character.toString((char) primaryCode));
            }
        }

        @Override
        public void onRelease(int primaryCode) {
        }

        @Override
        public void onText(CharSequence text) {
        }

        @Override
        public void swipeDown() {
        }

        @Override
        public void swipeLeft() {
        }

        @Override
        public void swipeRight() {
        }

        @Override
        public void swipeUp() {
        }
    };

    public boolean isCustomKeyboardVisible() {
        return mKeyboardView.getVisibility() == View.VISIBLE;
    }

    /**
     * Shows the custom keyboard, then asks the input method manager to hide the system keyboard
     * for the view's window in case it opened anyway.
     */
    public void showCustomKeyboard(View view) {
        mKeyboardView.setVisibility(View.VISIBLE);
        mKeyboardView.setEnabled(true);
        hideSystemKeyboard(view);
    }

    private void hideSystemKeyboard(View view) {
        if (view != null) {
            ((InputMethodManager) mHostActivity.getSystemService(Activity.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * GONE rather than INVISIBLE, so the keyboard stops taking layout space; the activity's back
     * handling reads this visibility to decide whether back closes the keyboard or the screen.
     */
    public void hideCustomKeyboard() {
        mKeyboardView.setVisibility(View.GONE);
        mKeyboardView.setEnabled(false);
    }

    public void registerEditText(EditText edittext) {
        edittext.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showCustomKeyboard(v);
                } else {
                    hideCustomKeyboard();
                }
            }
        });

        edittext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCustomKeyboard(v);
            }
        });

        // Passes the touch to the EditText's own handling so caret placement and focus still work,
        // then hides the system keyboard again; returning true marks the touch as consumed.
        edittext.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                EditText edittext = (EditText) v;
                edittext.onTouchEvent(event);
                hideSystemKeyboard(v);
                return true;
            }
        });

        // The OR keeps the field's existing input class and adds only the no-suggestions flag.
        edittext.setInputType(edittext.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    }
}
