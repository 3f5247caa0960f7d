/*
 * Fetches transfer records from the server with the token saved in UserInfoPrefs and lists each
 * record's formatted creation time, the two doctors' names and the patient's name. Four state
 * views (loading, empty, error, success) are stacked in one FrameLayout, and loadState decides
 * which one is visible. Every network callback sets loadState and then calls refreshVisibility.
 * Building the success view also starts the first fetch, so data is loaded along onCreate,
 * addStateViews, createSuccessView, initData, reload and fetchRecords. The records list is shared
 * with RecordAdapter, which reads it by position, and an expired login clears the isLogin flag and
 * opens LoginActivity.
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
import com.qualezo.treatmentsystem.bean.TransferRecord;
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

/**
 * The activity is its own click, refresh and load-more listener, but bindListeners switches off
 * both swipe gestures, so onRefresh and onLoadMore are registered without a gesture that triggers
 * them.
 */
public class TransferRecordActivity extends AppCompatActivity
        implements View.OnClickListener, OnLoadMoreListener, OnRefreshListener {

    // Page states deciding which of the stacked state views is visible
    private static final int UNKNOWN = 0;
    private static final int LOADING = 1;
    private static final int EMPTY_VIEW = 2;
    private static final int ERROR_VIEW = 3;
    private static final int SUCCESS_VIEW = 4;


    /**
     * Kept so the anonymous StringCallback classes can pass the activity as a Context, because
     * inside them this refers to the callback.
     */
    private TransferRecordActivity activity = this;


    /**
     * Starts at UNKNOWN (0). refreshVisibility treats that like LOADING, so the loading view shows
     * until the first reply arrives.
     */
    public int loadState = UNKNOWN;


    private ImageView backButton;

    private TextView titleText;

    /**
     * Found inside the success layout, so it stays null until createSuccessView runs; every fetch
     * callback stops its spinner through it.
     */
    SwipeLayout swipeLayout;

    /**
     * Lives inside the success view and gets a fresh RecordAdapter after each non-empty successful
     * fetch.
     */
    private ListView recordList;

    /**
     * Holds the four state views in the order they are added: loading, empty, error, success.
     */
    public FrameLayout contentFrame;
    private RecordAdapter adapter;


    public View loadingView;

    public View emptyView;

    public View errorView;

    public View successView;
    private UserInfoPrefs prefs;

    private Gson gson;
    /**
     * Shared with RecordAdapter; it is cleared and refilled only by a successful fetch that has at
     * least one record.
     */
    private ArrayList<TransferRecord.DetailBean> records = new ArrayList<>();
    /**
     * Lives inside the error view, and its click reaches onClick as R.id.btn_reload.
     */
    private TextView reloadButton;
    /**
     * Static, so every instance of this activity shares it. It is 0 until a non-empty successful
     * fetch sets it to 1, and refreshRecords sends it as the page.
     */
    private static int currentPage = 0;

    /**
     * Each view is null-checked because this runs during addStateViews, before every state view
     * exists. UNKNOWN and LOADING both show the loading view.
     */
    private void refreshVisibility() {
        if (loadingView != null) {

            loadingView.setVisibility(loadState == LOADING || loadState == UNKNOWN ? View.VISIBLE : View.GONE);
        }
        if (emptyView != null) {

            emptyView.setVisibility(loadState == EMPTY_VIEW ? View.VISIBLE : View.GONE);
        }

        if (errorView != null) {

            errorView.setVisibility(loadState == ERROR_VIEW ? View.VISIBLE : View.GONE);
        }

        if (successView != null) {

            successView.setVisibility(loadState == SUCCESS_VIEW ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Any settled state (empty, error or success) is reset to UNKNOWN, and then a fetch starts. When
     * loadState is LOADING, nothing is requested.
     */
    private void reload() {
        // For example, ERROR_VIEW (3) becomes UNKNOWN (0) here, so the check below passes, the
        // loading view is shown and a new request starts.
        if ((loadState == EMPTY_VIEW) || (loadState == ERROR_VIEW) || (loadState == SUCCESS_VIEW)) {
            loadState = UNKNOWN;
        }
        if (loadState == UNKNOWN) {


            refreshVisibility();


            fetchRecords();
        }
    }

    /**
     * Always asks for page "0" and replaces the whole list. A body that is not JSON, or that lacks
     * the expected keys, shows the error view.
     */
    private void fetchRecords() {
        OkHttpUtils.post("https://www.treatment.example:8443/api/doctor/transfer/getTranRecordDoctor.do")
                .headers("token", prefs.getString("token"))
                .params("page","0")
                .execute(new StringCallback() {
                    @Override
                    public void onResponse(boolean isFromCache, String s, Request request, Response response) {
                        try {
                            // The body is parsed twice: first as a JSONObject to read "result",
                            // then with Gson into TransferRecord only when result is "success".
                            JSONObject jsonObject = new JSONObject(s);
                            if ("success".equals(jsonObject.getString("result"))) {
                                TransferRecord transferRecord = gson.fromJson(s, TransferRecord.class);
                                // An empty detail list shows the empty view and leaves records and
                                // the adapter as they were.
                                if (transferRecord.getDetail().size() == 0) {
                                    loadState = EMPTY_VIEW;
                                    swipeLayout.setRefreshing(false);
                                    refreshVisibility();
                                } else {
                                    loadState = SUCCESS_VIEW;
                                    refreshVisibility();
                                    // Clearing first makes the list hold only this reply's records
                                    // and not a mix with earlier ones.
                                    records.clear();
                                    for (TransferRecord.DetailBean record : transferRecord.getDetail()) {
                                        records.add(record);
                                    }
                                    // A new adapter is set on every success instead of notifying
                                    // the old one of the change.
                                    adapter=new RecordAdapter();
                                    recordList.setAdapter(adapter);
                                    swipeLayout.setRefreshing(false);
                                    // Marks the first page as loaded for refreshRecords, which
                                    // posts currentPage.
                                    currentPage = 1;
                                }
                            } else {
                                // On failure "detail" is read as a string; if it is missing,
                                // getString throws and the catch below shows the error view.
                                String failReason = jsonObject.getString("detail");
                                swipeLayout.setRefreshing(false);
                                loadState = ERROR_VIEW;
                                refreshVisibility();
                                // Only "illegalLogin" and "unknownError" get a toast; any other
                                // reason shows the error view with no message.
                                if ("illegalLogin".equals(failReason)) {
                                    DoctorDataHelper.showToast(activity, "账号过期，请重新登录");
                                    prefs.putBoolean("isLogin", false);
                                    startActivity(new Intent(activity, LoginActivity.class));
                                    refreshVisibility();
                                } else if ("unknownError".equals(failReason)) {
                                    DoctorDataHelper.showToast(activity, "服务器开小差去了，马上回来！");
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            swipeLayout.setRefreshing(false);
                            loadState = ERROR_VIEW;
                            refreshVisibility();
                        }
                    }

                    @Override
                    public void onError(boolean isFromCache, Call call, Response response, Exception e) {
                        // A network failure shows the error view, from which the reload button can
                        // start a new fetch.
                        loadState = ERROR_VIEW;
                        refreshVisibility();
                        DoctorDataHelper.showToast(activity, "网络连接错误，请检查您的网络设置");
                        swipeLayout.setRefreshing(false);
                    }
                });
    }
    /**
     * Posts currentPage to a second endpoint and acts only on failure replies: a "success" reply
     * leaves records, the adapter and loadState as they were, and a parse error is only logged.
     */
    private void refreshRecords() {
        OkHttpUtils.post("https://www.treatment.example:8443/api/doctor/getCoinExchRecord.do")
                .headers("token", prefs.getString("token"))
                .params("page", String.valueOf(currentPage))
                .execute(new StringCallback() {
                    @Override
                    public void onResponse(boolean isFromCache, String s, Request request, Response response) {
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            if (!"success".equals(jsonObject.getString("result"))) {
                                String failReason = jsonObject.getString("detail");
                                swipeLayout.setRefreshing(false);
                                if ("illegalLogin".equals(failReason)) {
                                    DoctorDataHelper.showToast(activity, "账号过期，请重新登录");
                                    prefs.putBoolean("isLogin", false);
                                    startActivity(new Intent(activity, LoginActivity.class));
                                } else if ("unknownError".equals(failReason)) {
                                    DoctorDataHelper.showToast(activity, "服务器开小差去了，马上回来！");
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(boolean isFromCache, Call call, Response response, Exception e) {
                        // A network failure here stops the load-more spinner and switches the
                        // whole page to the error view.
                        loadState = ERROR_VIEW;
                        swipeLayout.setLoadingMore(false);
                        DoctorDataHelper.showToast(activity, "网络连接错误，请检查您的网络设置");
                        refreshVisibility();
                    }

                });
    }

    /**
     * Must run before addStateViews, because contentFrame is filled there and backButton is wired
     * in bindListeners, which addStateViews reaches through createSuccessView.
     */
    public void initViews() {

        contentFrame = (FrameLayout) findViewById(R.id.framelayout_content);
        titleText = (TextView) findViewById(R.id.page_title);
        backButton = (ImageView) findViewById(R.id.finish_back);
        titleText.setText("转诊记录");

        DoctorDataHelper.setStatusBarColor(activity);


    }

    public void addStateViews() {

        // Each view is created only while its field is null, so calling this again adds no
        // duplicate children to contentFrame.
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
            // createSuccessView starts the first fetch through initData, so the request goes out
            // before successView is assigned.
            successView = createSuccessView();
            contentFrame.addView(successView);
        }


        // Applies the current state to all four views now that they all exist; the earlier call
        // from reload ran while successView was still null.
        refreshVisibility();
    }

    public View createLoadingView() {

        return AppContextUtils.inflateView(R.layout.layout_loading);
    }

    // 创建缺失时的视图
    public View createEmptyView() {
        return AppContextUtils.inflateView(R.layout.layout_empty_record);
    }


    public View createErrorView() {

        View errorView = AppContextUtils.inflateView(R.layout.layout_error);
        reloadButton = (TextView) errorView.findViewById(R.id.btn_reload);
        // The activity handles the tap in onClick, which calls reload.
        reloadButton.setOnClickListener(this);
        return errorView;
    }

    public View createSuccessView() {
        View successView = AppContextUtils.inflateView(R.layout.loading_success);
        // The success layout must contain both swipe_target and swipe_layout, and initData and
        // bindListeners below need these two fields set.
        recordList = (ListView) successView.findViewById(R.id.swipe_target);
        swipeLayout= (SwipeLayout) successView.findViewById(R.id.swipe_layout);
        initData();
        bindListeners();
        return successView;
    }


    /**
     * gson and prefs are set before reload because fetchRecords reads the token from prefs and its
     * callback parses with gson.
     */
    public void initData() {
        gson=new Gson();
        prefs = UserInfoPrefs.getInstance();
        reload();
    }


    public void bindListeners() {
        // Because the back button is wired here, it responds only after the success view has been
        // built during addStateViews.
        backButton.setOnClickListener(this);
        // Load-more and refresh are both switched off, yet the listeners below are still attached.
        swipeLayout.setLoadMoreEnabled(false);

        swipeLayout.setRefreshEnabled(false);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setOnLoadMoreListener(this);

    }


    @Override
    public void onClick(View v) {
        // Dispatches on view id: the back arrow finishes the activity and the error view's reload
        // button starts a new fetch.
        switch (v.getId()) {
            case R.id.finish_back:
                finish();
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
        // The layout must provide framelayout_content, page_title and finish_back for initViews.
        setContentView(R.layout.activity_transfer_record);
        ((MyApplication) getApplication()).addActivity(this);
        initViews();
        addStateViews();

    }

    @Override
    public void onLoadMore() {
        // Delegates to fetchRecords, which asks for page "0" again and replaces the list.
        fetchRecords();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Page statistics are paired with the call in onResume.
        com.analytics.agent.PageStatistics.onPause(this);
    }

    @Override
    public void onRefresh() {
        // Runs refreshRecords, the only caller of that method.
        refreshRecords();
    }

    @Override
    public void onResume() {
        super.onResume();
        com.analytics.agent.PageStatistics.onResume(this);
    }

    /**
     * Reads the outer records list directly, so its row count is records.size().
     */
    class RecordAdapter extends BaseAdapter
    {

        @Override
        public int getCount() {
            return  records.size();
        }

        @Override
        public Object getItem(int position) {
            // getView takes each row straight from records, so no item object or id is handed out.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call, and convertView is not reused.
            View view=View.inflate(activity, R.layout.transfer_record_item,null);
            TextView transferTime= (TextView) view.findViewById(R.id.transfer_time);
            TextView transferDoctor= (TextView) view.findViewById(R.id.transfer_doctor);
            TextView transferPatient= (TextView) view.findViewById(R.id.transfer_patient);
            TextView acceptDoctor= (TextView) view.findViewById(R.id.accept_doctor);
            TransferRecord.DetailBean transferRecord=records.get(position);

            // The creation time goes through DateUtils.formatDateTime, and the "" + concatenation
            // turns each value into a String for setText.
            transferTime.setText(""+ DateUtils.formatDateTime(transferRecord.getCreateTime()));
            transferDoctor.setText(""+transferRecord.getRecomDoctorName());
            transferPatient.setText(""+transferRecord.getPatientName());
            acceptDoctor.setText(""+transferRecord.getAcceptDoctorName());
            return view;
        }
    }
}
