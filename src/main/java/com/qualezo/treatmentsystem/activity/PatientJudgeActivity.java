/*
 * Shows the patient-review screen: four tab labels, each with a count view, sit above a ViewPager
 * of four review pages, and either one keeps the other in step. onCreate finds the views, fills
 * the title, builds the pager and only then attaches listeners. A tap on a tab calls
 * setTabSelected and moves the pager, while a swipe reaches setTabSelected through onPageSelected.
 * Tab index, pager index and setTabSelected case all use the same numbering from 0 to 3. The count
 * views and pixelOffset are public, and each page is constructed with this activity.
 */
package com.qualezo.treatmentsystem.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualezo.treatmentsystem.R;
import com.qualezo.treatmentsystem.adapter.PageAdapter;
import com.qualezo.treatmentsystem.application.MyApplication;
import com.qualezo.treatmentsystem.page.BasePage2;
import com.qualezo.treatmentsystem.page.appraise.AppraisePage;
import com.qualezo.treatmentsystem.page.appraise.AppraiseStatusOneFragment;
import com.qualezo.treatmentsystem.page.appraise.AppraiseStatusThreeFragment;
import com.qualezo.treatmentsystem.page.appraise.AppraiseStatusTwoFragment;
import com.qualezo.treatmentsystem.util.DensityUtil;
import com.qualezo.treatmentsystem.util.DoctorDataHelper;

import java.util.ArrayList;

/**
 * @Description 患者评价界面
 */

public class PatientJudgeActivity extends AppCompatActivity implements View.OnClickListener {
    private TextView pageTitle;
    private ImageView finishBack;
    /**
     * Kept as a field so anonymous listeners and page constructors can pass the activity without
     * writing PatientJudgeActivity.this.
     */
    private PatientJudgeActivity activity = this;

    private TextView judgeAll;
    /**
     * Count views are public, unlike their labels, so code holding this activity can set the
     * numbers; setTabSelected toggles each count view together with its label.
     */
    public TextView judgeAllNum;
    private TextView judgeBest;
    public TextView judgeBestNum;
    private TextView judgeNormal;
    public TextView judgeNormalNum;
    private TextView judgeBad;
    public TextView judgeBadNum;

    private ViewPager viewPager;
    /**
     * Pixel size of 25 dp for the current screen density, set in initData before initViewPager
     * constructs the pages, so it already holds its value when they are created with this
     * activity.
     */
    public int pixelOffset;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_judge);
        MyApplication application = (MyApplication) getApplication();
        application.addActivity(this);

        // Order matters: initData uses pageTitle and viewPager found by initViews, and
        // bindListeners attaches to views and a pager adapter that must already exist.
        initViews();
        initData();
        bindListeners();
    }

    /**
     * Page order fixes what each tab index shows: index 0 (judgeAll) is statusTwoFragment, 1 is
     * statusThreeFragment, 2 is appraisePage, 3 is statusOneFragment. onClick and setTabSelected use the
     * same indices, so reordering here changes which tab opens which page.
     */
    private void initViewPager() {
        ArrayList<BasePage2> pages = new ArrayList<>();
        AppraiseStatusTwoFragment statusTwoFragment = new AppraiseStatusTwoFragment(activity);
        AppraiseStatusThreeFragment statusThreeFragment = new AppraiseStatusThreeFragment(activity);
        AppraisePage appraisePage = new AppraisePage(activity);
        AppraiseStatusOneFragment statusOneFragment = new AppraiseStatusOneFragment(activity);
        pages.add(statusTwoFragment);
        pages.add(statusThreeFragment);
        pages.add(appraisePage);
        pages.add(statusOneFragment);

        PageAdapter adapter = new PageAdapter(pages);
        viewPager.setAdapter(adapter);
        // The pager already sits at 0, so this jump fires no page change, and the page-change
        // listener is not attached until bindListeners anyway; the highlight is therefore set
        // directly on the next line.
        viewPager.setCurrentItem(0, false);
        setTabSelected(0);
        // A limit of size minus one, 3 for four pages, keeps every page attached, so switching
        // tabs does not rebuild them.
        viewPager.setOffscreenPageLimit(pages.size() - 1);
    }

    public void initViews() {
        DoctorDataHelper.setStatusBarColor(activity);
        pageTitle = (TextView) findViewById(R.id.page_title);
        finishBack = (ImageView) findViewById(R.id.finish_back);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        judgeAll = (TextView) findViewById(R.id.judge_all);
        judgeAllNum = (TextView) findViewById(R.id.judge_all_num);
        judgeBest = (TextView) findViewById(R.id.judge_best);
        judgeBestNum = (TextView) findViewById(R.id.judge_best_num);
        judgeNormal = (TextView) findViewById(R.id.judge_normal);
        judgeNormalNum = (TextView) findViewById(R.id.judge_normal_num);
        judgeBad = (TextView) findViewById(R.id.judge_bad);
        judgeBadNum = (TextView) findViewById(R.id.judge_bad_num);
    }

    public void initData() {
        pageTitle.setText("患者评价");
        pixelOffset = DensityUtil.dp2px(activity, 25);
        initViewPager();
    }

    public void bindListeners() {
        judgeAll.setOnClickListener(this);
        judgeBest.setOnClickListener(this);
        judgeNormal.setOnClickListener(this);
        judgeBad.setOnClickListener(this);
        finishBack.setOnClickListener(this);
        // Keeps the tab highlight in step when the user swipes instead of tapping a tab.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                setTabSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.finish_back:
                finish();
                break;
            // Each tab sets its highlight before moving the pager; when the page actually changes,
            // setCurrentItem also fires onPageSelected, which applies the same selection a second
            // time with no further effect.
            case R.id.judge_all:
                setTabSelected(0);
                viewPager.setCurrentItem(0, false);
                break;
            case R.id.judge_best:
                setTabSelected(1);
                viewPager.setCurrentItem(1, false);
                break;
            case R.id.judge_normal:
                setTabSelected(2);
                viewPager.setCurrentItem(2, false);
                break;
            case R.id.judge_bad:
                setTabSelected(3);
                viewPager.setCurrentItem(3, false);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        com.analytics.agent.PageStatistics.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        com.analytics.agent.PageStatistics.onPause(this);
    }

    /**
     * Marks one label and its count view as selected and clears the other three pairs; a position
     * outside 0 to 3 matches no case and leaves the current highlight unchanged.
     */
    private void setTabSelected(int position) {
        switch (position) {
            case 0:
                judgeAll.setSelected(true);
                judgeBest.setSelected(false);
                judgeNormal.setSelected(false);
                judgeBad.setSelected(false);
                judgeAllNum.setSelected(true);
                judgeBestNum.setSelected(false);
                judgeNormalNum.setSelected(false);
                judgeBadNum.setSelected(false);
                break;
            case 1:
                judgeAll.setSelected(false);
                judgeBest.setSelected(true);
                judgeNormal.setSelected(false);
                judgeBad.setSelected(false);
                judgeAllNum.setSelected(false);
                judgeBestNum.setSelected(true);
                judgeNormalNum.setSelected(false);
                judgeBadNum.setSelected(false);
                break;
            case 2:
                judgeAll.setSelected(false);
                judgeBest.setSelected(false);
                judgeNormal.setSelected(true);
                judgeBad.setSelected(false);
                judgeAllNum.setSelected(false);
                judgeBestNum.setSelected(false);
                judgeNormalNum.setSelected(true);
                judgeBadNum.setSelected(false);
                break;
            case 3:
                judgeAll.setSelected(false);
                judgeBest.setSelected(false);
                judgeNormal.setSelected(false);
                judgeBad.setSelected(true);
                judgeAllNum.setSelected(false);
                judgeBestNum.setSelected(false);
                judgeNormalNum.setSelected(false);
                judgeBadNum.setSelected(true);
                break;
        }
    }
}
