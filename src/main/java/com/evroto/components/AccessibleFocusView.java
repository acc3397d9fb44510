/*
 * Redirects keyboard focus from this React view group into a linked edit text. When focusType is
 * 1, a space key press hands focus over; for any other focusType, a forward or backward focus move
 * does. The handover requests focus on the edit text through its JS path, makes this wrapper
 * unfocusable and installs a focus listener. When the field later loses focus, the listener swaps
 * focusability back. An edit text must first be supplied through setEditText.
 */
package com.evroto.components;

import android.content.Context;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;

import com.facebook.react.views.textinput.ReactEditText;
import com.facebook.react.views.view.ReactViewGroup;

public class AccessibleFocusView extends ReactViewGroup {

    private ReactEditText editText = null;

    // 1: the space key hands focus to the edit text; otherwise forward/backward focus moves do.
    private int focusType = 0;

    public AccessibleFocusView(Context context) {
        super(context);
    }

    public void setFocusType(int focusType) {
        this.focusType = focusType;
    }

    // not implemented
    public void setBlurType(int blurType) {
    }

    /**
     * A non-null argument replaces the link. Null drops the link and removes its focus listener,
     * or does nothing when no edit text is held.
     */
    public void setEditText(ReactEditText edit) {
        if (edit != null) {
            this.editText = edit;
        } else if (this.editText != null) {
            this.editText.setOnFocusChangeListener(null);
            this.editText = null;
        }
    }


    private void attachFocusListener() {
        this.editText.requestFocusFromJS();
        this.setFocusable(false);
        this.editText.setOnFocusChangeListener(
                (view, hasFocus) -> onEditFocusChanged(view, hasFocus)
        );
    }

    /**
     * When focus leaves the field, this wrapper becomes focusable and the field does not, so the
     * next focus move lands on the wrapper again rather than directly on the field.
     */
    private void onEditFocusChanged(View view, boolean hasFocus) {
        if (!hasFocus) {
            this.setFocusable(true);
            this.editText.setFocusable(false);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (this.focusType == 1) {
            if (keyCode == KeyEvent.KEYCODE_SPACE && this.editText != null) {
                this.attachFocusListener();
            }
        }
        // The key is always passed to the base class, even after focus was handed off, so its
        // return value decides whether the event counts as handled.
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        // Returning true claims the forward/backward move without calling super; without an edit
        // text the move is left to super.
        if ((direction == View.FOCUS_FORWARD || direction == View.FOCUS_BACKWARD) &&
                this.focusType != 1 && this.editText != null) {
            this.attachFocusListener();
            return true;
        } else {
            return super.requestFocus(direction, previouslyFocusedRect);
        }
    }
}
