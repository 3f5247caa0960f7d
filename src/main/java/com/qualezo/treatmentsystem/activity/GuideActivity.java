/*
 * Shows a swipeable guide of three images and a button that opens the home screen. onCreate finds
 * the views and loads each image resource into its own ImageView with Glide. It hands those views
 * to the pager adapter, then adds a page listener that shows the enter button only while the last
 * page is fully settled.
 */
package com.qualezo.treatmentsystem.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.qualezo.treatmentsystem.R;
import com.qualezo.treatmentsystem.adapter.GuidePagerAdapter;
import com.qualezo.treatmentsystem.application.MyApplication;

import java.util.ArrayList;

public class GuideActivity extends AppCompatActivity {
    private ViewPager viewPager;
    private Button enterButton;
    private ArrayList<ImageView> pageViews;
    private GuideActivity self = this;

    // 引导图片资源
    int[] guideImages = {R.drawable.guide1, R.drawable.guide2, R.drawable.guide3};


    private void initViews() {
        viewPager = (ViewPager) findViewById(R.id.viewpage_guide);
        enterButton = (Button) findViewById(R.id.button_guide_enter);
    }

    private void initPager() {
        pageViews = new ArrayList<>();
        loadPageImages();
        //适配器
        GuidePagerAdapter adapter = new GuidePagerAdapter(pageViews);
        viewPager.setAdapter(adapter);
    }


    private void bindPageListener() {
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // positionOffset is 0 only when a page sits fully on screen. With three images,
                // the button shows at position 2 and hides as soon as the user starts dragging
                // away from it.
                if (positionOffset==0&&position==guideImages.length-1) {//判断是否是最后一页，若是则显示按钮
                    enterButton.setVisibility(View.VISIBLE);
                } else {
                    enterButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void loadPageImages() {

        // One ImageView is made per resource, in array order, so page index i shows
        // guideImages[i].
        for (int i = 0; i < guideImages.length; i++) {
            ImageView imageView = new ImageView(this);

            Glide.with(self)
                    .load(Integer.valueOf(guideImages[i])).into(imageView);
            pageViews.add(imageView);
        }
    }


    /**
     * 事件监听
     *
     */
    public void enterHome(View view) {
        // The view argument is unused. finish removes the guide from the back stack, so going back
        // from home does not return here.
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        MyApplication myapp = (MyApplication) getApplication();
        myapp.addActivity(this);
        initViews();
        // initPager must follow initViews, because it sets the adapter on the pager found there.
        initPager();
        bindPageListener();

    }

    @Override
    public void onPause() {
        super.onPause();
        com.analytics.agent.PageStatistics.onPause(self);
    }

    @Override
    public void onResume() {
        super.onResume();
        com.analytics.agent.PageStatistics.onResume(self);
    }

}
