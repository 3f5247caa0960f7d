/*
 * Lists server records page by page in a pull-to-refresh list, switching among loading, empty,
 * error and content views stacked in one frame layout. onCreate finds the page views, and
 * initStateViews inflates the four state views. Building the content view calls initData, which
 * starts the first request through reload. fetchFirstPage replaces the list and sets the next page
 * to 1. fetchNextPage appends a page and advances pageNumber, or marks no more data when a page
 * comes back empty. The swipe layout's refresh and load-more gestures call these two methods. An
 * expired-login reply clears the stored login flag and opens the login screen.
 */
package com.qualezo.treatmentsystem.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.aspsine.swipetoloadlayout.OnLoadMoreListener;
import com.aspsine.swipetoloadlayout.OnRefreshListener;
import com.google.gson.Gson;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;
import com.qualezo.treatmentsystem.R;
import com.qualezo.treatmentsystem.application.MyApplication;
import com.qualezo.treatmentsystem.bean.CoinRecord;
import com.qualezo.treatmentsystem.refresh.SwipeLayout;
import com.qualezo.treatmentsystem.util.AppContextUtils;
import com.qualezo.treatmentsystem.util.DoctorDataHelper;
import com.qualezo.treatmentsystem.util.UserInfoPrefs;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class CaseFileActivity extends AppCompatActivity implements View.OnClickListener, OnLoadMoreListener, OnRefreshListener {

    /**
     * Outer reference for the anonymous callbacks and the adapter, where `this` would mean the
     * inner object.
     */
    private CaseFileActivity self = this;
    // 0、1 加载中，2 无记录，3 加载失败，4 加载成功
    public int state = 0;

    private ImageView backButton;
    private TextView titleText;

    public View loadingView;
    public View emptyView;
    public View errorView;
    public View successView;
    public FrameLayout contentLayout;
    private TextView reloadButton;
    /**
     * Rebuilt on each non-empty first page. fetchNextPage only calls notifyDataSetChanged on it.
     */
    private RecordAdapter adapter;

    private UserInfoPrefs prefs;

    private CoinRecord coinRecord;
    private Gson gson;
    /**
     * Backing list for RecordAdapter: cleared and refilled by the first page, appended to by later
     * pages.
     */
    private List<CoinRecord.DetailBean> records = new ArrayList<>();

    SwipeLayout swipeLayout;
    private ListView listView;

    // 下次加载更多时请求的页码
    private static int pageNumber = 0;

    /**
     * Shows exactly one view for states 0 through 4. The null checks cover calls made before every
     * state view exists.
     */
    private void updateViewVisibility() {
        if (loadingView != null) {
            loadingView.setVisibility(state == 1 || state == 0 ? View.VISIBLE : View.GONE);
        }
        if (emptyView != null) {
            emptyView.setVisibility(state == 2 ? View.VISIBLE : View.GONE);
        }
        if (errorView != null) {
            errorView.setVisibility(state == 3 ? View.VISIBLE : View.GONE);
        }
        if (successView != null) {
            successView.setVisibility(state == 4 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Any finished state (empty, error or content) is reset to 0, so the loading view shows again
     * and the list restarts from page 0.
     */
    private void reload() {
        if (state == 2 || state == 3 || state == 4) {
            state = 0;
        }
        if (state == 0) {
            updateViewVisibility();
            fetchFirstPage();
        }
    }

    /**
     * Always requests page "0" and rebuilds the list. Both the first load and pull-to-refresh come
     * here, and every path stops the refresh spinner.
     */
    private void fetchFirstPage() {
        OkHttpUtils.post("https://www.treatment-service.example:8443/api/doctor/getCoinExchRecord.do")
                .headers("token", prefs.getString("token"))
                .params("page", "0")
                .execute(new StringCallback() {
                    @Override
                    public void onResponse(boolean isFromCache, String s, Request request, Response response) {
                        handleResponse(isFromCache, s, request, response);
                    }

                    public void handleResponse(boolean isFromCache, String s, Request request, Response response) {
                        try {
                            JSONObject object = new JSONObject(s);
                            if ("success".equals(object.getString("result"))) {
                                // The whole body is mapped onto the record bean. The JSONObject
                                // above is used only to check "result".
                                coinRecord = gson.fromJson(s, CoinRecord.class);
                                // An empty first page shows the empty view instead of an empty
                                // list.
                                if (coinRecord.getDetail().size() == 0) {
                                    state = 2;
                                    swipeLayout.setRefreshing(false);
                                    updateViewVisibility();
                                } else {
                                    state = 4;
                                    updateViewVisibility();
                                    // Clearing first makes a refresh replace the rows instead of
                                    // duplicating them.
                                    records.clear();
                                    for (CoinRecord.DetailBean record : coinRecord.getDetail()) {
                                        records.add(record);
                                    }
                                    adapter = new RecordAdapter();
                                    listView.setAdapter(adapter);
                                    swipeLayout.setRefreshing(false);
                                    // Page 0 is now loaded, so the next load-more asks for page 1.
                                    // pageNumber is static, so every instance of this activity
                                    // shares this value.
                                    pageNumber = 1;
                                }
                            } else {
                                // Every error code shows the error view with its reload button.
                                String detailString = object.getString("detail");
                                swipeLayout.setRefreshing(false);
                                state = 3;
                                updateViewVisibility();
                                // Only these two detail values get a toast. Any other value shows
                                // just the error view. An expired login also clears the stored
                                // isLogin flag and opens LoginActivity on top of this screen.
                                if ("illegalLogin".equals(detailString)) {
                                    DoctorDataHelper.showToast(self, "账号过期，请重新登录");
                                    prefs.putBoolean("isLogin", false);
                                    startActivity(new Intent(self, LoginActivity.class));
                                } else if ("unknownError".equals(detailString)) {
                                    DoctorDataHelper.showToast(self, "服务器开小差去了，马上回来！");
                                }

                            }
                        } catch (JSONException e) {
                            // A body that is not JSON, or has no "result" or "detail", shows the
                            // error view without a toast.
                            e.printStackTrace();
                            state = 3;
                            updateViewVisibility();
                            swipeLayout.setRefreshing(false);
                        }
                    }

                    // Network failure on the first page: error view, toast, and the refresh
                    // spinner stopped.
                    @Override
                    public void onError(boolean isFromCache, Call call, Response response, Exception e) {
                        state = 3;
                        updateViewVisibility();
                        DoctorDataHelper.showToast(self, "网络连接错误，请检查您的网络设置");
                        swipeLayout.setRefreshing(false);
                    }
                });
    }

    /**
     * Requests the page in pageNumber. On success it leaves state and the visible view alone, so
     * the current list stays on screen.
     */
    private void fetchNextPage() {
        OkHttpUtils.post("https://www.treatment-service.example:8443/api/doctor/getCoinExchRecord.do")
                .headers("token", prefs.getString("token"))
                .params("page", String.valueOf(pageNumber))
                .execute(new StringCallback() {
                    @Override
                    public void onResponse(boolean isFromCache, String s, Request request, Response response) {
                        handleResponse(isFromCache, s, request, response);
                    }

                    public void handleResponse(boolean isFromCache, String s, Request request, Response response) {
                        try {
                            JSONObject object = new JSONObject(s);
                            if ("success".equals(object.getString("result"))) {
                                coinRecord = gson.fromJson(s, CoinRecord.class);
                                // Example: after the first page pageNumber is 1. A non-empty reply
                                // adds its rows and moves it to 2. An empty reply leaves it at 1
                                // and tells the swipe layout there is no more data.
                                int recordSize = coinRecord.getDetail().size();
                                if (recordSize != 0) {
                                    for (CoinRecord.DetailBean record : coinRecord.getDetail()) {
                                        records.add(record);
                                    }
                                    // The adapter reads records directly, so notifying it is
                                    // enough to show the appended rows.
                                    adapter.notifyDataSetChanged();
                                    pageNumber++;
                                } else {
                                    swipeLayout.setNoMoreData(recordSize == 0);
                                }
                                // The load-more spinner is stopped in both branches.
                                swipeLayout.setLoadingMore(false);
                            } else {
                                String detailString = object.getString("detail");
                                swipeLayout.setLoadingMore(false);
                                // The same detail handling as the first page, but the list stays
                                // visible and no error view is shown.
                                if ("illegalLogin".equals(detailString)) {
                                    DoctorDataHelper.showToast(self, "账号过期，请重新登录");
                                    prefs.putBoolean("isLogin", false);
                                    startActivity(new Intent(self, LoginActivity.class));
                                } else if ("unknownError".equals(detailString)) {
                                    DoctorDataHelper.showToast(self, "服务器开小差去了，马上回来！");
                                }
                            }
                        } catch (JSONException e) {
                            // A bad body keeps the loaded list on screen and only shows a toast.
                            e.printStackTrace();
                            swipeLayout.setLoadingMore(false);
                            DoctorDataHelper.showToast(self, "服务器开小差去了，马上回来！");
                        }
                    }

                    // A network error on load-more switches the whole screen to the error view
                    // (state 3), hiding the list. Reload then starts again from page 0.
                    @Override
                    public void onError(boolean isFromCache, Call call, Response response, Exception e) {
                        state = 3;
                        swipeLayout.setLoadingMore(false);
                        DoctorDataHelper.showToast(self, "网络连接错误，请检查您的网络设置");
                        updateViewVisibility();
                    }
                });
    }

    /**
     * titleText is set later in initData. backButton is needed by setListeners, so this must run
     * before initStateViews.
     */
    public void initViews() {
        contentLayout = (FrameLayout) findViewById(R.id.framelayout_content);
        titleText = (TextView) findViewById(R.id.page_title);
        backButton = (ImageView) findViewById(R.id.finish_back);
        DoctorDataHelper.setStatusBarColor(self);

    }


    /**
     * Each view is created once, in this order. The content view comes last because creating it
     * starts the first request.
     */
    public void initStateViews() {
        if (loadingView == null) {
            loadingView = createLoadingView();
            contentLayout.addView(loadingView);
        }
        if (emptyView == null) {
            emptyView = createEmptyView();
            contentLayout.addView(emptyView);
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

    public View createEmptyView() {
        return AppContextUtils.inflateView(R.layout.layout_empty_record);
    }

    /**
     * The reload button is routed through onClick by its id.
     */
    public View createErrorView() {
        View view = AppContextUtils.inflateView(R.layout.layout_error);
        reloadButton = (TextView) view.findViewById(R.id.btn_reload);
        reloadButton.setOnClickListener(this);
        return view;
    }

    /**
     * successView is assigned here, before initData, so the reload inside initData already hides
     * it. initStateViews then stores the same view in the field again.
     */
    public View createSuccessView() {
        successView = AppContextUtils.inflateView(R.layout.layout_success);
        listView = (ListView) successView.findViewById(R.id.swipe_target);
        swipeLayout = (SwipeLayout) successView.findViewById(R.id.swipe_layout);
        initData();
        setListeners();
        return successView;
    }

    /**
     * gson and prefs are set before reload because the response callbacks use both.
     */
    public void initData() {
        titleText.setText("病例档案");
        prefs = UserInfoPrefs.getInstance();
        gson = new Gson();
        reload();

    }

    /**
     * Both gestures are enabled, and this activity handles both through onRefresh and onLoadMore.
     */
    public void setListeners() {
        backButton.setOnClickListener(this);
        swipeLayout.setLoadMoreEnabled(true);
        swipeLayout.setRefreshEnabled(true);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setOnLoadMoreListener(this);
    }

    @Override
    public void onClick(View view) {
        // Views are told apart by id: back closes the screen, and reload restarts from page 0.
        switch (view.getId()) {
            case R.id.finish_back:
                self.finish();
                break;
            case R.id.btn_reload:
                reload();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_case_file);
        ((MyApplication) getApplication()).addActivity(this);
        initViews();
        initStateViews();
    }

    @Override
    public void onLoadMore() {
        // Each load-more gesture requests the page held in pageNumber.
        fetchNextPage();

    }

    @Override
    public void onPause() {
        super.onPause();
        com.analytics.agent.PageStatistics.onPause(this);
    }

    @Override
    public void onRefresh() {
        // Refresh calls fetchFirstPage without reload, so the list stays visible under the swipe
        // spinner instead of switching to the loading view.
        fetchFirstPage();

    }

    @Override
    public void onResume() {
        super.onResume();
        com.analytics.agent.PageStatistics.onResume(this);
    }

    /**
     * Inner class, so row count comes straight from the activity's records list.
     */
    class RecordAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = View.inflate(self, R.layout.casefile_item, null);
            TextView name = (TextView) view.findViewById(R.id.case_name);
            ImageView imageURIOne = (ImageView) view.findViewById(R.id.case_file_imageOne);
            ImageView imageURITwo = (ImageView) view.findViewById(R.id.case_file_imageTwo);
            ImageView imageURIThree = (ImageView) view.findViewById(R.id.case_file_imageThree);

            return view;
        }
    }
}
