/*
 * Shows one health-check record, fetched by id from the server, and switches between loading,
 * error and content views stacked in one frame layout. onCreate finds the page views, then
 * initStateViews inflates the three state views. Inflating the content view reads the id from the
 * intent and starts the request, so loading begins during onCreate. The state field picks which
 * view is visible. The response callback sets it to 3 after binding the title, time, text and
 * image grid, or to 2 on a failed result, an unparseable body or a network error. Tapping a
 * thumbnail opens a full-screen preview at that image.
 */
package com.qualezo.treatmentsystem.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;
import com.qualezo.treatmentsystem.R;
import com.qualezo.treatmentsystem.adapter.PhotoAdapter;
import com.qualezo.treatmentsystem.application.MyApplication;
import com.qualezo.treatmentsystem.bean.BodyCheck;
import com.qualezo.treatmentsystem.util.AppContextUtils;
import com.qualezo.treatmentsystem.util.DoctorDataHelper;
import com.qualezo.treatmentsystem.util.UserInfoPrefs;

import java.util.ArrayList;

import me.iwf.photopicker.PhotoPreview;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class BodyCheckDetailActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Outer reference for the anonymous callbacks and listeners, where `this` would mean the inner
     * object.
     */
    private BodyCheckDetailActivity self = this;

    // 0、1 加载中，2 加载失败，3 加载成功
    public int state = 0;

    public TextView pageTitle;
    private ImageView backButton;
    public FrameLayout contentLayout;

    private TextView nameText;
    private TextView timeText;
    private TextView contentText;
    private String caseFileId;

    public UserInfoPrefs prefs;
    private BodyCheck.DetailBean detail;

    public View loadingView;
    public View errorView;
    public View successView;
    private TextView reloadButton;
    private PhotoAdapter adapter;

    private RecyclerView recyclerView;

    /**
     * The grid adapter and the preview share this one list, so a grid position is also the preview
     * index.
     */
    private ArrayList<String> imageUrls = new ArrayList<>();

    /**
     * The position comes from the grid adapter, which is built on the same imageUrls list, so the
     * preview opens on the tapped image.
     */
    private void previewImage(int position) {
        PhotoPreview.builder()
                .setPhotos(imageUrls)
                .setShowDeleteButton(false)
                .setCurrentItem(position)
                .start(self);
    }

    /**
     * The null checks matter: loadDetail first calls this from inside createSuccessView, when
     * loadingView and errorView exist but successView is still null.
     */
    private void updateViewVisibility() {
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

    /**
     * A request is sent only while state is 0. A finished load (2 or 3) is reset to 0 first, so a
     * retry from the error view shows the loading view again.
     */
    private void loadDetail() {
        if (state == 2 || state == 3) {
            state = 0;
        }
        if (state == 0) {
            updateViewVisibility();
            OkHttpUtils.post("https://www.treatment-service.example:8443/api/healthArchives/getHealthArchivesById.do")
                    .headers("token", prefs.getString("token"))
                    .params("id", caseFileId)
                    .execute(new StringCallback() {
                        @Override
                        public void onResponse(boolean isFromCache, String s, Request request, Response response) {
                            handleResponse(isFromCache, s, request, response);
                        }

                        // A body that is not JSON, or has no "result", is shown as a server
                        // error.
                        public void handleResponse(boolean isFromCache, String s, Request request, Response response) {
                            // The body must be a JSON object with a "result" key. getString throws
                            // JSONException if the key is missing, which lands in the catch below.
                            try {
                                JSONObject object = new JSONObject(s);
                                if ("success".equals(object.getString("result"))) {
                                    Gson gson = new Gson();
                                    // Only the "detail" value is handed to Gson and mapped onto
                                    // the record bean.
                                    String detailString = object.getString("detail");
                                    detail = gson.fromJson(detailString, BodyCheck.DetailBean.class);
                                    state = 3;
                                    // The views are filled before the content view is made
                                    // visible.
                                    bindData();
                                    updateViewVisibility();
                                } else {
                                    state = 2;
                                    updateViewVisibility();
                                    DoctorDataHelper.showToast(self, "服务器开小差去了，马上回来！");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                state = 2;
                                updateViewVisibility();
                                DoctorDataHelper.showToast(self, "服务器开小差去了，马上回来！");
                            }
                        }

                        // Network failure: the user gets a toast and the error view, whose reload
                        // button retries.
                        @Override
                        public void onError(boolean isFromCache, Call call, Response response, Exception e) {
                            DoctorDataHelper.showToast(self, "网络连接错误，请检查您的网络设置");
                            state = 2;
                            updateViewVisibility();
                        }
                    });
        }
    }

    private void bindData() {
        // A null or empty title falls back to the page heading text.
        String name = detail.getTitle();
        if (!TextUtils.isEmpty(name)) {
            nameText.setText(name);
        } else {
            nameText.setText("体检档案");
        }

        String examineTime = detail.getExamineTime();
        // Concatenating with "" means a null time shows as the text "null" instead of an empty
        // field.
        timeText.setText("" + examineTime);
        // URLs are appended to the shared list that the adapter below reads.
        for (String url : detail.getImagesList()) {
            imageUrls.add(url);
        }

        contentText.setText("" + detail.getContent());
        adapter = new PhotoAdapter(self, imageUrls);
        // Three-column vertical grid of thumbnails.
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));
        recyclerView.setAdapter(adapter);
        adapter.setListener(new PhotoAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                previewImage(position);
            }
        });
    }


    /**
     * backButton is found here, and setListeners uses it later through createSuccessView, so this
     * must run before initStateViews.
     */
    public void initViews() {
        pageTitle = (TextView) findViewById(R.id.page_title);
        pageTitle.setText("体检档案");
        contentLayout = (FrameLayout) findViewById(R.id.framelayout_content);
        backButton = (ImageView) findViewById(R.id.finish_back);
        DoctorDataHelper.setStatusBarColor(self);
    }


    /**
     * Each state view is created once and added to contentLayout. The content view comes last
     * because creating it starts the request.
     */
    public void initStateViews() {
        if (loadingView == null) {
            loadingView = createLoadingView();
            contentLayout.addView(loadingView);
        }
        if (errorView == null) {
            errorView = createErrorView();
            contentLayout.addView(errorView);
        }
        if (successView == null) {
            successView = createSuccessView();
            contentLayout.addView(successView);
        }
        updateViewVisibility();
    }

    public View createLoadingView() {
        return AppContextUtils.inflateView(R.layout.layout_loading);
    }

    /**
     * The reload button calls loadDetail directly instead of going through onClick.
     */
    public View createErrorView() {
        View view = AppContextUtils.inflateView(R.layout.layout_error);
        reloadButton = (TextView) view.findViewById(R.id.btn_reload);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadDetail();
            }
        });
        return view;
    }

    /**
     * The child views must be found before initData, because the request callback later writes
     * into these text views and the recycler view.
     */
    public View createSuccessView() {
        View view = AppContextUtils.inflateView(R.layout.bodycheck_layout_success);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        nameText = (TextView) view.findViewById(R.id.bodycheck_name);
        contentText = (TextView) view.findViewById(R.id.check_describle);
        timeText = (TextView) view.findViewById(R.id.bodycheck_time);
        initData();
        setListeners();
        return view;
    }

    public void initData() {
        prefs = UserInfoPrefs.getInstance();
        // The record id comes from the "casefileid" intent extra.
        caseFileId = getIntent().getStringExtra("casefileid");
        loadDetail();

    }

    public void setListeners() {
        backButton.setOnClickListener(this);
    }

    /**
     * Only the back button is routed here.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.finish_back:
                self.finish();
                break;
            default:
                break;
        }
    }

    /**
     * The order matters: initViews supplies contentLayout and backButton, which initStateViews and
     * its content view need.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_body_check_detail);
        ((MyApplication) getApplication()).addActivity(this);
        initViews();
        initStateViews();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Page analytics are paired with the onResume call below.
        com.analytics.agent.PageStatistics.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        com.analytics.agent.PageStatistics.onResume(this);
    }
}
