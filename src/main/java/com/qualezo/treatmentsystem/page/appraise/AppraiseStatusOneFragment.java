/*
 * Shows one tab of a doctor's patient appraisals: it fetches appraisals with status 1 from the
 * appraise API and lists them with pull-to-refresh and load-more. A refresh or first load asks for
 * page 0, replaces the list, attaches a new adapter and writes count1 into the host activity's
 * judgeBadNum label. Each load-more asks for page pageIndex, appends the results and advances the
 * index. Both paths set state and call showPage on failure. Every request carries the token and
 * doctor id from UserInfoPrefs.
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

public class AppraiseStatusOneFragment extends BasePage implements OnLoadMoreListener, OnRefreshListener {

    /**
     * Holds the most recent parsed response; every successful load overwrites it.
     */
    private AppraiseData appraiseData;
    /**
     * Backing list for the adapter: first-page loads clear and refill it, load-more appends to it.
     */
    private List<AppraiseData.DetailBean.AppraisesBean> appraises = new ArrayList<>();
    private AppraiseStatusOneAdapter adapter;
    private UserInfoPrefs preferences;
    /**
     * Next page number to request. It is static, so every instance of this class shares it. A
     * successful non-empty first page sets it to 1, and each non-empty extra page increments it.
     */
    private static int pageIndex = 0;
    /**
     * Host activity, used for the count label, toasts, starting LoginActivity, Glide and the
     * avatar size pixelOffset.
     */
    private PatientJudgeActivity activity;
    private ListView listView;
    private Gson gson;
    SwipeLayout swipeLayout;

    public AppraiseStatusOneFragment(Context context) {
        // The cast throws ClassCastException unless the context passed in is a
        // PatientJudgeActivity.
        activity = (PatientJudgeActivity) context;
        rootView = createRootView();
        show();
    }

    /**
     * Requests page 0 with status 1. On success it replaces the list and resets pageIndex. Every
     * outcome stops the refresh indicator.
     */
    private void loadAppraises() {
        OkHttpUtils.post(ApiUrls.appraiseUrl)
                .headers("token", preferences.getString("token"))
                .params("page", "0")
                .params("status", "1")
                .params("doctorId", preferences.getString(ExtraKeys.userIdKey))
                .execute(new StringCallback() {
                    @Override
                    public void onResponse(boolean isFromCache, String s, Request request, Response response) {
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            String result = jsonObject.getString("result");
                            // Only a result of "success" is treated as data; any other value takes
                            // the detail branch.
                            if ("success".equals(result)) {
                                appraiseData = gson.fromJson(s, AppraiseData.class);
                                int size = appraiseData.getDetail().getAppraises().size();
                                int countOne = appraiseData.getDetail().getCount1();
                                // The label is updated from count1 even when this page has no
                                // entries.
                                activity.judgeBadNum.setText(countOne + "");
                                // With zero entries the state becomes 2 and the list and adapter
                                // are left as they were.
                                if (size == 0) {
                                    state = 2;
                                    swipeLayout.setRefreshing(false);
                                    showPage();
                                } else {
                                    state = 4;
                                    showPage();
                                    // Clearing first makes a refresh replace the list instead of
                                    // appending a duplicate first page.
                                    appraises.clear();
                                    for (AppraiseData.DetailBean.AppraisesBean appraisesBean : appraiseData.getDetail().getAppraises()) {
                                        appraises.add(appraisesBean);
                                    }
                                    //设置适配器和界面
                                    adapter = new AppraiseStatusOneAdapter();
                                    // A new adapter is attached on each first-page load; load-more
                                    // relies on this field to notify changes.
                                    listView.setAdapter(adapter);
                                    swipeLayout.setRefreshing(false);
                                    //设置页面索引
                                    pageIndex = 1;
                                }
                            } else {
                                // getString throws JSONException if detail is absent, which lands
                                // in the catch below.
                                String detail = jsonObject.getString("detail");
                                swipeLayout.setRefreshing(false);
                                // Every failure the server reports shows the error page.
                                state = 3;
                                showPage();
                                // illegalLogin clears the isLogin flag and opens LoginActivity.
                                // unknownError only shows a toast. Any other detail shows the
                                // state-3 page with no toast.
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
                        // A transport failure shows state 3 and a network-error toast.
                        state = 3;
                        showPage();
                        DoctorDataHelper.showToast(activity, "网络连接错误，请检查您的网络设置");
                        swipeLayout.setRefreshing(false);
                    }
                });
    }

    /**
     * Requests page pageIndex and appends it. For example, after a first load pageIndex is 1, so
     * load-more asks for page 1, and if that page is non-empty the index becomes 2.
     */
    private void loadMoreAppraises() {
        OkHttpUtils.post(ApiUrls.appraiseUrl)
                .headers("token", preferences.getString("token"))
                .params("page", String.valueOf(pageIndex))
                .params("status", "1")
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
                                // An empty page marks no more data. pageIndex is not advanced, so
                                // a later load-more asks for the same page again.
                                if (size == 0) {
                                    swipeLayout.setNoMoreData(size == 0 ? true : false);
                                } else {
                                    for (AppraiseData.DetailBean.AppraisesBean appraisesBean : appraiseData.getDetail().getAppraises()) {
                                        appraises.add(appraisesBean);
                                    }
                                    //刷新适配器
                                    adapter.notifyDataSetChanged();
                                    // Incremented only after the rows are appended, so the next
                                    // request asks for the following page.
                                    pageIndex++;
                                }
                                // Stops the loading indicator for both the empty and the non-empty
                                // case.
                                swipeLayout.setLoadingMore(false);
                            } else {
                                // A server-reported failure here keeps the list on screen and does
                                // not change state, unlike the first-page path.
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
                            // A malformed body only shows a toast and keeps the current page.
                            e.printStackTrace();
                            swipeLayout.setLoadingMore(false);
                            DoctorDataHelper.showToast(activity, "服务器开小差去了，马上回来！");
                        }
                    }

                    @Override
                    public void onError(boolean isFromCache, Call call, Response response, Exception e) {
                        // A transport failure during load-more does switch to state 3, unlike the
                        // server-failure branch above.
                        state = 3;
                        swipeLayout.setLoadingMore(false);
                        DoctorDataHelper.showToast(activity, "网络连接错误，请检查您的网络设置");
                        showPage();
                    }
                });
    }

    @Override
    public View createView() {
        // Both views are looked up before init, because init starts a request whose callbacks use
        // listView and swipeLayout.
        View view = View.inflate(activity, R.layout.layout_success, null);
        listView = (ListView) view.findViewById(R.id.swipe_target);
        swipeLayout = (SwipeLayout) view.findViewById(R.id.swipe_layout);
        init();
        setupSwipeLayout();
        return view;
    }

    @Override
    public void loadData() {
        // Reloads from page 0, the same as a pull-to-refresh.
        loadAppraises();
    }

    public void init() {
        // Gson and preferences must exist before loadAppraises: the request reads preferences and
        // the callback parses with gson.
        gson = new Gson();
        preferences = UserInfoPrefs.getInstance();
        loadAppraises();
    }

    //初始化刷新界面
    public void setupSwipeLayout() {
        // Enables both gestures and routes them to onRefresh and onLoadMore on this instance.
        swipeLayout.setLoadMoreEnabled(true);
        swipeLayout.setRefreshEnabled(true);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setOnLoadMoreListener(this);
    }

    @Override
    public void onLoadMore() {
        // Fetches the page after the last loaded one.
        loadMoreAppraises();
    }

    @Override
    public void onRefresh() {
        // Reloads page 0; on success this resets pageIndex to 1.
        loadAppraises();
    }


    //评价列表适配器
    class AppraiseStatusOneAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Reads the shared list, so appended rows appear after notifyDataSetChanged.
            return appraises.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows are not exposed through getItem or getItemId; getView reads appraises by
            // position instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a fresh row for each call, then fills the avatar (square, pixelOffset on
            // each side), patient name, time and text from the appraisal at this position.
            View view = View.inflate(activity, R.layout.doctor_comment_item, null);
            CircleImageView avatar = (CircleImageView) view.findViewById(R.id.comment_doctor_avatar);
            TextView name = (TextView) view.findViewById(R.id.comment_name);
            ImageView evaluate = (ImageView) view.findViewById(R.id.icon_comment_level);
            TextView time = (TextView) view.findViewById(R.id.comment_doctor_time);
            TextView evaluateText = (TextView) view.findViewById(R.id.comment_doctor_text);
            AppraiseData.DetailBean.AppraisesBean appraise = appraises.get(position);
            Glide.with(activity).load(appraise.getHeadImage()).centerCrop().override(activity.pixelOffset, activity.pixelOffset).into(avatar);
            name.setText(appraise.getPatientName() + "");
            // Maps status to an icon: 0 or 1 gives level_three, 2 gives level_two and 3 gives
            // level_one. Any other value keeps the layout's own image.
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
