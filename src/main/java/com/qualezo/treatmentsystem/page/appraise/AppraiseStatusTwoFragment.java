/*
 * Shows the doctor's appraisals in a paged pull-to-refresh list, inside BasePage's loading, empty,
 * error and content states. The constructor builds the root view, and createView sets up the list
 * and sends the first request. Refresh and reload ask for page 0, while load-more asks for
 * pageIndex. Every successful reply updates the activity's judgeAllNum, and a rejected login sends
 * the user to LoginActivity.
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

/**
 * 全部评价（status "0"），数量写到judgeAllNum。
 */
public class AppraiseStatusTwoFragment extends BasePage implements OnLoadMoreListener, OnRefreshListener {

    private List<AppraiseData.DetailBean.AppraisesBean> appraises = new ArrayList<>();
    private AppraiseStatusTwoAdapter adapter;
    private UserInfoPrefs preferences;
    /**
     * The next page to request on load-more. It is static, so every instance of this class shares
     * one counter. A refresh that returns rows sets it to 1, and each load-more that returns rows
     * adds 1.
     */
    private static int pageIndex = 0;
    private PatientJudgeActivity activity;
    private ListView listView;
    private Gson gson;
    SwipeLayout swipeLayout;

    /**
     * The context must be a PatientJudgeActivity, or the cast throws ClassCastException. activity
     * is set before createRootView because createView inflates with it. show() then displays the
     * loading view, since state starts at 0.
     */
    public AppraiseStatusTwoFragment(Context context) {
        activity = (PatientJudgeActivity) context;
        rootView = createRootView();
        show();
    }

    private void loadAppraises(final boolean more) {
        // Trace: a refresh sends page 0 and, if it gets rows, sets pageIndex to 1. A load-more
        // then sends 1, gets rows and sets pageIndex to 2. The next load-more sends 2, gets none,
        // and marks the list as having no more data.
        OkHttpUtils.post(ApiUrls.appraiseUrl)
                .headers("token", preferences.getString("token"))
                .params("page", more ? String.valueOf(pageIndex) : "0")
                .params("status", "0")
                .params("doctorId", preferences.getString(ExtraKeys.userIdKey))
                .execute(new StringCallback() {
                    @Override
                    public void onResponse(boolean isFromCache, String s, Request request, Response response) {
                        // Both spinners are stopped first, whatever the outcome, because the same
                        // callback serves refresh and load-more.
                        swipeLayout.setRefreshing(false);
                        swipeLayout.setLoadingMore(false);
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            String result = jsonObject.getString("result");
                            if ("success".equals(result)) {
                                AppraiseData appraiseData = gson.fromJson(s, AppraiseData.class);
                                List<AppraiseData.DetailBean.AppraisesBean> list = appraiseData.getDetail().getAppraises();
                                // The total from count0 is shown on every successful reply,
                                // whether first page or load-more.
                                activity.judgeAllNum.setText(appraiseData.getDetail().getCount0() + "");
                                if (more) {
                                    if (list.size() == 0) {
                                        swipeLayout.setNoMoreData(true);
                                    } else {
                                        appraises.addAll(list);
                                        adapter.notifyDataSetChanged();
                                        pageIndex++;
                                    }
                                } else if (list.size() == 0) {
                                    state = 2;
                                    showPage();
                                } else {
                                    state = 4;
                                    showPage();
                                    // The rows are replaced, not appended, so a refresh drops
                                    // pages loaded earlier.
                                    appraises.clear();
                                    appraises.addAll(list);
                                    adapter.notifyDataSetChanged();
                                    pageIndex = 1;
                                }
                            } else {
                                String detail = jsonObject.getString("detail");
                                // Only a first-page failure switches to the error view; a failed
                                // load-more keeps the rows already shown.
                                if (!more) {
                                    state = 3;
                                    showPage();
                                }
                                // illegalLogin clears the isLogin flag and opens LoginActivity. A
                                // detail value other than illegalLogin or unknownError shows no
                                // message.
                                if ("illegalLogin".equals(detail)) {
                                    DoctorDataHelper.showToast(activity, "账号过期，请重新登录");
                                    preferences.putBoolean("isLogin", false);
                                    activity.startActivity(new Intent(activity, LoginActivity.class));
                                } else if ("unknownError".equals(detail)) {
                                    DoctorDataHelper.showToast(activity, "服务器开小差去了，马上回来！");
                                }
                            }
                        } catch (JSONException e) {
                            // A reply that cannot be read as the expected JSON shows the error
                            // view for the first page and a toast for load-more.
                            e.printStackTrace();
                            if (!more) {
                                state = 3;
                                showPage();
                            } else {
                                DoctorDataHelper.showToast(activity, "服务器开小差去了，马上回来！");
                            }
                        }
                    }

                    @Override
                    public void onError(boolean isFromCache, Call call, Response response, Exception e) {
                        swipeLayout.setRefreshing(false);
                        swipeLayout.setLoadingMore(false);
                        if (!more) {
                            state = 3;
                            showPage();
                        }
                        // Unlike the parse failure, the network toast appears for both first-page
                        // and load-more requests.
                        DoctorDataHelper.showToast(activity, "网络连接错误，请检查您的网络设置");
                    }
                });
    }

    @Override
    public View createView() {
        View view = View.inflate(activity, R.layout.layout_success, null);
        listView = (ListView) view.findViewById(R.id.swipe_target);
        swipeLayout = (SwipeLayout) view.findViewById(R.id.swipe_layout);
        adapter = new AppraiseStatusTwoAdapter();
        listView.setAdapter(adapter);
        // gson and preferences are set before loadAppraises(false), which reads preferences at
        // once for the token and doctorId and uses gson later in its callback.
        gson = new Gson();
        preferences = UserInfoPrefs.getInstance();
        loadAppraises(false);
        swipeLayout.setLoadMoreEnabled(true);
        swipeLayout.setRefreshEnabled(true);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setOnLoadMoreListener(this);
        return view;
    }

    @Override
    public void loadData() {
        // Called by BasePage's reload button after it has set state 0 and shown the loading view.
        loadAppraises(false);
    }

    @Override
    public void onLoadMore() {
        loadAppraises(true);
    }

    @Override
    public void onRefresh() {
        loadAppraises(false);
    }

    class AppraiseStatusTwoAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return appraises.size();
        }

        @Override
        public Object getItem(int position) {
            return appraises.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = View.inflate(activity, R.layout.doctor_comment_item, null);
            CircleImageView avatar = (CircleImageView) view.findViewById(R.id.comment_doctor_avatar);
            TextView name = (TextView) view.findViewById(R.id.comment_name);
            ImageView evaluate = (ImageView) view.findViewById(R.id.icon_comment_level);
            TextView time = (TextView) view.findViewById(R.id.comment_doctor_time);
            TextView evaluateText = (TextView) view.findViewById(R.id.comment_doctor_text);
            AppraiseData.DetailBean.AppraisesBean appraise = appraises.get(position);
            // Glide loads the avatar, center-cropped to a square of activity.pixelOffset pixels on
            // each side.
            Glide.with(activity).load(appraise.getHeadImage()).centerCrop().override(activity.pixelOffset, activity.pixelOffset).into(avatar);
            // Concatenating with an empty string turns a null name into the text null.
            name.setText(appraise.getPatientName() + "");
            // Status 0 and 1 share the level-three icon, 2 uses level two and 3 uses level one.
            // Any other value leaves the image set by the layout.
            if (appraise.getStatus() == 0 || appraise.getStatus() == 1) {
                evaluate.setImageResource(R.drawable.icon_comment_level_three);
            } else if (appraise.getStatus() == 2) {
                evaluate.setImageResource(R.drawable.icon_comment_level_two);
            } else if (appraise.getStatus() == 3) {
                evaluate.setImageResource(R.drawable.icon_comment_level_one);
            }
            time.setText(appraise.getAppraiseTime() + "");
            evaluateText.setText(appraise.getDescribes() + "");
            return view;
        }
    }
}
