/*
 * Fetches the doctor's system messages from the server and shows them in a list inside a
 * four-state page. The loading, empty, error and success views are stacked in one FrameLayout, and
 * updateVisibility shows whichever one matches state. onCreate binds the title bar, then
 * addStateViews inflates each state view. Building the success view also runs initData, which
 * starts the first fetchMessages request before that view is attached. The request callback fills
 * messages, sets a fresh MessageAdapter and moves state to 2, 3 or 4, and the error view's reload
 * button starts the cycle again through reloadData.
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
import com.qualezo.treatmentsystem.bean.MessageRecord;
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
 * 系统消息界面
 */
public class SystemMessageActivity extends AppCompatActivity implements View.OnClickListener, OnLoadMoreListener, OnRefreshListener {

    /**
     * Set in createSuccessView before initData starts the first request, so the request callbacks
     * can stop its refresh indicator.
     */
    SwipeLayout swipeLayout;
    private ListView listView;
    private UserInfoPrefs prefs;
    private Gson gson;
    /**
     * Lets the anonymous request callbacks and the adapter pass this Activity as a Context without
     * qualifying this.
     */
    private SystemMessageActivity activity = this;
    // 0、1：加载中 2：无数据 3：出错 4：成功
    public int state = 0;
    /**
     * Static, so it is shared by every instance of this activity and keeps its value after one is
     * destroyed; a successful message load sets it to 1, and fetchExchangeRecords sends it as the
     * page parameter.
     */
    private static int pageIndex = 0; // 页数下标

    /** framelayout和各个状态的界面 **/
    public FrameLayout contentFrame;
    public View loadingView;
    public View emptyView;
    public View errorView;
    public View successView;

    /** 重新加载按钮 **/
    private TextView reloadButton;

    private TextView titleView;
    private ImageView backImage;

    /**
     * Backing list read by MessageAdapter; fetchMessages clears and refills it on every non-empty
     * success reply, so it holds only the latest response.
     */
    private ArrayList<MessageRecord.DetailBean> messages = new ArrayList<>();
    private MessageAdapter adapter;

    /**
     * Must run before addStateViews, because bindListeners, reached while the success view is
     * built, attaches the click listener to the backImage found here.
     */
    public void initViews() {
        contentFrame = (FrameLayout) findViewById(R.id.framelayout_content);
        titleView = (TextView) findViewById(R.id.page_title);
        backImage = (ImageView) findViewById(R.id.finish_back);
        titleView.setText("系统消息");
        DoctorDataHelper.setStatusBarColor(activity);
    }

    /**
     * Called from createSuccessView, not directly from onCreate; prefs has to be set before
     * reloadData, because fetchMessages reads the token from it while building the request.
     */
    public void initData() {
        gson = new Gson();
        prefs = UserInfoPrefs.getInstance();

        reloadData();
    }

    /**
     * Reads messages by position each time a row is drawn; fetchMessages sets a new instance on
     * the ListView after each refill.
     */
    class MessageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Inflates a fresh row on each call without reusing convertView; the + "" concatenations
         * turn a null title, message or formatted time into the text "null" instead of throwing.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            convertView = View.inflate(activity, R.layout.system_message_item, null);

            TextView title = (TextView) convertView.findViewById(R.id.message_title);
            TextView content = (TextView) convertView.findViewById(R.id.message_content);
            TextView time = (TextView) convertView.findViewById(R.id.message_time);

            MessageRecord.DetailBean data = messages.get(position);

            title.setText(data.getTitle() + "");
            content.setText(data.getMessage() + "");
            time.setText(DateUtils.formatDateTime(data.getCreateTime()) + "");
            return convertView;
        }
    }

    /**
     * 根据state更新View的可见性
     */
    private void updateVisibility() {
        // The null checks matter because the first reloadData runs inside createSuccessView, when
        // the loading, empty and error views exist but successView is still null, so only the
        // success branch is skipped.
        if (loadingView != null) {
            // States 0 and 1 both count as loading; no code in this class sets state to 1.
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
     * 初始化状态的View
     */
    public void addStateViews() {
        // Each view is created only while its field is null, so a second call adds no duplicate
        // children; the views are added as loading, empty, error, success, so later ones sit above
        // earlier ones in the frame.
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

        // createSuccessView starts the first request through initData, so that request may already
        // be in flight when the success view is added here.
        if (successView == null) {
            successView = createSuccessView();
            contentFrame.addView(successView);
        }
        // Applies the current state to all four views now that they exist, covering the success
        // view that the earlier pass skipped.
        updateVisibility();
    }

    /**
     * 重新加载状态
     */
    private void reloadData() {
        // A settled state (2, 3 or 4) is reset to 0 so that a new request can start, while state 1
        // falls through both checks and starts nothing; for example, after an error, state 3
        // becomes 0, the loading view shows and fetchMessages runs.
        if (state == 2 || state == 3 || state == 4) {
            state = 0;
        }
        if (state == 0) {
            updateVisibility();
            fetchMessages();
        }
    }

    public View createLoadingView() {
        return AppContextUtils.inflateView(R.layout.layout_loading);
    }

    public View createEmptyView() {
        return AppContextUtils.inflateView(R.layout.layout_empty_record);
    }

    /**
     * Keeps a reference to the reload button and makes this activity its click handler, which
     * routes the click to reloadData.
     */
    public View createErrorView() {
        View errorView = AppContextUtils.inflateView(R.layout.layout_error);
        reloadButton = (TextView) errorView.findViewById(R.id.btn_reload);
        reloadButton.setOnClickListener(this);
        return errorView;
    }

    /**
     * Looks up listView and swipeLayout before calling initData and bindListeners, because both of
     * those, and the request that initData starts, use them.
     */
    public View createSuccessView() {
        View successView = AppContextUtils.inflateView(R.layout.loading_success);
        listView = (ListView) successView.findViewById(R.id.swipe_target);
        swipeLayout = (SwipeLayout) successView.findViewById(R.id.swipe_layout);
        initData();
        bindListeners();
        return successView;
    }

    /**
     * Registers the refresh and load-more listeners while both gestures are switched off on the
     * layout.
     */
    public void bindListeners() {
        backImage.setOnClickListener(this);
        swipeLayout.setLoadMoreEnabled(false);
        swipeLayout.setRefreshEnabled(false);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setOnLoadMoreListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.finish_back:
                finish();
                break;
            case R.id.btn_reload: // 重新加载数据
                // The button sits only in the error view, which is visible while state is 3, so
                // reloadData resets state to 0 and sends a new request.
                reloadData();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_message);
        ((MyApplication) getApplication()).addActivity(this);
        initViews();
        // Inflates and attaches the state views; the first message request also starts here,
        // through createSuccessView and initData.
        addStateViews();
    }

    @Override
    public void onLoadMore() {
        // Re-runs fetchMessages, which always sends page 0 and replaces the whole list.
        fetchMessages();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Reports the pause to the page-statistics agent and pairs with the call in onResume.
        com.analytics.agent.PageStatistics.onPause(this);
    }

    @Override
    public void onRefresh() {
        fetchExchangeRecords();
    }

    @Override
    public void onResume() {
        super.onResume();
        com.analytics.agent.PageStatistics.onResume(this);
    }

    // 获取消息
    private void fetchMessages() {
        // Posts the session token as a header and a fixed page of 0; the callbacks below update
        // the shared state field and the visible view.
        OkHttpUtils.post("https://server.example:8443/wbwy/doctor/message/getMessage.do")
                .headers("token", prefs.getString("token"))
                .params("page", "0")
                .execute(new StringCallback() {
                    @Override
                    public void onResponse(boolean isFromCache, String s, Request request, Response response) {
                        try {
                            JSONObject result = new JSONObject(s);
                            // The reply is parsed twice: once as a JSONObject to read result, then
                            // with Gson into MessageRecord for the list data.
                            if ("success".equals(result.getString("result"))) {
                                MessageRecord messageRecord = gson.fromJson(s, MessageRecord.class);
                                // For example, a success reply whose detail list has zero entries
                                // sets state 2 and shows the empty view, while one with three
                                // entries sets state 4 and replaces messages with those three.
                                if (messageRecord.getDetail().size() == 0) {
                                    swipeLayout.setRefreshing(false);
                                    state = 2;
                                    updateVisibility();
                                } else {
                                    state = 4;
                                    updateVisibility();
                                    // 清空上一次请求的数据
                                    messages.clear();
                                    // 添加请求回来的数据
                                    for (MessageRecord.DetailBean detail : messageRecord.getDetail()) {
                                        messages.add(detail);
                                    }
                                    adapter = new MessageAdapter();
                                    listView.setAdapter(adapter);
                                    swipeLayout.setRefreshing(false);
                                    // After a successful load the static page index becomes 1,
                                    // which fetchExchangeRecords later sends as its page.
                                    pageIndex = 1;
                                }
                            } else {
                                // Every failure reply shows the error view; only illegalLogin and
                                // unknownError also show a toast, and any other detail value shows
                                // the error view without one.
                                String detail = result.getString("detail");
                                swipeLayout.setRefreshing(false);
                                state = 3;
                                updateVisibility();
                                if ("illegalLogin".equals(detail)) {
                                    DoctorDataHelper.showToast(activity, "账号过期，请重新登录");
                                    // Clears the stored login flag before opening LoginActivity;
                                    // finish is not called, so this activity stays underneath.
                                    prefs.putBoolean("isLogin", false);
                                    startActivity(new Intent(activity, LoginActivity.class));
                                } else if ("unknownError".equals(detail)) {
                                    DoctorDataHelper.showToast(activity, "服务器开小差去了，马上回来！");
                                }
                            }
                        } catch (JSONException e) {
                            // Malformed JSON, or a missing "result" or "detail" key, shows the
                            // error view as a failure reply does.
                            e.printStackTrace();
                            state = 3;
                            updateVisibility();
                            swipeLayout.setRefreshing(false);
                        }
                    }

                    @Override
                    public void onError(boolean isFromCache, Call call, Response response, Exception e) {
                        // Network failures, unlike failure replies, always show a toast as well as
                        // the error view.
                        state = 3;
                        updateVisibility();
                        DoctorDataHelper.showToast(activity, "网络连接错误，请检查您的网络设置");
                        swipeLayout.setRefreshing(false);
                    }
                });
    }

    // 获取兑换记录
    private void fetchExchangeRecords() {
        // Sends the token and the static pageIndex as the page, which is 0 until a message load
        // has succeeded and 1 after.
        OkHttpUtils.post("https://server.example:8443/wbwy/doctor/getCoinExchRecord.do")
                .headers("token", prefs.getString("token"))
                .params("page", pageIndex + "")
                .execute(new StringCallback() {
                    @Override
                    public void onResponse(boolean isFromCache, String s, Request request, Response response) {
                        try {
                            JSONObject result = new JSONObject(s);
                            // Only failure replies are acted on: the refresh indicator stops and
                            // the same login and server-error handling as fetchMessages runs, but
                            // state and the visible view are left as they are.
                            if (!"success".equals(result.getString("result"))) {
                                String detail = result.getString("detail");
                                swipeLayout.setRefreshing(false);
                                if ("illegalLogin".equals(detail)) {
                                    DoctorDataHelper.showToast(activity, "账号过期，请重新登录");
                                    prefs.putBoolean("isLogin", false);
                                    startActivity(new Intent(activity, LoginActivity.class));
                                } else if ("unknownError".equals(detail)) {
                                    DoctorDataHelper.showToast(activity, "服务器开小差去了，马上回来！");
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(boolean isFromCache, Call call, Response response, Exception e) {
                        // A network failure moves the whole page to the error view and stops the
                        // load-more indicator.
                        state = 3;
                        swipeLayout.setLoadingMore(false);
                        DoctorDataHelper.showToast(activity, "网络连接错误，请检查您的网络设置");
                        updateVisibility();
                    }
                });
    }
}
