/*
 * Edit box that rewrites its own text after every change into groups of four digits separated by
 * spaces, dropping all other characters.
 */
package com.qualezo.treatmentsystem.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 银行卡号输入框：只收数字，每4位用空格隔开（16位卡号显示为19个字符）。
 */
public class BankCardEditText extends EditText {
    /**
     * True while this watcher is replacing the text, so the change it causes is not reformatted a
     * second time.
     */
    private boolean formatting;

    public BankCardEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The phone input type brings up a numeric keypad; the filter below still strips any
        // non-digits that keypad allows.
        setInputType(InputType.TYPE_CLASS_PHONE);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (formatting) {
                    return;
                }
                // Existing spaces are removed too, so grouping restarts from the bare digits after
                // any edit or paste.
                String digits = s.toString().replaceAll("[^0-9]", "");
                StringBuilder grouped = new StringBuilder();
                for (int i = 0; i < digits.length(); i++) {
                    // A space goes before every fourth digit after the first group, so 123456789
                    // becomes 1234 5678 9.
                    if (i > 0 && i % 4 == 0) {
                        grouped.append(' ');
                    }
                    grouped.append(digits.charAt(i));
                }
                // Skipping an unchanged text ends the cycle, since every replace fires
                // afterTextChanged again.
                if (!grouped.toString().equals(s.toString())) {
                    formatting = true;
                    s.replace(0, s.length(), grouped);
                    formatting = false;
                }
            }
        });
    }
}
