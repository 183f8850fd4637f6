/*
 * Adds a tap-to-clear icon as the right compound drawable of an EditText. Focus and text callbacks
 * both run updateClearIcon, which swaps the right drawable between the icon and null, and
 * onTouchEvent turns an ACTION_UP over that drawable into setText(""). The icon is fixed once in
 * init, so a right drawable set later is overwritten on the next focus or text change.
 */
package com.mirivik.contractor.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * EditText with a clear icon at its end, shown while the field has focus and text. Tapping the
 * icon empties the field through setText(""), so TextWatchers see the change.
 */
public class ClearEditText extends EditText {

    private Drawable clearIcon;

    public ClearEditText(Context context) {
        super(context);
        init();
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // A drawableRight from the layout is used as the icon, otherwise the system clear icon.
        clearIcon = getCompoundDrawables()[2];
        if (clearIcon == null) {
            clearIcon = ContextCompat.getDrawable(getContext(), android.R.drawable.ic_menu_close_clear_cancel);
            int size = Math.round(24 * getResources().getDisplayMetrics().density);
            // setCompoundDrawables draws with the drawable's own bounds, so an icon with empty
            // bounds would not show; 24 dp is 48 px at density 2.
            clearIcon.setBounds(0, 0, size, size);
        } else if (clearIcon.getBounds().isEmpty()) {
            clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        }
        updateClearIcon();
    }

    private void updateClearIcon() {
        // Called from the super constructor through onTextChanged before init has run
        if (clearIcon == null) {
            return;
        }
        Drawable[] drawables = getCompoundDrawables();
        Drawable end = hasFocus() && length() > 0 ? clearIcon : null;
        // The identity check skips setCompoundDrawables when nothing changes, since this runs on
        // every keystroke.
        if (drawables[2] != end) {
            setCompoundDrawables(drawables[0], drawables[1], end, drawables[3]);
        }
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        updateClearIcon();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        updateClearIcon();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null) {
            // The icon sits between the right padding and the text area
            float x = event.getX();
            // getTotalPaddingRight includes the icon and its drawable padding, so this span covers
            // just the icon's columns; the y position is not checked.
            if (x >= getWidth() - getTotalPaddingRight() && x <= getWidth() - getPaddingRight()) {
                setText("");
            }
        }
        // The event still goes to EditText, so cursor placement and focus work as before.
        return super.onTouchEvent(event);
    }
}
