/*
 * Builds a vertical view for a treatment-state entry: a title row with a time view sits above a
 * display area that holds text and images inserted at given indexes. It inflates curestate_title
 * and has no tip layout or media list. Images load through Glide at 107 by 80 dp with their URL
 * kept in a view tag.
 */
package com.qualezo.treatmentsystem.page.casefilepage;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.qualezo.treatmentsystem.R;
import com.qualezo.treatmentsystem.util.DensityUtil;

public class SortRichDisplay extends LinearLayout {

    public LinearLayout displayLayout;
    public View titleView;
    public TextView timeView;
    /**
     * These fields are assigned after the LinearLayout constructor runs, so getContext() can
     * convert dp to pixels here.
     */
    int imageWidth = DensityUtil.dip2px(getContext(), 107);
    int imageHeight = DensityUtil.dip2px(getContext(), 80);
    private final int margin = DensityUtil.dip2px(getContext(), 10);

    public SortRichDisplay(Context context) {
        this(context, null);
    }

    public SortRichDisplay(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The title is added before the display area, so it stays on top.
        setOrientation(VERTICAL);
        initTitle();
        initDisplay();
    }

    private void initTitle() {
        titleView = View.inflate(getContext(), R.layout.curestate_title, null);
        timeView = (TextView) titleView.findViewById(R.id.title_cureproof_time);
        addView(titleView);
    }

    private void initDisplay() {
        displayLayout = (LinearLayout) View.inflate(getContext(), R.layout.sortrich_display_layout, null);
        addView(displayLayout);
    }

    /**
     * Looks for the first ImageView child and places the flag at its index. For example, with
     * children text and image the flag lands at 1 and the image shifts to 2. With no image
     * present, the returned flag is never attached.
     */
    public View addFlagView() {
        TextView flagView = new TextView(getContext());
        LayoutParams layoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = margin;
        layoutParams.topMargin = margin;
        flagView.setLayoutParams(layoutParams);
        flagView.setBackgroundResource(R.drawable.icon_zoom_flag);
        int position = -1;
        for (int i = 0; i < displayLayout.getChildCount(); i++) {
            View childAt = displayLayout.getChildAt(i);
            if (childAt instanceof ImageView) {
                position = displayLayout.indexOfChild(childAt);
                break;
            }
        }
        if (position >= 0) displayLayout.addView(flagView, position);
        return flagView;
    }


    /**
     * Adds the image at the given child index of displayLayout. Its URL is kept under the
     * R.id.image_url tag, and Glide decodes it at the fixed pixel size.
     */
    public void addImage(int position, String url) {
        ImageView imageView = new ImageView(getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(margin, margin, margin, margin);
        imageView.setLayoutParams(layoutParams);

        Glide.with(getContext())
                .load(url)
                .dontAnimate()
                .override(imageWidth,imageHeight)
                .into(imageView);
        imageView.setTag(R.id.image_url, url);
        displayLayout.addView(imageView, position);
    }

    /**
     * Text is 14 sp in #333333 and spans the full width. The 10 dp side margins go on the params
     * object already passed to setLayoutParams.
     */
    public void addText(int position, String msg) {
        TextView textView = new TextView(getContext());
        textView.setTextColor(Color.parseColor("#333333"));
        textView.setTextSize(14);
        textView.setText(msg);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(layoutParams);
        layoutParams.setMargins(margin, 0, margin, 0);
        displayLayout.addView(textView, position);
    }

}
