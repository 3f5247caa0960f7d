/*
 * Lists the doctor's gold exchange records with pull-to-refresh and paging, switching among four
 * stacked views by an integer state. onCreate binds the title and back button, then initStateViews
 * inflates loading, empty, error and success views into one FrameLayout. Building the success view
 * binds the list and swipe layout, then runs initData and initListeners, which start the first
 * load. requestRecords always asks for page "0", replaces records and sets pageIndex to 1;
 * loadMoreRecords asks for pageIndex, appends and advances it. The adapter reads records directly,
 * so that list and pageIndex are shared by both requests and by the rows shown.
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
import com.qualezo.treatmentsystem.util.DateUtils;
import com.qualezo.treatmentsystem.util.DoctorDataHelper;
import com.qualezo.treatmentsystem.util.UserInfoPrefs;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class MedicineTicketRecordActivity extends AppCompatActivity implements View.OnClickListener, OnLoadMoreListener, OnRefreshListener {
    ///////////////////////////////////////////////////////////////////////////
    //对象引用
    ///////////////////////////////////////////////////////////////////////////
    public FrameLayout contentLayout;
    public View loadingView;
    public View emptyView;
    public View errorView;
    public View successView;
    private MedicineTicketRecordActivity self = this;
    ///////////////////////////////////////////////////////////////////////////
    //数据域
    ///////////////////////////////////////////////////////////////////////////
    public int state=0;
    /**
     * Backing list for TicketRecordAdapter; first-page loads replace its contents and load-more
     * appends to them.
     */
    private List<CoinRecord.DetailBean> records = new ArrayList<>();
    private TextView titleText;
    private ImageView backButton;
    private ListView listView;
    private TicketRecordAdapter adapter;
    private UserInfoPrefs prefs;
    private Gson gson;
    private CoinRecord coinRecord;
    /**
     * Next page number to request when loading more; static, so its value is shared across
     * instances of this activity. After the first page it is 1, and each non-empty extra page
     * raises it by one.
     */
    private static int pageIndex = 0;
    SwipeLayout swipeLayout;
    private TextView reloadButton;

    /**
     * Shows exactly the one view matching state and hides the rest. For example, state 3 shows
     * only errorView. The null checks let this run before all four views exist.
     */
    private void updateStateViews() {
        if (loadingView != null) {
            int visibility = (state == 1||state == 0 ) ? View.VISIBLE : View.GONE;
            loadingView.setVisibility(visibility);
        }
        if (emptyView != null) {
            int visibility = state == 2 ? View.VISIBLE : View.GONE;
            emptyView.setVisibility(visibility);
        }
        if (errorView != null) {
            int visibility = state == 3 ? View.VISIBLE : View.GONE;
            errorView.setVisibility(visibility);
        }
        if (successView != null) {
            int visibility = state == 4 ? View.VISIBLE : View.GONE;
            successView.setVisibility(visibility);
        }
    }

    /**
     * Finished states 2, 3 and 4 are reset to 0 so the reload button can start a new load; any
     * other state that is not 0 skips the request.
     */
    private void loadRecords() {
        if (state == 2||state == 3 ||state == 4 ) {
            state = 0;
        }
        if (state == 0) {
            updateStateViews();
            requestRecords();
        }
    }

    /**
     * Loads the first page and rebuilds the list; used for the initial load, reload and
     * pull-to-refresh.
     */
    private void requestRecords(){
        OkHttpUtils.post("https://api.clinic.example:8443/svc/doctor/getGoldExchRecord.do")
                .headers("token", prefs.getString("token"))
                .params("page", "0")
                .execute(new StringCallback() {
                    @Override
                    public void onResponse(boolean b, String s, Request request, Response response) {
                        JSONObject object;
                        try {
                            object = new JSONObject(s);
                            boolean success = "success".equals(object.getString("result"));
                            if (success) {
                                coinRecord = gson.fromJson(s, CoinRecord.class);
                                // An empty first page shows the empty view and leaves the adapter
                                // and pageIndex untouched.
                                if (coinRecord.getDetail().size() == 0) {
                                    state = 2;
                                    swipeLayout.setRefreshing(false);
                                    updateStateViews();
                                } else {
                                    // The success view is shown before the list is filled; a new
                                    // adapter is set each time so the list reflects the replaced
                                    // records.
                                    state = 4;
                                    updateStateViews();
                                    records.clear();
                                    for (CoinRecord.DetailBean cd :
                                            coinRecord.getDetail()) {
                                        records.add(cd);
                                    }
                                    adapter = new TicketRecordAdapter();
                                    listView.setAdapter(adapter);
                                    swipeLayout.setRefreshing(false);
                                    // The next load-more request therefore asks for page 1.
                                    pageIndex = 1;
                                }
                            } else {
                                String detail = object.getString("detail");
                                // Any failed result stops the refresh spinner and shows the error
                                // view; only the two known detail values add a toast.
                                swipeLayout.setRefreshing(false);
                                state = 3;
                                updateStateViews();
                                if ("illegalLogin".equals(detail)) {
                                    DoctorDataHelper.
                                            showToast(
                                                    self,
                                                    "账号过期，请重新登录");
                                    prefs.putBoolean("isLogin", false);
                                    startActivity(
                                            new Intent(
                                                    self,
                                                    LoginActivity.class));
                                } else if ("unknownError".equals(detail)) {
                                    DoctorDataHelper.
                                            showToast(
                                                    self,
                                                    "服务器开小差去了，马上回来！");
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A malformed reply is treated like a server failure and shows the
                            // error view.
                            state = 3;
                            updateStateViews();
                            swipeLayout.setRefreshing(false);
                        }
                    }

                    @Override
                    public void onError(boolean isFromCache, Call call, Response response, Exception e) {
                        // Network failure also stops the spinner, so pull-to-refresh does not stay
                        // stuck.
                        state = 3;
                        updateStateViews();
                        DoctorDataHelper.
                                showToast(
                                        self,
                                        "网络连接错误，请检查您的网络设置");
                        swipeLayout.setRefreshing(false);
                    }
                });
    }
    /**
     * Fetches page pageIndex and appends it. notifyDataSetChanged relies on adapter having been
     * set by a successful, non-empty first page.
     */
    private void loadMoreRecords() {
        OkHttpUtils.post("https://api.clinic.example:8443/svc/doctor/getGoldExchRecord.do")
                .headers("token", prefs.getString("token"))
                .params("page", String.valueOf(pageIndex))
                .execute(new StringCallback() {
                    @Override
                    public void onResponse(boolean b, String s, Request request, Response response) {
                        JSONObject object;
                        try {
                            object = new JSONObject(s);
                            boolean success = "success".equals(object.getString("result"));
                            if (success) {
                                coinRecord = gson.fromJson(s, CoinRecord.class);
                                int size = coinRecord.getDetail().size();
                                //没有更多数据时告知刷新控件
                                if (size != 0) {
                                    for (CoinRecord.DetailBean cd :
                                            coinRecord.getDetail()) {
                                        records.add(cd);
                                    }
                                    adapter.notifyDataSetChanged();
                                    pageIndex++;
                                } else {
                                    // size is always 0 in this branch, so this always passes true.
                                    swipeLayout.setNoMoreData(size == 0);
                                }
                                // Ends the load-more spinner whether or not data arrived.
                                swipeLayout.setLoadingMore(false);
                            } else {
                                String detail = object.getString("detail");
                                swipeLayout.setLoadingMore(false);
                                if ("illegalLogin".equals(detail)) {
                                    DoctorDataHelper.
                                            showToast(
                                                    self,
                                                    "账号过期，请重新登录");
                                    prefs.putBoolean("isLogin", false);
                                    startActivity(
                                            new Intent(
                                                    self,
                                                    LoginActivity.class));
                                } else if ("unknownError".equals(detail)) {
                                    DoctorDataHelper.
                                            showToast(
                                                    self,
                                                    "服务器开小差去了，马上回来！");
                                }
                            }
                        } catch (JSONException e) {
                            // A malformed reply leaves records and pageIndex unchanged and only
                            // shows a toast.
                            e.printStackTrace();
                            swipeLayout.setLoadingMore(false);
                            DoctorDataHelper.showToast(self, "服务器开小差去了，马上回来！");
                        }
                    }

                    @Override
                    public void onError(boolean isFromCache, Call call, Response response, Exception e) {
                        // A network failure while loading more switches the whole screen to the
                        // error view, hiding rows already loaded.
                        state = 3;
                        swipeLayout.setLoadingMore(false);
                        DoctorDataHelper.
                                showToast(
                                        self,
                                        "网络连接错误，请检查您的网络设置");
                        updateStateViews();
                    }
                });
    }
    ///////////////////////////////////////////////////////////////////////////
    //生命周期方法及初始化方法
    ///////////////////////////////////////////////////////////////////////////

    /*Activity的方法主体*/
    //OnCreate方法，调用各个初始化方法
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medicine_ticket_record);
        ((MyApplication) getApplication()).addActivity(this);
        initViews();
        // Must follow initViews, because creating the success view calls initData and
        // initListeners, which use titleText and backButton.
        initStateViews();
    }

    public void onResume() {
        super.onResume();
        com.analytics.agent.PageStatistics.onResume(this);
    }

    public void onPause() {
        super.onPause();
        com.analytics.agent.PageStatistics.onPause(this);
    }

    /*业务逻辑的初始化*/
    //各种view绑定，用于OnCreate方法
    public void initViews() {
        contentLayout = (FrameLayout) findViewById(R.id.framelayout_content);
        titleText = (TextView) findViewById(R.id.page_title);
        backButton = (ImageView) findViewById(R.id.finish_back);

        DoctorDataHelper.setStatusBarColor(self);
    }

    /**
     * The null checks add each view to contentLayout only once, even if this runs again.
     */
    public void initStateViews() {
        //得到对象，添加到FrameLayout中，初始化控件引用，数据请求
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
            // Created last; its creation starts loadRecords, whose updateStateViews call then sees
            // the earlier three views.
            successView = createSuccessView();
            contentLayout.addView(successView);
        }
        // Reapplies state now that all four views are in the layout.
        updateStateViews();
    }

    public View createLoadingView() {
        //返回加载中view
        View loadingView = AppContextUtils.inflateView(R.layout.layout_loading);
        return loadingView;
    }

    public View createEmptyView() {
        //返回空数据view
        View emptyView = AppContextUtils.inflateView(R.layout.layout_empty_record);
        TextView emptyText = (TextView) emptyView.findViewById(R.id.empty_text);
        emptyText.setText("暂无医票消费记录");
        return emptyView;
    }

    public View createErrorView() {
        //返回view，初始化控件引用，绑定监听器
        View errorView = AppContextUtils.inflateView(R.layout.layout_error);
        reloadButton = (TextView) errorView.findViewById(R.id.btn_reload);
        // Reload taps arrive in onClick under btn_reload.
        reloadButton.setOnClickListener(this);
        return errorView;

    }

    public View createSuccessView() {
        //返回view，初始化控件引用，绑定监听器
        successView = AppContextUtils.inflateView(R.layout.layout_success);
        listView= (ListView) successView.findViewById(R.id.swipe_target);
        swipeLayout= (SwipeLayout) successView.findViewById(R.id.swipe_layout);
        // Runs only after listView and swipeLayout are bound, because the first request's
        // callbacks use both.
        initData();
        initListeners();
        return successView;
    }


    public void initData() {
        titleText.setText("医票记录");
        prefs = UserInfoPrefs.getInstance();
        gson = new Gson();
        // state is still 0 here, so this shows the loading view and posts page 0.
        loadRecords();
    }

    public void initListeners() {
        backButton.setOnClickListener(this);
        swipeLayout.setLoadMoreEnabled(true);
        swipeLayout.setRefreshEnabled(true);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setOnLoadMoreListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.finish_back:
                finish();
                break;
            case R.id.btn_reload:
                // Resets the error state to 0 and retries the first page.
                loadRecords();
                break;
        }
    }

    @Override
    public void onLoadMore() {
        loadMoreRecords();
    }

    @Override
    public void onRefresh() {
        // Goes straight to requestRecords, so the loading view is not shown and the list is
        // replaced once the reply arrives.
        requestRecords();
    }


    /*adapter*/
    class TicketRecordAdapter extends BaseAdapter{
        /**
         * Caches a row's child views in the row's tag so recycled rows skip the findViewById
         * lookups.
         */
        private class ViewHolder {
            private TextView titleView, timeView, amountView;
            private ImageView iconView;
        }

        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public Object getItem(int position) {
            // The list never calls these for its data; getView reads records by position.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A new row is inflated and its holder stored only when no recycled row is supplied.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = View.inflate(self, R.layout.record_item, null);
                viewHolder.titleView = (TextView) convertView.findViewById(R.id.coin_record_title);
                viewHolder.timeView = (TextView) convertView.findViewById(R.id.coin_record_time);
                viewHolder.iconView = (ImageView) convertView.findViewById(R.id.coin_record_type);
                viewHolder.amountView = (TextView) convertView.findViewById(R.id.coin_record_number);
                convertView.setTag(viewHolder);
            } else {
                viewHolder= (ViewHolder) convertView.getTag();
            }
            CoinRecord.DetailBean detailBean=records.get(position);
            viewHolder.titleView.setText(detailBean.getTitle());
            viewHolder.timeView.setText(DateUtils.formatDateMinutes(detailBean.getTradeTime()));
            // status true shows the add icon; false shows the minus icon and sets the amount text
            // to opaque dark gray (ARGB 0xFF333333).
            if (detailBean.isStatus()){
                viewHolder.iconView.setBackgroundResource(R.drawable.coin_record_type_add);
                viewHolder.amountView.setText(detailBean.getAmount()+"");
            }else {
                viewHolder.iconView.setBackgroundResource(R.drawable.coin_record_type_minus);
                viewHolder.amountView.setTextColor(0xFF333333);
                viewHolder.amountView.setText(detailBean.getAmount()+"");
            }
            return convertView;
        }
    }
}
