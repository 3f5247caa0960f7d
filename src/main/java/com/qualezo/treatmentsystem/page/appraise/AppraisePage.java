/*
 * Shows a doctor's patient appraisals in a list with pull-to-refresh and load-more, paging through
 * results posted to ApiUrls.appraiseUrl with the stored token, the doctor id and status 2.
 * createView inflates the layout, starts the first request and wires the swipe listeners. Refresh
 * and loadData reload page 0, while load-more asks for pageIndex and appends. Each response is
 * first read as raw JSON to check "result", then parsed by Gson into AppraiseData on success. The
 * shared appraises list backs AppraiseAdapter, and the base page's state field plus showPage
 * switch what the page displays.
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
import com.qualezo.treatmentsystem.util.DoctorDataHelper;
import com.qualezo.treatmentsystem.util.UserInfoPrefs;
import com.qualezo.treatmentsystem.refresh.SwipeLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AppraisePage extends BasePage implements OnLoadMoreListener, OnRefreshListener {

    /**
     * Rows behind AppraiseAdapter; a non-empty first page clears and refills it, and later pages
     * append to it.
     */
    private List<AppraiseData.DetailBean.AppraisesBean> appraises = new ArrayList<>();
    private Gson gson;
    private AppraiseAdapter adapter;
    private UserInfoPrefs prefs;
    /**
     * Next page number to request. It is static, so every AppraisePage instance shares it. It
     * becomes 1 after a non-empty first page and goes up by one after each non-empty later page.
     */
    private static int pageIndex = 0;
    SwipeLayout swipeLayout;
    private ListView listView;
    private AppraiseData appraiseData;
    private PatientJudgeActivity activity;

    /**
     * The context must be a PatientJudgeActivity or the cast throws ClassCastException; its
     * judgeNormalNum and pixelOffset fields are used later.
     */
    public AppraisePage(Context context) {
        activity = (PatientJudgeActivity) context;
        rootView = createRootView();
        initPage();
    }

    //加载第一页数据
    private void loadFirstPage() {
        // Always requests page 0. A non-empty result replaces the list and installs a new adapter,
        // so a refresh drops any pages loaded before it.
        OkHttpUtils.post(ApiUrls.appraiseUrl)
                .headers("token", prefs.getString("token"))
                .params("page", ""+0)
                .params("status", "2")
                .params("doctorId", prefs.getString(ExtraKeys.userIdKey))
                .execute(new StringCallback() {

                    @Override
                    public void onResponse(boolean isFromCache, String s, Request request, Response response) {
                        parseResponse(isFromCache, s, request, response);
                    }

                    // A "success" result fills the list; any other result reads the "detail" key.
                    // A JSONException shows the error page like a failure.
                    public void parseResponse(boolean isFromCache, String s, Request request, Response response) {
                        try {
                            JSONObject json = new JSONObject(s);
                            String result = json.getString("result");
                            if ("success".equals(result)) {
                                appraiseData = gson.fromJson(s, AppraiseData.class);
                                int size = appraiseData.getDetail().getAppraises().size();
                                // count2 is written to the activity's counter before the size
                                // check, so it updates even when the list comes back empty.
                                int count2 = appraiseData.getDetail().getCount2();
                                activity.judgeNormalNum.setText(count2+"");

                                // Empty first page: state 2, and the list and adapter are left as
                                // they were.
                                if (size == 0) {
                                    state = 2;
                                    swipeLayout.setRefreshing(false);
                                    showPage();
                                } else {
                                    state = 4;
                                    showPage();
                                    appraises.clear();
                                    for (AppraiseData.DetailBean.AppraisesBean appraise : appraiseData.getDetail().getAppraises()) {
                                        appraises.add(appraise);
                                    }
                                    // A new adapter is set each time. loadNextPage calls
                                    // notifyDataSetChanged on this instance, so a non-empty first
                                    // page must load before any load-more result arrives.
                                    adapter = new AppraiseAdapter();
                                    listView.setAdapter(adapter);

                                    swipeLayout.setRefreshing(false);
                                    // The next load-more asks for page 1, so the pages run 0, 1, 2
                                    // and on.
                                    pageIndex = 1;
                                }
                            } else {
                                // If "detail" is missing, getString throws JSONException and the
                                // catch below still shows state 3.
                                String failMessage = json.getString("detail");
                                swipeLayout.setRefreshing(false);
                                state = 3;
                                showPage();
                                // "illegalLogin" clears the login flag and opens the login screen.
                                // "unknownError" also shows a toast.
                                if ("illegalLogin".equals(failMessage)) {
                                    DoctorDataHelper.showToast(activity, "账号过期，请重新登录");
                                    // The login flag is cleared before LoginActivity starts; this
                                    // page's activity is not finished here.
                                    prefs.putBoolean("isLogin", false);
                                    activity.startActivity(new Intent(activity, LoginActivity.class));
                                } else if ("unknownError".equals(failMessage)) {
                                    DoctorDataHelper.showToast(activity, "服务器开小差去了，马上回来！");
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            swipeLayout.setRefreshing(false);
                            state = 3;
                            showPage();
                        }
                    }

                    @Override
                    public void onError(boolean isFromCache, Call call, Response response, Exception e) {
                        // A network failure gets the same state 3 as a parse failure, plus a
                        // toast.
                        state = 3;
                        showPage();
                        DoctorDataHelper.showToast(activity, "网络连接错误，请检查您的网络设置");
                        swipeLayout.setRefreshing(false);
                    }
                });
    }

    //加载下一页数据
    private void loadNextPage() {
        // Sends the current pageIndex. After a first page sets it to 1, successive non-empty
        // results request 1, 2, 3 and so on.
        OkHttpUtils.post(ApiUrls.appraiseUrl)
                .headers("token", prefs.getString("token"))
                .params("page", pageIndex+"")
                .params("status", "2")
                .params("doctorId", prefs.getString(ExtraKeys.userIdKey))
                .execute(new StringCallback() {
                    @Override
                    public void onResponse(boolean isFromCache, String s, Request request, Response response) {
                        parseResponse(isFromCache, s, request, response);
                    }

                    public void parseResponse(boolean isFromCache, String s, Request request, Response response) {
                        try {
                            JSONObject json = new JSONObject(s);
                            String result = json.getString("result");
                            if ("success".equals(result)) {
                                appraiseData = gson.fromJson(s, AppraiseData.class);
                                int size = appraiseData.getDetail().getAppraises().size();

                                // Only a non-empty page appends rows and advances pageIndex. An
                                // empty page marks the swipe layout as having no more data and
                                // leaves pageIndex alone, so a repeated load-more asks for the
                                // same page.
                                if (size != 0) {
                                    for (AppraiseData.DetailBean.AppraisesBean appraise : appraiseData.getDetail().getAppraises()) {
                                        appraises.add(appraise);
                                    }

                                    adapter.notifyDataSetChanged();
                                    pageIndex++;
                                } else {
                                    swipeLayout.setNoMoreData(size == 0);
                                }
                                // The loading-more indicator is stopped in both the empty and
                                // non-empty success cases.
                                swipeLayout.setLoadingMore(false);
                            } else {
                                // A non-success result leaves the list and pageIndex unchanged;
                                // the login and toast handling match loadFirstPage.
                                String message = json.getString("detail");
                                swipeLayout.setLoadingMore(false);
                                if ("illegalLogin".equals(message)) {
                                    DoctorDataHelper.showToast(activity, "账号过期，请重新登录");
                                    prefs.putBoolean("isLogin", false);
                                    activity.startActivity(new Intent(activity, LoginActivity.class));
                                } else if ("unknownError".equals(message)) {
                                    DoctorDataHelper.showToast(activity, "服务器开小差去了，马上回来！");
                                }

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            swipeLayout.setLoadingMore(false);
                            DoctorDataHelper.showToast(activity, "服务器开小差去了，马上回来！");
                        }
                    }


                    @Override
                    public void onError(boolean isFromCache, Call call, Response response, Exception e) {
                        // Unlike a parse error, a network error during load-more switches the
                        // whole page to state 3.
                        state = 3;
                        swipeLayout.setLoadingMore(false);
                        DoctorDataHelper.showToast(activity, "网络连接错误，请检查您的网络设置");
                        showPage();
                    }
                });
    }


    @Override
    public View createView() {
        // The list and swipe layout come from layout_success. initData starts the first request
        // before the swipe listeners are attached.
        View view = View.inflate(activity, R.layout.layout_success, null);
        listView = (ListView) view.findViewById(R.id.swipe_target);
        swipeLayout = (SwipeLayout) view.findViewById(R.id.swipe_layout);

        initData();
        initSwipeLayout();
        return view;
    }

    /**
     * Reloads from page 0, the same as a pull-to-refresh.
     */
    @Override
    public void loadData() {
        loadFirstPage();
    }

    /**
     * gson and prefs must be set before loadFirstPage runs, because the request reads prefs for
     * the token and doctor id and the callback uses gson.
     */
    public void initData() {
        gson = new Gson();
        prefs = UserInfoPrefs.getInstance();
        loadFirstPage();
    }

    /**
     * Registers this page for both gestures: refresh leads to loadFirstPage and load-more leads to
     * loadNextPage.
     */
    public void initSwipeLayout() {
        //设置是否可以上拉加载
        swipeLayout.setLoadMoreEnabled(true);
        //设置是否可以下拉刷新
        swipeLayout.setRefreshEnabled(true);
        //设置下拉刷新的监听
        swipeLayout.setOnRefreshListener(this);
        //设置上拉加载的监听
        swipeLayout.setOnLoadMoreListener(this);
    }

    @Override
    public void onLoadMore() {

        loadNextPage();
    }

    @Override
    public void onRefresh() {
        loadFirstPage();
    }

    /**
     * Reads the shared appraises list by position. getItem and getItemId return fixed values, so
     * rows are bound only through getView.
     */
    class AppraiseAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return appraises.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            // Each call inflates a new doctor_comment_item row and binds the appraisal at index i.
            convertView = View.inflate(activity, R.layout.doctor_comment_item, null);
            CircleImageView avatar = (CircleImageView) convertView.findViewById(R.id.comment_doctor_avatar);
            TextView name = (TextView) convertView.findViewById(R.id.comment_name);
            ImageView commentLevel = (ImageView) convertView.findViewById(R.id.icon_comment_level);
            TextView time = (TextView) convertView.findViewById(R.id.comment_doctor_time);
            TextView evaluateText = (TextView) convertView.findViewById(R.id.comment_doctor_text);
            AppraiseData.DetailBean.AppraisesBean appraisesBean = appraises.get(i);
            // The avatar is center-cropped and sized to the activity's pixelOffset for both width
            // and height.
            Glide.with(activity).load(appraisesBean.getHeadImage()).centerCrop().override(activity.pixelOffset, activity.pixelOffset).into(avatar);

            name.setText(appraisesBean.getPatientName() + "");
            //根据状态设置不同图片
            if (appraisesBean.getStatus() == 0 || appraisesBean.getStatus() == 1) {
                // Status 0 or 1 shows level three, 2 shows level two and 3 shows level one; any
                // other status keeps the image set by the layout.
                commentLevel.setImageResource(R.drawable.icon_comment_level_three);
            }
            if (appraisesBean.getStatus() == 2) {
                commentLevel.setImageResource(R.drawable.icon_comment_level_two);
            }
            if (appraisesBean.getStatus() == 3) {
                commentLevel.setImageResource(R.drawable.icon_comment_level_one);
            }

            // Concatenating with "" turns the value into a String; a null value would show as the
            // text "null".
            time.setText(appraisesBean.getAppraiseTime() + "");
            evaluateText.setText(appraisesBean.getDescribes() + "");
            return convertView;
        }
    }
}
