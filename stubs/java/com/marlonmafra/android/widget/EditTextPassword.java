// Stand-in for marlonmafra android-edittext-password (not served): a password field whose eye icon shows or hides the text.
package com.marlonmafra.android.widget;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

public class EditTextPassword extends EditText {
    private boolean visible;

    public EditTextPassword(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The stub keeps this single platform icon in both states, while the library switches
        // between its own show and hide icons.
        setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.ic_menu_view, 0);
        show(false);
    }

    private void show(boolean visible) {
        this.visible = visible;
        setInputType(InputType.TYPE_CLASS_TEXT | (visible ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                : InputType.TYPE_TEXT_VARIATION_PASSWORD));
        setSelection(length());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP
                && event.getX() >= getWidth() - getPaddingRight() - getCompoundDrawables()[2].getBounds().width()) {
            show(!visible);
            return true;
        }
        return super.onTouchEvent(event);
    }
}
