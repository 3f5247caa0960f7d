/*
 * A vertical block for one return visit. It holds an inflated title layout whose text views
 * callers fill directly, followed by a content container that takes text and thumbnail images in
 * the order callers add them.
 */
package com.qualezo.treatmentsystem.page.casefilepage;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.qualezo.treatmentsystem.R;
import com.qualezo.treatmentsystem.util.DensityUtil;

public class CureStateItemView extends LinearLayout {
    /**
     * Field initializers run after the superclass constructor returns, so getContext() already
     * gives the context here. Thumbnails are 107 by 80 dp.
     */
    int imageWidth = DensityUtil.dpToPx(getContext(), 107);
    int imageHeight = DensityUtil.dpToPx(getContext(), 80);
    /**
     * Margin around thumbnails on all four sides, and used as the left and right margin of text.
     */
    private final int imageMargin = DensityUtil.dpToPx(getContext(), 10);
    public View titleView;
    public LinearLayout contentContainer;
    public TextView timeText;
    public TextView stateText;
    public TextView titleText;
    public TextView caseNameText;
    public TextView statusText;
    public TextView doctorText;
    public TextView hospitalText;
    public TextView departmentText;

    public CureStateItemView(Context context) {
        this(context, null);
    }

    public CureStateItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stacks the title above the content, in the order initTitle and initContent add them.
        setOrientation(LinearLayout.VERTICAL);

        initTitle();
        initContent();
    }

    private void initTitle() {
        titleView = View.inflate(getContext(), R.layout.return_curestate_title, null);
        timeText = (TextView) titleView.findViewById(R.id.title_cureproof_time);
        stateText = (TextView) titleView.findViewById(R.id.cure_state_title);
        titleText = (TextView) titleView.findViewById(R.id.sick_title);
        departmentText = (TextView) titleView.findViewById(R.id.cure_department);
        caseNameText = (TextView) titleView.findViewById(R.id.casename_type);
        statusText = (TextView) titleView.findViewById(R.id.sick_status);
        doctorText = (TextView) titleView.findViewById(R.id.cure_doctor);
        hospitalText = (TextView) titleView.findViewById(R.id.cure_hospital);
        addView(titleView);
    }

    private void initContent() {
        // The cast requires this layout's root to be a LinearLayout.
        contentContainer = (LinearLayout) View.inflate(getContext(), R.layout.sortrich_display_layout, null);
        addView(contentContainer);
    }


    /**
     * childPosition is the index in contentContainer; callers pass its current child count so that
     * each call appends.
     */
    public void addImage(int childPosition, String imageUrl) {
        ImageView imageView = new ImageView(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(imageMargin, imageMargin, imageMargin, imageMargin);
        imageView.setLayoutParams(params);
        // The thumbnail is loaded at the fixed 107 by 80 dp size with no fade-in.
        Glide.with(getContext())
                .load(imageUrl)
                .dontAnimate()
                .override(imageWidth, imageHeight)
                .into(imageView);
        // The full URL is tagged on the view so the pages can reload the same image at screen size
        // later.
        imageView.setTag(R.id.image_url, imageUrl);
        contentContainer.addView(imageView, childPosition);
    }

    public void addText(int childPosition, String desc) {
        TextView textView = new TextView(getContext());
        textView.setTextColor(Color.parseColor("#333333"));
        // The size is 14 in scaled pixels, the unit setTextSize uses by default.
        textView.setTextSize(14);
        textView.setText(desc);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(params);
        // Set after setLayoutParams but still applied, since the view holds this same params
        // object.
        params.setMargins(imageMargin, 0, imageMargin, 0);
        contentContainer.addView(textView, childPosition);
    }
}
