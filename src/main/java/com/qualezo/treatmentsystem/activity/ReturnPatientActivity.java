/*
 * Shows the doctor's re-examination patients in a list, inside a frame that switches between
 * loading, empty, error and list views. onCreate binds the header views, then initStateViews
 * inflates the four state views. Inflating the list view also sets up preferences and Gson and
 * sends the first POST, so bindViews has to run first. The int state decides which view is
 * visible. The response callback moves state to empty, error or list and fills the shared patients
 * list that PatientAdapter draws. Tapping a row opens a chat with that patient and closes this
 * screen.
 */
package com.qualezo.treatmentsystem.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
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
import com.qualezo.treatmentsystem.application.MyApplication;
import com.qualezo.treatmentsystem.bean.ReturnPatient;
import com.qualezo.treatmentsystem.refresh.SwipeLayout;
import com.qualezo.treatmentsystem.util.AppContextUtils;
import com.qualezo.treatmentsystem.util.DensityUtil;
import com.qualezo.treatmentsystem.util.DoctorDataHelper;
import com.qualezo.treatmentsystem.util.UserInfoPrefs;

import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ReturnPatientActivity extends AppCompatActivity implements View.OnClickListener,AdapterView.OnItemClickListener,OnLoadMoreListener,OnRefreshListener {

    /**
     * Holds the four state views stacked on top of each other, so visibility alone decides which
     * one the user sees.
     */
    public FrameLayout contentLayout;
    /**
     * Screen state read by updateViewVisibility: 0 or 1 shows loading, 2 empty, 3 error and 4 the
     * list. It starts at 0, so the first pass shows the loading view.
     */
    public int state = 0;
    public View loadingView;
    public View emptyView;
    public View errorView;
    public View successView;
    /**
     * Set to 1 after a non-empty load. It is static, so the value belongs to the class rather than
     * to one screen.
     */
    private static int dataLoaded = 0;
    private TextView titleView,reloadButton;
    private ImageView backButton;
    private UserInfoPrefs preferences;
    SwipeLayout swipeLayout;
    private Gson gson;
    private ReturnPatient patientData;
    private PatientAdapter adapter;
    /**
     * Gives the anonymous callback and the inner adapter a Context, because inside the callback
     * this would mean the callback object.
     */
    private ReturnPatientActivity self = this;
    /**
     * Avatar edge in pixels, converted from 36dp and used for the Glide resize.
     */
    private int imageSize;
    private ListView listView;
    /**
     * Rows that PatientAdapter reads; each successful non-empty load replaces them completely.
     */
    private  ArrayList<ReturnPatient.DetailBean> patients =  new ArrayList();

    /**
     * The null checks let this run before initStateViews has created every view. With state 3, for
     * example, only the error view is left visible.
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
     * Resets a finished state (empty, error or list) to 0, so the loading view shows and a new
     * request goes out; state 1 passes both checks and sends nothing. It runs at startup and from
     * the reload button.
     */
    private void reloadIfNeeded() {

        if (state == 2 || state == 3 || state == 4) {
            state = 0;
        }
        if (state == 0) {
            updateViewVisibility();
            requestPatients();
        }


    }

    /**
     * Requests page 0 only, sending the stored token as a header. Every outcome (empty, list,
     * server failure, parse failure, network error) stops the pull-to-refresh indicator and sets
     * state.
     */
    private void requestPatients(){
        String url = "https://api.clinic.example:8443/app/doctor/reExamRecord/getReExamPatient.do";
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
                            // Only a "result" of "success" counts; a reply without a "result" key
                            // throws and ends in the error view.
                            if ("success".equals(object.getString("result"))) {

                                patientData = gson.fromJson(t, ReturnPatient.class);

                                // An empty detail list shows the empty view and leaves the
                                // previous patients and adapter untouched.
                                if(patientData.getDetail().size()== 0){ //数据为空
                                    state = 2;
                                    swipeLayout.setRefreshing(false);
                                    updateViewVisibility();
                                }else {
                                    state = 4;//有数据
                                    updateViewVisibility();
                                    // Clearing before copying makes a reload replace rows instead
                                    // of appending: 3 old rows and a reply of 2 leave 2.
                                    patients.clear();
                                    for (ReturnPatient.DetailBean detailBean : patientData.getDetail()){
                                        patients.add(detailBean);
                                    }

                                    // A fresh adapter is set each time, so the ListView rebuilds
                                    // from the updated patients list.
                                    adapter = new PatientAdapter();
                                    listView.setAdapter(adapter);
                                    swipeLayout.setRefreshing(false);
                                    dataLoaded = 1;

                                }

                            } else {

                                // On any non-success result "detail" is read. Without it getString
                                // throws JSONException, and the catch shows the error view.
                                String detail = object.getString("detail");
                                swipeLayout.setRefreshing(false);
                                state = 3;
                                updateViewVisibility();

                                // An expired login clears the isLogin flag and opens
                                // LoginActivity. finish() is not called, so this screen stays
                                // underneath, showing the error view.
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
                            // key.
                            e.printStackTrace();
                            state = 3;
                            updateViewVisibility();
                            swipeLayout.setRefreshing(false);
                        }

                    }
                    // Network or HTTP failure shows the error view and a toast; that view's reload
                    // button goes back through reloadIfNeeded.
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
     * Must run before initStateViews, because initData sets the title found here and initListeners
     * uses the back button.
     */
    public void bindViews() {
        contentLayout = (FrameLayout) findViewById(R.id.framelayout_content);
        titleView = (TextView) findViewById(R.id.page_title);
        backButton = (ImageView) findViewById(R.id.finish_back);
        DoctorDataHelper.setStatusBarColor(self);
    }


    /**
     * Creates and adds each missing state view once, so a second call adds nothing. The success
     * view is built last, and building it sends the first request.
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
     * Wires the reload button to onClick, which sends btn_reload to reloadIfNeeded.
     */
    public View createErrorView() {
        View errorView = AppContextUtils.inflateView(R.layout.layout_error);
        reloadButton = (TextView) errorView.findViewById(R.id.btn_reload);
        reloadButton.setOnClickListener(this);
        return errorView;
    }

    public View createSuccessView() {
        // Assigned to the field directly, not only returned, so successView is already set when
        // initData sends the request.
        successView = AppContextUtils.inflateView(R.layout.layout_success);
        // listView and swipeLayout must be found before initData, because the response callback
        // uses both.
        listView = (ListView) successView.findViewById(R.id.swipe_target);
        swipeLayout = (SwipeLayout) successView.findViewById(R.id.swipe_layout);
        initData();
        initListeners();
        return successView;
    }

    /**
     * Prepares preferences and Gson, which requestPatients and its callback need, then starts the
     * load.
     */
    public void initData() {
        titleView.setText("复诊患者");
        preferences = UserInfoPrefs.getInstance();
        imageSize = DensityUtil.dp2px(self, 36);
        gson = new Gson();
        reloadIfNeeded();
    }

    public void initListeners() {

        backButton.setOnClickListener(this);

        // Pull-to-refresh calls requestPatients directly; load-more only stops its own indicator.
        swipeLayout.setLoadMoreEnabled(true);
        swipeLayout.setRefreshEnabled(true);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setOnLoadMoreListener(this);//加载更多
        listView.setOnItemClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.finish_back:
                finish();
                break;
            case R.id.btn_reload:
                reloadIfNeeded();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_return_patient);
        ((MyApplication) getApplication()).addActivity(this);
        bindViews();
        initStateViews();
    }

    /**
     * Position indexes patients directly, matching getCount. The patient's hxAccount goes to
     * ChatActivity as userId, and finish() removes this list from the back stack.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ReturnPatient.DetailBean bean = patients.get(position);
        Intent sessionIntent = new Intent(self, ChatActivity.class);
        sessionIntent.putExtra("userId", bean.getHxAccount());
        startActivity(sessionIntent);
        finish();
    }

    @Override
    public void onLoadMore() {
        swipeLayout.setLoadingMore(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        com.analytics.agent.PageStatistics.onPause(this);
    }

    @Override
    public void onRefresh() {
        // Skips reloadIfNeeded, so the current list stays visible during the refresh and state
        // changes only when the reply arrives.
        requestPatients();
    }

    @Override
    public void onResume() {
        super.onResume();
        com.analytics.agent.PageStatistics.onResume(this);
    }

    /**
     * Draws one row per entry in patients; getCount is its size.
     */
    class PatientAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return patients.size();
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
            View view = View.inflate(self, R.layout.transfer_patient_item, null);
            ImageView imageView = (ImageView) view.findViewById(R.id.sign_image);
            TextView nameView = (TextView) view.findViewById(R.id.sign_name);
            TextView sexView = (TextView) view.findViewById(R.id.sign_sex);
            TextView ageView = (TextView) view.findViewById(R.id.sign_age);
            TextView markView = (TextView) view.findViewById(R.id.sign_mark);

            ReturnPatient.DetailBean bean = patients.get(position);

            // The avatar is centre-cropped to an imageSize square, and the default avatar shows
            // both while loading and when the image fails.
            Glide.with(self).load(bean.getImage()).centerCrop().override(imageSize, imageSize).placeholder(R.drawable.icon_patient_default_avatar).error(R.drawable.icon_patient_default_avatar).into(imageView);
            nameView.setText("" + bean.getName());
            sexView.setText("" + bean.getSex());
            // Age gets the 岁 suffix, so 45 shows as "45岁".
            ageView.setText(bean.getAge() + "岁");
            markView.setText("" + bean.getMark());

            return view;
        }
    }
}
