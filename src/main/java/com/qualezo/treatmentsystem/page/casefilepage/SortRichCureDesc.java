/*
 * Builds a vertical view for a treatment-description entry: a title row with a tip area and a
 * time, a display area that takes text and image views at given indexes, and a media RecyclerView
 * below. The constructor inflates the three parts and adds them in that order, and public fields
 * let callers fill them. Images load through Glide at a fixed 107 by 80 dp and keep their URL in a
 * view tag.
 */
package com.qualezo.treatmentsystem.page.casefilepage;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.qualezo.treatmentsystem.R;
import com.qualezo.treatmentsystem.util.DensityUtil;

public class SortRichCureDesc extends LinearLayout {

    public View titleView;
    public LinearLayout tipLayout;
    public LinearLayout displayLayout;
    public TextView timeView;
    public RecyclerView mediaRecycler;

    /**
     * Field initializers run after the super constructor returns, so getContext() is already set;
     * the dp sizes become pixels for the screen's density.
     */
    int imageWidth = DensityUtil.dip2px(getContext(), 107);
    int imageHeight = DensityUtil.dip2px(getContext(), 80);
    private final int margin = DensityUtil.dip2px(getContext(), 10);
    public SortRichCureDesc(Context context) {
        this(context, null);
    }

    public SortRichCureDesc(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Children stack as title, display, media, in the order the calls below add them.
        setOrientation(VERTICAL);
        initTitle();
        initDisplay();
        initMedia();
    }

    private void initTitle() {
        titleView = View.inflate(getContext(), R.layout.curedesc_title, null);
        tipLayout = (LinearLayout) titleView.findViewById(R.id.tip_text);
        timeView = (TextView) titleView.findViewById(R.id.title_cureproof_time);
        addView(titleView);
    }

    private void initDisplay() {
        displayLayout = (LinearLayout) View.inflate(getContext(), R.layout.sortrich_display_layout, null);
        addView(displayLayout);
    }

    private void initMedia() {
        View mediaView = View.inflate(getContext(), R.layout.curedesc_media_layout, null);
        mediaRecycler = (RecyclerView) mediaView.findViewById(R.id.media_recycle);
        addView(mediaView);
    }

    /**
     * Inserts a flag just before the first ImageView in displayLayout. For example, with children
     * text, text, image the flag goes in at index 2 and the image moves to 3. If there is no
     * ImageView, the flag is created and returned but never added.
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
     * position is an index among displayLayout's children. The URL is also stored under
     * R.id.image_url so it can be read back from the view, and Glide loads the image at the fixed
     * pixel size.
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

    public void addText(int position, String msg) {
        TextView textView = new TextView(getContext());
        textView.setTextColor(Color.parseColor("#333333"));
        textView.setTextSize(14);
        textView.setText(msg);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(layoutParams);
        // The margins are set on the same params object already handed to setLayoutParams, giving
        // full-width text with 10 dp on each side.
        layoutParams.setMargins(margin, 0, margin, 0);
        displayLayout.addView(textView, position);
    }

}
