/*
 * Feeds a ViewPager from a list of BasePage2 objects, using each page's root view as the key for
 * its item. instantiateItem adds the root view to the container and returns that same view.
 * isViewFromObject matches by identity, and destroyItem removes the view again.
 */
package com.qualezo.treatmentsystem.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.qualezo.treatmentsystem.page.BasePage2;

import java.util.ArrayList;

/**
 * 页面适配器。
 */
public class PageAdapter extends PagerAdapter {

    /**
     * The list is held by reference, and getCount reads its size on every call.
     */
    private ArrayList<BasePage2> pages;

    public PageAdapter(ArrayList<BasePage2> pages) {
        this.pages = pages;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(pages.get(position).getRootView());
        // Returns the same view that was just added, which is what the identity check in
        // isViewFromObject needs.
        return pages.get(position).getRootView();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
