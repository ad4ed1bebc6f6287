/*
 * Turns an EditText into a field that works with a TV remote or D-pad. The soft keyboard is asked
 * for whenever the field gains focus, is clicked, released after a touch, or gets center or Enter,
 * always through an 80 ms delayed post. Vertical movement is fixed among the username field, the
 * password field and the login button, found by id from the root view. dispatchKeyEvent handles
 * the key first; when a focus move fails it falls through to super, which reaches onKeyDown, and
 * that tries the same move again. focusSearch gives the framework's own focus navigation the same
 * order.
 */
package com.milerix.ultra.utils;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.milerix.ultra.R;

public class DaltvRemoteEditText extends EditText {

    /**
     * These ids come from the app's resources; a field with any other id gets no custom up or down
     * moves.
     */
    private static final int ID_ED_USERNAME = R.id.ed_username;
    private static final int ID_ED_PASSWORD = R.id.ed_password;
    private static final int ID_BTN_LOGIN = R.id.btn_login;

    public DaltvRemoteEditText(Context context) {
        super(context);
        configureForKeyboard();
    }

    public DaltvRemoteEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        configureForKeyboard();
    }

    public DaltvRemoteEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        configureForKeyboard();
    }

    /**
     * Called from every constructor, so the setup does not depend on how the view is inflated.
     */
    private void configureForKeyboard() {
        setFocusable(true);
        setFocusableInTouchMode(true);
        setCursorVisible(true);

        // setShowSoftInputOnFocus exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setShowSoftInputOnFocus(true);
        }

        // A later call to setOnFocusChangeListener on this view replaces this listener and ends
        // the automatic keyboard on focus.
        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) showKeyboardSoon();
            }
        });
    }

    @Override
    public boolean onCheckIsTextEditor() {
        // Always reporting a text editor lets the input method connect to this view regardless of
        // its attributes.
        return true;
    }

    @Override
    public boolean performClick() {
        boolean result = super.performClick();
        showKeyboardSoon();
        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = super.onTouchEvent(event);
        // Only ACTION_UP triggers the keyboard, so one tap asks once and not for every move event.
        if (event != null && event.getAction() == MotionEvent.ACTION_UP) {
            showKeyboardSoon();
        }
        return result;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            // Returning true consumes the key, so the base class never handles center or Enter on
            // this field.
            showKeyboardSoon();
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            int id = getId();
            // Down goes from username to password to the login button; true is returned only when
            // the target exists and took focus, otherwise normal handling continues.
            if (id == ID_ED_USERNAME && focusById(ID_ED_PASSWORD)) return true;
            if (id == ID_ED_PASSWORD && focusById(ID_BTN_LOGIN)) return true;
        }

        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && getId() == ID_ED_PASSWORD) {
            if (focusById(ID_ED_USERNAME)) return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only ACTION_DOWN is intercepted; the matching ACTION_UP goes to super unchanged.
        if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                int id = getId();
                if (id == ID_ED_USERNAME && focusById(ID_ED_PASSWORD)) return true;
                if (id == ID_ED_PASSWORD && focusById(ID_BTN_LOGIN)) return true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP && getId() == ID_ED_PASSWORD) {
                if (focusById(ID_ED_USERNAME)) return true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                    || keyCode == KeyEvent.KEYCODE_ENTER
                    || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                showKeyboardSoon();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public View focusSearch(int direction) {
        // The view with the target id is returned whenever it is found; otherwise the default
        // search runs.
        if (direction == View.FOCUS_DOWN) {
            int id = getId();
            if (id == ID_ED_USERNAME) {
                View next = findFocusableById(ID_ED_PASSWORD);
                if (next != null) return next;
            }
            if (id == ID_ED_PASSWORD) {
                View next = findFocusableById(ID_BTN_LOGIN);
                if (next != null) return next;
            }
        } else if (direction == View.FOCUS_UP && getId() == ID_ED_PASSWORD) {
            View next = findFocusableById(ID_ED_USERNAME);
            if (next != null) return next;
        }
        return super.focusSearch(direction);
    }

    private boolean focusById(int id) {
        // Searching from the root view finds the ids anywhere in the window, not just among this
        // view's siblings.
        View root = getRootView();
        if (root == null) return false;
        View target = root.findViewById(id);
        return target != null && target.requestFocus();
    }

    private View findFocusableById(int id) {
        View root = getRootView();
        return root == null ? null : root.findViewById(id);
    }

    private void showKeyboardSoon() {
        // Posting with an 80 ms delay runs the request after the current focus or touch handling
        // has finished.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                showKeyboardNow();
            }
        }, 80);
    }

    private boolean showKeyboardNow() {
        // showSoftInput only acts on the view that holds input focus, so focus is requested first.
        requestFocus();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setShowSoftInputOnFocus(true);
        }
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) return false;
        // SHOW_IMPLICIT asks without forcing the keyboard; the runnable ignores the returned
        // result.
        return imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
    }
}
