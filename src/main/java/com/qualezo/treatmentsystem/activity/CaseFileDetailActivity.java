/*
 * Shows one case file, fetched from the server by the id in the "casefileid" extra, as three
 * swipeable pages (proof, description, comments) under a tab bar. onCreate finds the views.
 * initStateViews then stacks a loading view, an error view and a success view inside one
 * FrameLayout. Building the success view reads the token and the id and starts loadDetail. The
 * shared state field decides, through updateViewVisibility, which of the three views shows. Only a
 * successful reply fills the pager, sets the title and binds the tab and page listeners, so before
 * then the tabs do nothing.
 */
package com.qualezo.treatmentsystem.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;
import com.qualezo.treatmentsystem.R;
import com.qualezo.treatmentsystem.adapter.PageAdapter;
import com.qualezo.treatmentsystem.application.MyApplication;
import com.qualezo.treatmentsystem.bean.CaseFile;
import com.qualezo.treatmentsystem.page.BasePage2;
import com.qualezo.treatmentsystem.page.casefilepage.CaseCommentPage;
import com.qualezo.treatmentsystem.page.casefilepage.CureDescPage;
import com.qualezo.treatmentsystem.page.casefilepage.CureProofPage;
import com.qualezo.treatmentsystem.util.AppContextUtils;
import com.qualezo.treatmentsystem.util.DoctorDataHelper;
import com.qualezo.treatmentsystem.util.UserInfoPrefs;

import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class CaseFileDetailActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Found in initViews; showDetail later writes the case name into it.
     */
    public TextView pageTitle;

    public int state = 0; //0 待显示 1 正在显示 2 显示错误 3 显示成功
    private ImageView backButton;

    private TextView commentTab;
    private TextView descriptionTab;
    private TextView proofTab;

    private View leftIndicator;
    private View middleIndicator;
    private View rightIndicator;

    public View loadingView; //加载界面

    private TextView reloadButton;

    public View errorView; //错误界面
    public View successView; // 成功界面

    public FrameLayout contentLayout; //包裹界面的FramLayout

    /**
     * Outer reference for use inside anonymous callbacks, where this would mean the callback
     * object.
     */
    private CaseFileDetailActivity self = this;
    private ViewPager viewPager;
    /**
     * Read from the launching intent in createSuccessView, just before loadDetail sends it as the
     * "id" parameter.
     */
    private String caseFileId;
    public UserInfoPrefs prefs;
    /**
     * Stays null until a successful reply; showDetail and setupPager dereference it, so they are
     * only reached from that path.
     */
    private CaseFile.DetailBean detail;
    private CureProofPage proofPage;
    private CureDescPage descPage;
    private CaseCommentPage commentPage;

    /**
     * 按下的按钮的颜色
     *
     * @param index
     */
    private void selectTab(int index) {
        // Indexes 0, 1 and 2 are the pager positions of the proof, description and comment pages.
        // Each case selects one tab and shows only its indicator; any other index changes nothing.
        switch (index) {
            case 0:
                proofTab.setSelected(true);
                descriptionTab.setSelected(false);
                commentTab.setSelected(false);

                leftIndicator.setVisibility(View.VISIBLE);
                middleIndicator.setVisibility(View.INVISIBLE);
                rightIndicator.setVisibility(View.INVISIBLE);
                break;
            case 1:
                proofTab.setSelected(false);
                descriptionTab.setSelected(true);
                commentTab.setSelected(false);

                leftIndicator.setVisibility(View.INVISIBLE);
                middleIndicator.setVisibility(View.VISIBLE);
                rightIndicator.setVisibility(View.INVISIBLE);
                break;
            case 2:
                proofTab.setSelected(false);
                descriptionTab.setSelected(false);
                commentTab.setSelected(true);

                leftIndicator.setVisibility(View.INVISIBLE);
                middleIndicator.setVisibility(View.INVISIBLE);
                rightIndicator.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * 更新几种界面状态的显示
     */
    private void updateViewVisibility() {
        // The null checks let this run before initStateViews has created all three views. States 0
        // and 1 both show the loading view.
        if (loadingView != null) {
            loadingView.setVisibility(state == 1 || state == 0 ? View.VISIBLE : View.GONE);
        }
        if (errorView != null) {
            errorView.setVisibility(state == 2 ? View.VISIBLE : View.GONE);
        }
        if (successView != null) {
            successView.setVisibility(state == 3 ? View.VISIBLE : View.GONE);
        }

    }

    private void loadDetail() {
        // A retry from the error view (state 2) resets to 0 so that the request below is sent
        // again.
        if (state == 2 || state == 3) {
            state = 0;
        }
        // Only state 0 issues the request; any other value returns without touching the screen.
        if (state == 0) {
            updateViewVisibility();
            OkHttpUtils.post("https://server.example:8443/api/record/findRecordById.do")
                    .headers("token", prefs.getString("token"))
                    .params("id", caseFileId)
                    .execute(new StringCallback() {
                        @Override
                        public void onError(boolean isFromCache, Call call, Response response, Exception e) {
                            DoctorDataHelper.showToast(self,"网络连接错误，请检查您的网络设置");
                            state = 2;
                            updateViewVisibility();
                        }

                        @Override
                        public void onResponse(boolean isFromCache, String s, Request request, Response response) {
                            try {
                                // The reply must be a JSON object whose "result" is "success".
                                // Malformed text or a missing key throws JSONException, which the
                                // catch below handles like a failed reply.
                                JSONObject jsonObject = new JSONObject(s);
                                if ("success".equals(jsonObject.getString("result"))) {
                                    // 成功的情况
                                    Gson gson = new Gson();
                                    // "detail" carries the record as a JSON string, and Gson maps
                                    // that string onto DetailBean.
                                    String detailJson = jsonObject.getString("detail");
                                    detail = gson.fromJson(detailJson, CaseFile.DetailBean.class);
                                    // The screen switches to the success view and fills it, and
                                    // the listeners are bound last, because the tab handlers drive
                                    // the pager that showDetail has just populated.
                                    state = 3;
                                    updateViewVisibility();
                                    showDetail();
                                    // 点击等事件的监听
                                    bindListeners();
                                } else {
                                    // Any result other than "success" gets the same handling as
                                    // unparsable text: error view plus server toast.
                                    state = 2;
                                    updateViewVisibility();
                                    DoctorDataHelper.showToast(self,"服务器开小差去了，马上回来！");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                state = 2;
                                updateViewVisibility();
                                DoctorDataHelper.showToast(self,"服务器开小差去了，马上回来！");
                            }
                        }
                    });
        }
    }

    private void setupPager() {

        // The order of this list fixes the pager positions used by selectTab and onClick: 0 proof,
        // 1 description, 2 comments.
        ArrayList<BasePage2> pagers = new ArrayList<BasePage2>();
        proofPage = new CureProofPage(self, detail);
        descPage = new CureDescPage(self, detail);
        // The comment page needs only the record id; the other two pages take the whole detail.
        commentPage = new CaseCommentPage(self, detail.getId());
        pagers.add(proofPage);
        pagers.add(descPage);
        pagers.add(commentPage);

        PageAdapter pagerAdapter = new PageAdapter(pagers);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0, false); // 默认关闭平滑加载过程
        // With three pages the limit is 2, so every page stays alive once created and switching
        // tabs never rebuilds one.
        viewPager.setOffscreenPageLimit(pagers.size() - 1);
        // No page-change listener is attached yet, so the first tab is highlighted by hand.
        selectTab(0);
    }


    /**
     * Must run before initStateViews, which adds the state views into the contentLayout found
     * here.
     */
    public void initViews() {
        pageTitle = (TextView) findViewById(R.id.page_title);
        backButton = (ImageView) findViewById(R.id.finish_back);

        leftIndicator = findViewById(R.id.left_indicator);
        middleIndicator = findViewById(R.id.middle_indicator);
        rightIndicator = findViewById(R.id.right_indicator);

        commentTab = (TextView) findViewById(R.id.text_curecomment);
        descriptionTab = (TextView) findViewById(R.id.text_curedescription);
        proofTab = (TextView) findViewById(R.id.text_cureproof);

        contentLayout = (FrameLayout) findViewById(R.id.framelayout_content);
        // 返回键的监听
        backButton.setOnClickListener(this);

        // 设置状态栏的颜色
        DoctorDataHelper.setStatusBarColor(self);
    }

    public void initStateViews() {
        // Each view is created at most once, so a repeat call adds no duplicates to the layout.
        if (loadingView == null) {
            loadingView = createLoadingView();
            contentLayout.addView(loadingView);
        }
        if (errorView == null) {
            errorView = createErrorView();
            contentLayout.addView(errorView);
        }
        if (successView == null) {
            // Created last because this call also starts loadDetail; the loading view already
            // added above is then shown while the request runs.
            successView = createSuccessView();
            contentLayout.addView(successView);
        }
        updateViewVisibility();
    }

    public View createLoadingView() {
        return AppContextUtils.inflateView(R.layout.layout_loading);
    }

    public View createErrorView() {

        View errorView = AppContextUtils.inflateView(R.layout.layout_error);
        // This button is the only retry path. It reruns loadDetail, which resets state 2 to 0.
        reloadButton = (TextView) errorView.findViewById(R.id.btn_reload);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadDetail();
            }
        });

        return errorView;
    }

    /**
     * Besides inflating the layout, this sets viewPager, prefs and caseFileId and sends the
     * request, so every call starts a new load.
     */
    public View createSuccessView() {
        // 拿到成功的View
        successView = AppContextUtils.inflateView(R.layout.casefile_layout_success);
        // 初始化几个View的值
        viewPager = (ViewPager) successView.findViewById(R.id.casefile_edit_viewpager);
        prefs = UserInfoPrefs.getInstance();
        caseFileId = getIntent().getStringExtra("casefileid");
        loadDetail(); // 加载数据的过程
        return successView;
    }

    /**
     * Reached only from the success callback, since detail must be non-null here.
     */
    public void showDetail() {
        String name = detail.getName();
        if (!TextUtils.isEmpty(name)) {
            // A null or empty name leaves whatever title the layout had.
            pageTitle.setText(name + "");
        }
        // 添加Viewpage
        setupPager();
    }

    public void bindListeners() {
        // Keeps the tab highlight in step with swipes.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        commentTab.setOnClickListener(this);
        proofTab.setOnClickListener(this);
        descriptionTab.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Tab ids map to the positions built in setupPager. selectTab is also called directly so
        // the highlight updates even when the chosen page is already current and no page-selected
        // event fires.
        switch (v.getId()) {
            case R.id.text_cureproof:
                viewPager.setCurrentItem(0, false); // 默认关闭平滑加载过程
                selectTab(0);
                break;
            case R.id.text_curedescription:
                viewPager.setCurrentItem(1, false); // 默认关闭平滑加载过程
                selectTab(1);
                break;
            case R.id.text_curecomment:
                viewPager.setCurrentItem(2, false); // 默认关闭平滑加载过程
                selectTab(2);
                break;
            case R.id.finish_back:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews looks up its views; addActivity registers this
        // screen with the application object.
        setContentView(R.layout.activity_case_file_detail);
        ((MyApplication) getApplication()).addActivity(this);

        // 初始化界面
        initViews();
        initStateViews();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The statistics agent is told each time this screen pauses and resumes.
        com.analytics.agent.PageStatistics.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        com.analytics.agent.PageStatistics.onResume(this);
    }

}
