/*
 * Lists the doctor's re-examination records and pages through them on the server with POST
 * requests. Startup follows the same chain as the patient list: onCreate binds the header views,
 * initStateViews inflates the loading, empty, error and list views, and inflating the list view
 * sends requestFirstPage. The int state decides which view is visible. requestFirstPage replaces
 * the records list and sets pageIndex to 1, while loadNextPage appends the next page and advances
 * pageIndex. VisitAdapter draws the rows from records.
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
import com.qualezo.treatmentsystem.bean.VisitRecord;
import com.qualezo.treatmentsystem.refresh.SwipeLayout;
import com.qualezo.treatmentsystem.util.AppContextUtils;
import com.qualezo.treatmentsystem.util.DateUtils;
import com.qualezo.treatmentsystem.util.DoctorDataHelper;
import com.qualezo.treatmentsystem.util.UserInfoPrefs;

import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ReturnVisitActivity extends AppCompatActivity implements View.OnClickListener,OnLoadMoreListener,OnRefreshListener {

    /**
     * Number of the next page to request. It is static, so every instance of this activity shares
     * it. requestFirstPage sets it to 1, and each non-empty loadNextPage reply adds 1.
     */
    private static int pageIndex = 0;
    public FrameLayout contentFrame;
    /**
     * Screen state read by updateViewVisibility: 0 or 1 shows loading, 2 empty, 3 error and 4 the
     * list.
     */
    public int state = 0;
    public View loadingView;
    public View emptyView;
    public View errorView;
    public View successView;
    private TextView reloadButton,titleView;
    private ImageView backButton;
    private UserInfoPrefs preferences;
    SwipeLayout swipeLayout;
    private Gson gson;
    private VisitRecord visitData;
    private VisitAdapter adapter;
    /**
     * Gives the anonymous callbacks and the adapter a Context, because inside a callback this
     * would mean the callback object.
     */
    private ReturnVisitActivity self = this;
    private ListView listView;
    /**
     * Rows for VisitAdapter: requestFirstPage replaces them and loadNextPage appends to them.
     */
    private  ArrayList<VisitRecord.DetailBean> records =  new ArrayList();


    /**
     * The null checks matter here because successView is still null while the first request is in
     * flight (see createSuccessView).
     */
    private void updateViewVisibility() {
        if (loadingView != null)
            loadingView.setVisibility(state == 1 || state == 0 ? View.VISIBLE : View.GONE);

        if (emptyView != null)
            emptyView.setVisibility(state == 2 ? View.VISIBLE : View.GONE);

        if (errorView != null)
            errorView.setVisibility(state == 3 ? View.VISIBLE : View.GONE);

        if (successView != null)
            successView.setVisibility(state == 4 ? View.VISIBLE : View.GONE);
    }
    /**
     * Moves a finished state (empty, error or list) back to 0, which shows the loading view and
     * re-requests page 0; state 1 sends nothing. It runs at startup and from the reload button.
     */
    private void retry() {

        if (state == 2 || state == 3 || state == 4) {
            state = 0;
        }
        if (state == 0) {
            updateViewVisibility();
            requestFirstPage();
        }
    }

    /**
     * Always asks for page 0. A non-empty reply replaces records, sets a new adapter and makes
     * pageIndex 1, ready for loadNextPage. Every outcome stops the refresh indicator.
     */
    private void requestFirstPage(){
        String url = "https://api.clinic.example:8443/app/doctor/reExamRecord/getReExamRecord.do";
        OkHttpUtils.post(url)
                .headers("token",preferences.getString("token"))
                .params("page",0+"")
                .execute(new StringCallback() {
                    @Override
                    public void onResponse(boolean isFromCache, String t, Request request, Response response) {
                        handleResponse(isFromCache, t, request, response);
                    }

                    private void handleResponse(boolean isFromCache, String t, Request request, Response response) {

                        JSONObject object = null;
                        try {
                            object = new JSONObject(t);
                            if ("success".equals(object.getString("result"))) {

                                visitData = gson.fromJson(t, VisitRecord.class);

                                // An empty first page shows the empty view and leaves records and
                                // pageIndex as they were.
                                if(visitData.getDetail().size()== 0){ //数据为空
                                    state = 2;
                                    swipeLayout.setRefreshing(false);
                                    updateViewVisibility();
                                }else {
                                    state = 4;//有数据
                                    updateViewVisibility();
                                    // Clearing before copying means 10 old rows and a reply of 4
                                    // leave 4, not 14.
                                    records.clear();
                                    for (VisitRecord.DetailBean detailBean : visitData.getDetail()){
                                        records.add(detailBean);
                                    }
                                    adapter = new VisitAdapter();
                                    listView.setAdapter(adapter);
                                    swipeLayout.setRefreshing(false);
                                    // Page 0 is now on screen, so the next load-more asks for page
                                    // 1.
                                    pageIndex = 1;
                                }

                            } else {

                                // A failure without "detail" makes getString throw, and the catch
                                // shows the error view.
                                String detail = object.getString("detail");
                                swipeLayout.setRefreshing(false);
                                state = 3;
                                updateViewVisibility();

                                // An expired login clears isLogin and opens LoginActivity, leaving
                                // this screen underneath on the error view.
                                if ("illegalLogin".equals(detail)) {
                                    DoctorDataHelper.showToast(self, "账号过期，请重新登录");
                                    preferences.putBoolean("isLogin", false);
                                    startActivity(new Intent(self, LoginActivity.class));
                                    updateViewVisibility();
                                } else if ("unknownError".equals(detail)) {
                                    DoctorDataHelper.showToast(self, "服务器开小差去了，马上回来！");
                                }
                            }
                        } catch (JSONException e) {
                            // Handles malformed JSON as well as a missing "result" or "detail"
                            // key, ending in the error view.
                            e.printStackTrace();
                            state = 3;
                            updateViewVisibility();
                            swipeLayout.setRefreshing(false);
                        }

                    }
                    // Network or HTTP failure on the first page shows the error view and a toast.
                    @Override
                    public void onError(boolean isFromCache, Call call, Response response, Exception e) {

                        state = 3;
                        updateViewVisibility();
                        DoctorDataHelper.showToast(self,"网络连接错误，请检查您的网络设置");
                        swipeLayout.setRefreshing(false);
                    }

                });
    }

    /**
     * Requests page pageIndex and appends the reply to records. It calls notifyDataSetChanged on
     * adapter, which exists only after a non-empty first page. Trace: after page 0 pageIndex is 1;
     * a non-empty page 1 is appended and makes it 2; an empty reply leaves it at 2 and marks that
     * there is no more data.
     */
    private void loadNextPage(){
        String url = "https://api.clinic.example:8443/app/doctor/reExamRecord/getReExamRecord.do";
        OkHttpUtils.post(url)
                .headers("token",preferences.getString("token"))
                .params("page",pageIndex+"")
                .execute(new StringCallback() {

                    @Override
                    public void onResponse(boolean isFromCache, String t, Request request, Response response) {
                        handleResponse(isFromCache, t, request, response);
                    }

                    private void handleResponse(boolean isFromCache, String t, Request request, Response response) {

                        JSONObject object = null;
                        try {
                            object = new JSONObject(t);
                            if ("success".equals(object.getString("result"))) {

                                visitData = gson.fromJson(t, VisitRecord.class);
                                int dataSize = visitData.getDetail().size();
                                // Rows are appended after the existing ones and the adapter is
                                // notified, so the ListView grows instead of resetting.
                                if(dataSize!= 0){
                                    for (VisitRecord.DetailBean detailBean : visitData.getDetail()){
                                        records.add(detailBean);
                                    }
                                    adapter.notifyDataSetChanged();
                                    pageIndex++;
                                }else {
                                    // This branch runs only when dataSize is 0, so the argument
                                    // here is always true.
                                    swipeLayout.setNoMoreData((dataSize == 0));
                                }
                                // Runs after both branches, stopping the load-more indicator.
                                swipeLayout.setLoadingMore(false);
                            } else {

                                // On a server failure state is left alone, so the loaded rows stay
                                // visible. A missing "detail" throws into the catch below.
                                String detail = object.getString("detail");
                                swipeLayout.setLoadingMore(false);

                                if ("illegalLogin".equals(detail)) {
                                    DoctorDataHelper.showToast(self, "账号过期，请重新登录");
                                    preferences.putBoolean("isLogin", false);
                                    startActivity(new Intent(self, LoginActivity.class));
                                } else if ("unknownError".equals(detail)) {
                                    DoctorDataHelper.showToast(self, "服务器开小差去了，马上回来！");
                                }
                            }
                        } catch (JSONException e) {
                            // A parse failure only shows a toast. The rows stay and pageIndex is
                            // not advanced, so the next load-more asks for the same page again.
                            e.printStackTrace();
                            swipeLayout.setLoadingMore(false);
                            DoctorDataHelper.showToast(self, "服务器开小差去了，马上回来！");
                        }

                    }
                    @Override
                    public void onError(boolean isFromCache, Call call, Response response, Exception e) {

                        // A network error here switches to the error view and hides the rows
                        // already loaded; reload then starts again from page 0 through retry.
                        state = 3;
                        swipeLayout.setLoadingMore(false);
                        DoctorDataHelper.showToast(self,"网络连接错误，请检查您的网络设置");
                        updateViewVisibility();
                    }

                });
    }


    /**
     * Must run before initStateViews, because initData sets the title found here and initListeners
     * uses the back button.
     */
    public void bindViews() {
        contentFrame = ((FrameLayout) findViewById(R.id.framelayout_content));
        titleView = ((TextView) findViewById(R.id.page_title));
        backButton = ((ImageView) findViewById(R.id.finish_back));
        DoctorDataHelper.setStatusBarColor(self);
    }


    /**
     * Creates and adds each missing state view once. The success view comes last, and building it
     * sends the first request.
     */
    public void initStateViews() {
        if (loadingView == null) {
            loadingView = createLoadingView();
            contentFrame.addView(loadingView);
        }

        if (emptyView == null) {
            emptyView = createEmptyView();
            contentFrame.addView(emptyView);
        }

        if (errorView == null) {
            errorView = createErrorView();
            contentFrame.addView(errorView);
        }

        if (successView == null) {
            successView = createSuccessView();
            contentFrame.addView(successView);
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
     * Wires the reload button to onClick, which sends btn_reload to retry.
     */
    public View createErrorView() {
        View errorView = AppContextUtils.inflateView(R.layout.layout_error);
        reloadButton = (TextView) errorView.findViewById(R.id.btn_reload);
        reloadButton.setOnClickListener(this);
        return errorView;
    }

    /**
     * The view stays in a local until it is returned, so successView is still null while initData
     * sends the first request, and initStateViews updates visibility again once it is assigned.
     * listView and swipeLayout must be found before initData, because the callbacks use both.
     */
    public View createSuccessView() {
        View view = AppContextUtils.inflateView(R.layout.loading_success);
        listView = (ListView) view.findViewById(R.id.swipe_target);
        swipeLayout = (SwipeLayout) view.findViewById(R.id.swipe_layout);
        initData();
        initListeners();
        return view;
    }

    /**
     * Prepares preferences and Gson, which both request methods and their callbacks need, then
     * starts the load.
     */
    public void initData() {
        titleView.setText("复诊记录");
        preferences = UserInfoPrefs.getInstance();
        gson = new Gson();
        retry();
    }

    /**
     * Registers the back button and the swipe listeners, so it must follow the lookup of
     * swipeLayout in createSuccessView.
     */
    public void initListeners() {

        backButton.setOnClickListener(this);
        swipeLayout.setLoadMoreEnabled(false);
        swipeLayout.setRefreshEnabled(false);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setOnLoadMoreListener(this);//加载更多

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.finish_back:
                finish();
                break;
            case R.id.btn_reload:
                retry();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_return_visit);
        ((MyApplication) getApplication()).addActivity(this);
        bindViews();
        initStateViews();
    }

    @Override
    public void onLoadMore() {
        loadNextPage();
    }

    @Override
    public void onPause() {
        super.onPause();
        com.analytics.agent.PageStatistics.onPause(this);
    }

    @Override
    public void onRefresh() {
        requestFirstPage();
    }

    @Override
    public void onResume() {
        super.onResume();
        com.analytics.agent.PageStatistics.onResume(this);
    }

    /**
     * Draws one row per entry in records; getCount is its size.
     */
    class VisitAdapter extends BaseAdapter {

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
            // A new row is inflated on every call, and convertView is not reused.
            View view = View.inflate(self, R.layout.return_visit_item, null);

            TextView doctorName = (TextView) view.findViewById(R.id.doctor_name);
            TextView patientName = (TextView) view.findViewById(R.id.patient_name);
            TextView visitTime = (TextView) view.findViewById(R.id.visit_time);
            TextView visitName = (TextView) view.findViewById(R.id.visit_name);
            TextView recordTime = (TextView) view.findViewById(R.id.record_time);

            VisitRecord.DetailBean bean = records.get(position);

            patientName.setText(bean.getPatientName());
            doctorName.setText(bean.getDoctorName());
            visitName.setText(bean.getDiseaseName());
            // The same createTime feeds both visit time and record time, so the two fields show
            // the same formatted value.
            long createTime = bean.getCreateTime();
            visitTime.setText("" + DateUtils.formatDateTime(createTime));
            recordTime.setText("" + DateUtils.formatDateTime(createTime));

            return view;
        }
    }
}
