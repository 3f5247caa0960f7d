/*
 * Pages through a fixed list of ImageViews. A view is added to the container when its page is
 * created and removed when it is destroyed, and the view itself serves as the page key.
 */
package com.qualezo.treatmentsystem.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * 引导页适配器，每页一张图片。
 */
public class GuidePagerAdapter extends PagerAdapter {
    private ArrayList<ImageView> pageViews;

    public GuidePagerAdapter(ArrayList<ImageView> pageViews) {
        this.pageViews = pageViews;
    }

    @Override
    public int getCount() {
        return pageViews.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Correct because instantiateItem returns the view itself as the key.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A view can have only one parent, so destroyItem must remove it before the same page is
        // created again.
        container.addView(pageViews.get(position));
        return pageViews.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
