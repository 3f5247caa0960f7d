/*
 * Lists the doctor's signed patients, fetched from the server, inside a frame that switches
 * between loading, empty, error and success views. onCreate finds the container and title.
 * initStateViews then inflates the four state views, and building the success view calls initData
 * and initListeners, so the first request starts during that setup. The loadState field drives
 * updateStateViews, and each request outcome sets loadState, stops the refresh spinner and updates
 * which view is shown. A successful response with patients replaces the patients list and attaches
 * a new adapter. Tapping a row opens a chat with that patient's chat account and closes this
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
import com.qualezo.treatmentsystem.bean.SignPatient;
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

public class SignPatientActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener ,OnLoadMoreListener, OnRefreshListener {

    private SignPatientActivity activity = this;
    private TextView titleView;
    private ImageView backButton;
    private ListView listView;
    SwipeLayout swipeLayout;
    private UserInfoPrefs loginPrefs;
    private SignPatient signPatient;
    private Gson gson;
    /**
     * A new adapter is created on each successful non-empty load rather than reused.
     */
    private SignPatientActivity.PatientAdapter adapter;
    /**
     * Backing list for the adapter. It is cleared and refilled from each non-empty response, so a
     * refresh replaces the rows instead of adding to them.
     */
    private ArrayList<SignPatient.DetailBean> patients = new ArrayList<SignPatient.DetailBean>();
    //记录是否加载过数据
    private static int isDataLoaded = 0;
    /**
     * Avatar edge in pixels, converted from 36dp in initData, used to size the image Glide
     * decodes.
     */
    private int avatarSize;

    /**
     * 提供状态切换
     */
    public int loadState = 0;//0、1.正在加载 2.空数据 3.加载失败 4.加载成功
    //总布局
    public FrameLayout contentLayout;//替换的内容部分
    //各个状态对应的view
    public View loadingView;//加载布局
    public View emptyView;//空布局
    public View errorView;//加载错误布局
    public View successView;//加载成功布局
    private TextView reloadButton;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_patient);
        MyApplication myApplication = (MyApplication) getApplication();
        myApplication.addActivity(this);
        // 初始化视图
        initViews();
        // initViews must run first, because initStateViews adds views to contentLayout and
        // initData writes to titleView.
        initStateViews();
    }

    /**
     * 提供状态切换
     */
    private void updateStateViews() {
        // The null checks let this run before all four views exist. During setup, initData calls
        // it from inside createSuccessView, when successView is already assigned but not yet added
        // to the frame.
        if (loadingView != null) {
            // For each state from 0 to 4 exactly one of the four views is visible; for example,
            // state 3 shows only the error view.
            loadingView.setVisibility(loadState == 1 || loadState == 0 ? View.VISIBLE : View.GONE);
        }
        if (emptyView != null) {
            emptyView.setVisibility(loadState == 2 ? View.VISIBLE : View.GONE);
        }
        if (errorView != null) {
            errorView.setVisibility(loadState == 3 ? View.VISIBLE : View.GONE);
        }
        if (successView != null) {
            successView.setVisibility(loadState == 4 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 初始化视图
     * 初始化状态切换界面
     */
    public void initStateViews()
    {
        // Each view is created only while its field is null, so calling this again adds no
        // duplicates.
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
            // createSuccessView also assigns successView before it returns, so this line stores
            // the same view again.
            successView = createSuccessView();
            contentLayout.addView(successView);
        }

        // Applies the current state once all four views are in the frame; at this point loadState
        // is normally still 0 from the request just started, so the loading view shows.
        updateStateViews();
    }

    /**
     * 加载加载布局
     */
    public View createLoadingView() {
        View loadingView = AppContextUtils.inflateView(R.layout.layout_loading);
        return loadingView;
    }

    /**
     * 加载空布局
     */
    public View createEmptyView() {
        View emptyView = AppContextUtils.inflateView(R.layout.layout_empty_record);
        return emptyView;
    }

    /**
     * 加载错误布局
     */
    public View createErrorView() {
        View errorView = AppContextUtils.inflateView(R.layout.layout_error);
        // The reload button lives in the error layout; its listener is this activity, and onClick
        // sends btn_reload to reloadIfNeeded.
        reloadButton = (TextView) errorView.findViewById(R.id.btn_reload);
        reloadButton.setOnClickListener(this);
        return errorView;
    }

    /**
     * 加载成功布局
     */
    public View createSuccessView()
    {
        // Assigned to the field before initData runs, because reloadIfNeeded calls
        // updateStateViews, which reads successView.
        successView = AppContextUtils.inflateView(R.layout.layout_success);
        listView = (ListView)successView.findViewById(R.id.swipe_target);
        swipeLayout = (SwipeLayout)successView.findViewById(R.id.swipe_layout);
        // listView and swipeLayout must be found before this call, because the request callbacks
        // use swipeLayout and the adapter is set on listView.
        initData();
        initListeners();
        return successView;
    }

    /**
     * 初始化视图
     */
    public void initViews()
    {
        contentLayout = (FrameLayout) findViewById(R.id.framelayout_content);
        titleView = (TextView)findViewById(R.id.page_title);
        backButton = (ImageView) findViewById(R.id.finish_back);
        DoctorDataHelper.setStatusBarColor(activity);
    }

    /**
     * 初始化数据
     */
    public void initData()
    {
        titleView.setText("签约患者");
        loginPrefs = UserInfoPrefs.getInstance();
        avatarSize = DensityUtil.dpToPx(activity, 36);
        gson = new Gson();
        // Starts the first request while the success view is still being built.
        reloadIfNeeded();
    }

    /**
     * 初始化监听器
     */
    public void initListeners() {
        backButton.setOnClickListener(this);
        swipeLayout.setLoadMoreEnabled(true);
        swipeLayout.setRefreshEnabled(true);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setOnLoadMoreListener(this);
        listView.setOnItemClickListener(this);
    }
    @Override
    public void onClick(View view) {
        switch (view.getId())
        {
            case R.id.finish_back:
                finish();
                break;
            case  R.id.btn_reload:
                reloadIfNeeded();
                break;
        }
    }

    /**
     * 判断是否需要刷新
     */
    private void reloadIfNeeded() {
        // Any finished state (empty, error or success) is reset to 0 so a new request can run;
        // state 1 is left alone and starts nothing.
        if (loadState == 2 ||
                loadState == 3 ||
                loadState == 4) {
            loadState = 0;
        }
        // Shows the loading view before requesting. For example, after a failed load the reload
        // button moves state 3 to 0, which hides the error view and shows loading.
        if (loadState == 0) {
            //显示加载界面
            updateStateViews();
            //加载数据
            requestPatients();
        }
    }

    /**
     * 请求数据
     */
    private void requestPatients() {
        // Always asks for page 0, with the stored token in the "token" header; pull-to-refresh
        // uses the same call.
        OkHttpUtils.post("https://www.healthcare-app.example:8443/app/doctor/getSignPatient.do")
                .headers("token", loginPrefs.getString("token"))
                .params("page" , "0")
                .execute(new StringCallback() {
                    @Override
                    public void onResponse(boolean isFromCache, String s, Request request, Response response) {
                        try {
                            JSONObject object = new JSONObject(s);
                            // getString throws JSONException when "result" is missing, which goes
                            // to the catch block and ends in the error view.
                            String result = object.getString("result");
                            if ("success".equals(result)) {
                                signPatient = gson.fromJson(s, SignPatient.class);
                                // An empty detail list shows the empty view and leaves patients
                                // and the adapter unchanged.
                                if (signPatient.getDetail().size() == 0) {
                                    loadState = 2;
                                    swipeLayout.setRefreshing(false);
                                    updateStateViews();
                                } else {
                                    loadState = 4;
                                    updateStateViews();
                                    // Cleared before copying, so the list holds only the latest
                                    // response's patients.
                                    patients.clear();
                                    for (SignPatient.DetailBean detailBean : signPatient.getDetail()) {
                                        patients.add(detailBean);
                                    }
                                    adapter = new SignPatientActivity.PatientAdapter();
                                    listView.setAdapter(adapter);
                                    swipeLayout.setRefreshing(false);
                                    isDataLoaded = 1;
                                }
                            } else {
                                // If "detail" is missing, getString throws and the catch block
                                // below still ends in the error state.
                                String errorDetail = object.getString("detail");
                                swipeLayout.setRefreshing(false);
                                // Any non-success result shows the error view. The two known
                                // details also show a toast, and illegalLogin clears the login
                                // flag and opens the login screen without finishing this one.
                                loadState = 3;
                                updateStateViews();
                                if ("illegalLogin".equals(errorDetail)) {
                                    DoctorDataHelper.showToast(activity, "账号过期，请重新登录");
                                    loginPrefs.putBoolean("isLogin", false);
                                    Intent intent = new Intent(activity, LoginActivity.class);
                                    startActivity(intent);
                                    updateStateViews();
                                } else if ("unknownError".equals(errorDetail)) {
                                    DoctorDataHelper.showToast(activity, "服务器开小差去了，马上回来！");
                                }
                            }
                        } catch (JSONException e) {
                            // Malformed JSON ends in the same error view as a failed request, but
                            // shows no toast.
                            e.printStackTrace();
                            loadState = 3;
                            updateStateViews();
                            swipeLayout.setRefreshing(false);
                        }
                    }

                    @Override
                    public void onError(boolean isFromCache, Call call, Response response, Exception e) {
                        // A network failure sets the error state and shows a toast asking the user
                        // to check the connection.
                        loadState = 3;
                        updateStateViews();
                        DoctorDataHelper.showToast(activity, "网络连接错误，请检查您的网络设置");
                        swipeLayout.setRefreshing(false);
                    }
                });
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh sends the same request without first resetting loadState, so the current
        // view stays until the response sets a new state.
        requestPatients();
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
    public void onResume() {
        super.onResume();
        com.analytics.agent.PageStatistics.onResume(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // position indexes patients directly, because patients is the adapter's data source and so
        // the positions line up.
        SignPatient.DetailBean patient = patients.get(position);
        Intent intent = new Intent(activity , ChatActivity.class);
        // The chat screen receives the patient's chat account id under the "userId" key.
        intent.putExtra("userId" , patient.getHxAccount());
        startActivity(intent);
        finish();
    }

    /**
     * 签约患者列表的适配器
     */
    class PatientAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // The row count follows patients, which is filled before the adapter is set.
            return patients.size();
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
        public View getView(int position, View view, ViewGroup viewGroup) {
            // Inflates a new row on each call and fills it from the patient at the same position.
            View v = View.inflate(activity, R.layout.sign_patient_item, null);
            ImageView signImage = (ImageView) v.findViewById(R.id.sign_image);
            TextView signName = (TextView) v.findViewById(R.id.sign_name);
            TextView signSex = (TextView) v.findViewById(R.id.sign_sex);
            TextView signAge = (TextView) v.findViewById(R.id.sign_age);
            TextView signDays = (TextView) v.findViewById(R.id.sign_days);
            TextView signMark = (TextView) v.findViewById(R.id.sign_mark);
            SignPatient.DetailBean patient = patients.get(position);
            // Glide loads the avatar as an avatarSize square, center-cropped, and shows the
            // default patient icon while loading and if the load fails.
            Glide.with(activity)
                    .load(patient.getImage())
                    .centerCrop()
                    .override(avatarSize, avatarSize)
                    .placeholder(R.drawable.icon_patient_default_avatar)
                    .error(R.drawable.icon_patient_default_avatar)
                    .into(signImage);
            // Appending "" turns each value into text, whatever its type.
            signName.setText(patient.getName() + "");
            signSex.setText(patient.getSex() + "");
            // Age and remaining days get unit suffixes; for example, age 45 shows as "45岁" and 30
            // remaining days as "30天".
            signAge.setText(patient.getAge() + "岁");
            signDays.setText(patient.getRemainDays() + "天");
            signMark.setText(patient.getMark() + "");
            return v;
        }
    }
}
