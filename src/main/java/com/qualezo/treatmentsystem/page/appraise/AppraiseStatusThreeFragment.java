/*
 * Shows the tab of a doctor's patient appraisals with status 3, fetched from the appraise API and
 * listed with pull-to-refresh and load-more. A first load or refresh requests page 0, replaces the
 * list, attaches a new adapter and puts count3 into the host activity's judgeBestNum label.
 * Load-more requests page pageIndex, appends the rows and moves the index on. Failures set state
 * and call showPage. The stored token and doctor id from UserInfoPrefs go with every request.
 */
package com.qualezo.treatmentsystem.page.appraise;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.aspsine.swipetoloadlayout.OnLoadMoreListener;
import com.aspsine.swipetoloadlayout.OnRefreshListener;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;
import com.qualezo.treatmentsystem.R;
import com.qualezo.treatmentsystem.activity.LoginActivity;
import com.qualezo.treatmentsystem.activity.PatientJudgeActivity;
import com.qualezo.treatmentsystem.bean.AppraiseData;
import com.qualezo.treatmentsystem.config.ApiUrls;
import com.qualezo.treatmentsystem.config.ExtraKeys;
import com.qualezo.treatmentsystem.page.BasePage;
import com.qualezo.treatmentsystem.refresh.SwipeLayout;
import com.qualezo.treatmentsystem.util.DoctorDataHelper;
import com.qualezo.treatmentsystem.util.UserInfoPrefs;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AppraiseStatusThreeFragment extends BasePage implements OnLoadMoreListener, OnRefreshListener {

    /**
     * Latest parsed response, replaced by each successful load.
     */
    private AppraiseData appraiseData;
    /**
     * Rows behind the adapter: replaced on a first-page load, extended on load-more.
     */
    private List<AppraiseData.DetailBean.AppraisesBean> appraises = new ArrayList<>();
    private AppraiseStatusThreeAdapter adapter;
    private UserInfoPrefs preferences;
    /**
     * Page number the next load-more requests. Being static, it is shared by all instances of this
     * class. It is set to 1 after a non-empty first page and incremented after each non-empty
     * extra page.
     */
    private static int pageIndex = 0;
    private ListView listView;
    /**
     * Host activity, used for the count label, toasts, navigation to LoginActivity, Glide and
     * pixelOffset.
     */
    private PatientJudgeActivity activity;
    private Gson gson;
    //刷新界面
    SwipeLayout swipeLayout;

    public AppraiseStatusThreeFragment(Context context) {
        // The cast fails with ClassCastException unless context is a PatientJudgeActivity.
        activity = (PatientJudgeActivity) context;
        rootView = createRootView();
        show();
    }

    /**
     * Requests page 0 with status 3. Success replaces the rows and resets pageIndex. Each outcome
     * turns off the refresh indicator.
     */
    private void loadAppraises() {
        OkHttpUtils.post(ApiUrls.appraiseUrl)
                .headers("token", preferences.getString("token"))
                .params("page", "0")
                .params("status", "3")
                .params("doctorId", preferences.getString(ExtraKeys.userIdKey))
                .execute(new StringCallback() {
                    @Override
                    public void onResponse(boolean isFromCache, String s, Request request, Response response) {
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            String result = jsonObject.getString("result");
                            // Any result other than "success" goes to the detail branch.
                            if ("success".equals(result)) {
                                appraiseData = gson.fromJson(s, AppraiseData.class);
                                int size = appraiseData.getDetail().getAppraises().size();
                                int countThree = appraiseData.getDetail().getCount3();
                                // count3 is written to the label even if this page is empty.
                                activity.judgeBestNum.setText(countThree + "");
                                // An empty first page sets state 2 and leaves the existing rows
                                // and adapter untouched.
                                if (size == 0) {
                                    state = 2;
                                    swipeLayout.setRefreshing(false);
                                    showPage();
                                } else {
                                    state = 4;
                                    showPage();
                                    // Clearing makes a refresh replace the rows rather than add
                                    // the first page twice.
                                    appraises.clear();
                                    for (AppraiseData.DetailBean.AppraisesBean appraisesBean : appraiseData.getDetail().getAppraises()) {
                                        appraises.add(appraisesBean);
                                    }
                                    //设置适配器和界面
                                    adapter = new AppraiseStatusThreeAdapter();
                                    // A new adapter is attached here; loadMoreAppraises later
                                    // notifies this same field.
                                    listView.setAdapter(adapter);
                                    swipeLayout.setRefreshing(false);
                                    //设置页面索引
                                    pageIndex = 1;
                                }
                            } else {
                                // A missing detail field throws JSONException and is handled by
                                // the catch block.
                                String detail = jsonObject.getString("detail");
                                swipeLayout.setRefreshing(false);
                                // Any failure the server reports shows the error page.
                                state = 3;
                                showPage();
                                // illegalLogin resets isLogin and starts LoginActivity.
                                // unknownError only shows a toast. Other details show the state-3
                                // page silently.
                                if ("illegalLogin".equals(detail)) {
                                    DoctorDataHelper.showToast(activity, "账号过期，请重新登录");
                                    preferences.putBoolean("isLogin", false);
                                    activity.startActivity(new Intent(activity, LoginActivity.class));
                                } else if ("unknownError".equals(detail)) {
                                    DoctorDataHelper.showToast(activity, "服务器开小差去了，马上回来！");
                                }
                            }
                        } catch (JSONException e) {
                            // A malformed body shows the error page too.
                            e.printStackTrace();
                            swipeLayout.setRefreshing(false);
                            state = 3;
                            showPage();
                        }
                    }

                    @Override
                    public void onError(boolean isFromCache, Call call, Response response, Exception e) {
                        // Network failure: state 3, a toast, and the refresh indicator stopped.
                        state = 3;
                        showPage();
                        DoctorDataHelper.showToast(activity, "网络连接错误，请检查您的网络设置");
                        swipeLayout.setRefreshing(false);
                    }
                });
    }

    /**
     * Requests page pageIndex and appends its rows. For example, with pageIndex at 3, a non-empty
     * reply is added to the end and pageIndex becomes 4.
     */
    private void loadMoreAppraises() {
        OkHttpUtils.post(ApiUrls.appraiseUrl)
                .headers("token", preferences.getString("token"))
                .params("page", String.valueOf(pageIndex))
                .params("status", "3")
                .params("doctorId", preferences.getString(ExtraKeys.userIdKey))
                .execute(new StringCallback() {
                    @Override
                    public void onResponse(boolean isFromCache, String s, Request request, Response response) {
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            String result = jsonObject.getString("result");
                            if ("success".equals(result)) {
                                appraiseData = gson.fromJson(s, AppraiseData.class);
                                int size = appraiseData.getDetail().getAppraises().size();
                                // No rows marks the end of the data. pageIndex stays put, so a
                                // later load-more repeats the same page.
                                if (size == 0) {
                                    swipeLayout.setNoMoreData(size == 0 ? true : false);
                                } else {
                                    for (AppraiseData.DetailBean.AppraisesBean appraisesBean : appraiseData.getDetail().getAppraises()) {
                                        appraises.add(appraisesBean);
                                    }
                                    //刷新适配器
                                    adapter.notifyDataSetChanged();
                                    // Advanced only after appending, so the next call requests the
                                    // following page.
                                    pageIndex++;
                                }
                                // Ends the loading indicator whether or not rows came back.
                                swipeLayout.setLoadingMore(false);
                            } else {
                                // A server-side failure keeps the shown rows and does not touch
                                // state.
                                String detail = jsonObject.getString("detail");
                                swipeLayout.setLoadingMore(false);
                                if ("illegalLogin".equals(detail)) {
                                    DoctorDataHelper.showToast(activity, "账号过期，请重新登录");
                                    preferences.putBoolean("isLogin", false);
                                    activity.startActivity(new Intent(activity, LoginActivity.class));
                                } else if ("unknownError".equals(detail)) {
                                    DoctorDataHelper.showToast(activity, "服务器开小差去了，马上回来！");
                                }
                            }
                        } catch (JSONException e) {
                            // A malformed body shows a toast and leaves the page unchanged.
                            e.printStackTrace();
                            swipeLayout.setLoadingMore(false);
                            DoctorDataHelper.showToast(activity, "服务器开小差去了，马上回来！");
                        }
                    }

                    @Override
                    public void onError(boolean isFromCache, Call call, Response response, Exception e) {
                        // A transport error during load-more switches to state 3, which the
                        // server-failure branch does not do.
                        state = 3;
                        swipeLayout.setLoadingMore(false);
                        DoctorDataHelper.showToast(activity, "网络连接错误，请检查您的网络设置");
                        showPage();
                    }
                });
    }

    @Override
    public View createView() {
        // listView and swipeLayout are found before init, since the request that init starts uses
        // them in its callbacks.
        View view = View.inflate(activity, R.layout.layout_success, null);
        listView = (ListView) view.findViewById(R.id.swipe_target);
        swipeLayout = (SwipeLayout) view.findViewById(R.id.swipe_layout);
        init();
        setupSwipeLayout();
        return view;
    }

    @Override
    public void loadData() {
        // Starts again from page 0, like a pull-to-refresh.
        loadAppraises();
    }

    public void init() {
        // Both must be set before loadAppraises, which reads preferences for the request and gson
        // for parsing.
        gson = new Gson();
        preferences = UserInfoPrefs.getInstance();
        loadAppraises();
    }

    //初始化刷新界面
    public void setupSwipeLayout() {
        // Turns on refresh and load-more and sends both gestures to this instance.
        swipeLayout.setLoadMoreEnabled(true);
        swipeLayout.setRefreshEnabled(true);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setOnLoadMoreListener(this);
    }

    @Override
    public void onLoadMore() {
        // Loads the page that follows the last one shown.
        loadMoreAppraises();
    }

    @Override
    public void onRefresh() {
        // Reloads page 0, which resets pageIndex to 1 on success.
        loadAppraises();
    }

    //评价列表适配器
    class AppraiseStatusThreeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Row count comes from the shared list, so new rows show once notifyDataSetChanged
            // runs.
            return appraises.size();
        }

        @Override
        public Object getItem(int position) {
            // getItem and getItemId return fixed values; getView reads appraises by position
            // directly.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new row every time, then fills in the square pixelOffset-sized avatar,
            // the patient name, the time and the text.
            View view = View.inflate(activity, R.layout.doctor_comment_item, null);
            CircleImageView avatar = (CircleImageView) view.findViewById(R.id.comment_doctor_avatar);
            TextView name = (TextView) view.findViewById(R.id.comment_name);
            ImageView evaluate = (ImageView) view.findViewById(R.id.icon_comment_level);
            TextView time = (TextView) view.findViewById(R.id.comment_doctor_time);
            TextView evaluateText = (TextView) view.findViewById(R.id.comment_doctor_text);
            AppraiseData.DetailBean.AppraisesBean appraise = appraises.get(position);
            Glide.with(activity).load(appraise.getHeadImage()).centerCrop().override(activity.pixelOffset, activity.pixelOffset).into(avatar);
            name.setText(appraise.getPatientName() + "");
            // Status selects the icon: 0 or 1 gives level_three, 2 gives level_two and 3 gives
            // level_one. Other values leave the layout's default image.
            if (appraise.getStatus() == 0 || appraise.getStatus() == 1) {
                evaluate.setImageResource(R.drawable.icon_comment_level_three);
            }
            if (appraise.getStatus() == 2) {
                evaluate.setImageResource(R.drawable.icon_comment_level_two);
            }
            if (appraise.getStatus() == 3) {
                evaluate.setImageResource(R.drawable.icon_comment_level_one);
            }
            time.setText(appraise.getAppraiseTime() + "");
            evaluateText.setText(appraise.getDescribes() + "");
            return view;
        }

    }
}
