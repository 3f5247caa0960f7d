// Stand-in for Android-PickerView 3.x's OptionsPickerView (not served): a bottom dialog of one or two wheels that hands the picked indexes to its listener.
package com.bigkoo.pickerview;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.List;

public class OptionsPickerView {
    private final Builder builder;
    private final Dialog dialog;
    private final NumberPicker wheel1, wheel2;
    private List<String> items1;
    private List<? extends List<String>> items2;

    private OptionsPickerView(final Builder b) {
        builder = b;
        Context c = b.context;
        dialog = new Dialog(c);
        LinearLayout root = new LinearLayout(c);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(b.bgColor);
        LinearLayout bar = new LinearLayout(c);
        bar.setBackgroundColor(b.titleBgColor);
        TextView cancel = text(c, "取消", b.cancelColor, 0);
        TextView title = text(c, b.title, b.titleColor, 1);
        title.setGravity(Gravity.CENTER);
        TextView submit = text(c, "确定", b.submitColor, 0);
        bar.addView(cancel);
        bar.addView(title);
        bar.addView(submit);
        root.addView(bar);
        LinearLayout wheels = new LinearLayout(c);
        wheel1 = wheel(c, wheels);
        wheel2 = wheel(c, wheels);
        root.addView(wheels);
        wheel1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                fill(wheel2, items2 == null ? null : items2.get(newVal), 0);
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The third index is always 0 here; the real picker can show a third wheel and
                // report its index.
                b.listener.onOptionsSelect(wheel1.getValue(), items2 == null ? 0 : wheel2.getValue(), 0, v);
            }
        });
        dialog.setContentView(root);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private static TextView text(Context c, String s, int color, float weight) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextColor(color);
        t.setPadding(30, 24, 30, 24);
        t.setLayoutParams(new LinearLayout.LayoutParams(weight == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : 0,
                ViewGroup.LayoutParams.WRAP_CONTENT, weight));
        return t;
    }

    private NumberPicker wheel(Context c, LinearLayout parent) {
        NumberPicker w = new NumberPicker(c);
        w.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        // NumberPicker takes a text size and colour only from Android 10 on, so older devices keep
        // its defaults; the real picker draws its own wheels and always applies them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            w.setTextSize(builder.contentTextSize * c.getResources().getDisplayMetrics().scaledDensity);
            w.setTextColor(builder.textColorCenter);
        }
        parent.addView(w, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return w;
    }

    private static void fill(NumberPicker w, List<String> items, int value) {
        w.setVisibility(items == null ? View.GONE : View.VISIBLE);
        if (items == null || items.isEmpty()) return;
        w.setDisplayedValues(null);
        w.setMinValue(0);
        w.setMaxValue(items.size() - 1);
        w.setDisplayedValues(items.toArray(new String[0]));
        w.setValue(Math.min(value, items.size() - 1));
    }

    public void setPicker(List<String> options1Items) {
        setPicker(options1Items, null);
    }

    public void setPicker(List<String> options1Items, List<? extends List<String>> options2Items) {
        items1 = options1Items;
        items2 = options2Items;
        fill(wheel1, items1, builder.option1);
        fill(wheel2, items2 == null || items1.isEmpty() ? null : items2.get(wheel1.getValue()), builder.option2);
    }

    public void show() {
        dialog.show();
    }

    public interface OnOptionsSelectListener {
        void onOptionsSelect(int options1, int options2, int options3, View v);
    }

    public static class Builder {
        private final Context context;
        private final OnOptionsSelectListener listener;
        private String title = "";
        private int contentTextSize = 18, option1, option2;
        private int bgColor = 0xFFFFFFFF, titleBgColor = 0xFFF5F5F5, titleColor = 0xFF000000;
        private int cancelColor = 0xFF057DFF, submitColor = 0xFF057DFF, textColorCenter = 0xFF2A2A2A;

        public Builder(Context context, OnOptionsSelectListener listener) {
            this.context = context;
            this.listener = listener;
        }

        public Builder setTitleText(String title) { this.title = title; return this; }

        public Builder setContentTextSize(int sp) { contentTextSize = sp; return this; }

        /**
         * The colour is dropped here; the real builder paints the wheels' divider lines with it.
         */
        public Builder setDividerColor(int color) { return this; }

        public Builder setSelectOptions(int option1, int option2) { this.option1 = option1; this.option2 = option2; return this; }

        public Builder setBgColor(int color) { bgColor = color; return this; }

        public Builder setTitleBgColor(int color) { titleBgColor = color; return this; }

        public Builder setTitleColor(int color) { titleColor = color; return this; }

        public Builder setCancelColor(int color) { cancelColor = color; return this; }

        public Builder setSubmitColor(int color) { submitColor = color; return this; }

        public Builder setTextColorCenter(int color) { textColorCenter = color; return this; }

        public OptionsPickerView build() {
            return new OptionsPickerView(this);
        }
    }
}
