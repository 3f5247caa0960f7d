/*
 * Lists the patients referred to the logged-in doctor, fetched from one server endpoint with the
 * page always set to "0". Loading, empty, error and list panels are stacked in a FrameLayout and
 * switched by state. onCreate builds the panels once, and building the list panel runs initData,
 * which starts the first load through startLoading. Pull-to-refresh calls loadPatients directly,
 * and the reload button goes through startLoading. On success the callback refills the backing
 * list, sets a new PatientAdapter and stops the refresh spinner. Tapping a row opens a chat screen
 * with that patient's account and closes this page.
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

import com.analytics.agent.PageStatistics;
import com.aspsine.swipetoloadlayout.OnLoadMoreListener;
import com.aspsine.swipetoloadlayout.OnRefreshListener;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;
import com.qualezo.treatmentsystem.R;
import com.qualezo.treatmentsystem.application.MyApplication;
import com.qualezo.treatmentsystem.bean.TransferPatient;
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

/** 描述：转诊患者的页面*/
public class TransferPatientActivity extends AppCompatActivity implements View.OnClickListener,OnLoadMoreListener,OnRefreshListener {
    /**
     * Holds the outer instance so the adapter, the callback and the listeners can pass it as the
     * Context or Activity.
     */
    private TransferPatientActivity activity=TransferPatientActivity.this;
    private ImageView backButton;
    SwipeLayout swipeLayout;
    private ListView listView;
    private UserInfoPrefs prefs;
    private PatientAdapter patientAdapter;
    /**
     * The backing list for PatientAdapter and the item-click handler. It is cleared and refilled
     * on each non-empty success, so a row's position is its index here.
     */
    private ArrayList<TransferPatient.DetailBean> patients = new ArrayList<>();
    /**
     * Static, so its value is shared by every instance of this activity. It is set to 1 after a
     * non-empty load.
     */
    private static int loaded = 0;//这个值其实可以由state来获取
    private Gson gson;
    private TransferPatient patientData;
    private TextView reloadButton;
    private TextView titleText;
    public FrameLayout contentLayout;
    public static final int STATE_UNKNOWN = 0;//未知状态
    public static final int STATE_LOAD_START = 1;//加载开始
    public static final int STATE_NO_DATA = 2;//无数据
    public static final int STATE_ERROR = 3;//错误
    public static final int STATE_SUCCESS = 4;//加载成功
    /**
     * Starts at STATE_UNKNOWN, which is the only state in which startLoading sends a request.
     * updateVisibility shows the loading panel for this state.
     */
    public int state = STATE_UNKNOWN;
    public View loadingView;
    public View emptyView;
    public View errorView;
    public View successView;
    /**
     * The pixel equivalent of 36dp, computed in initData and passed to Glide's override so each
     * avatar is decoded at row size.
     */
    private int avatarSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_patient);
        // 获取应用
        MyApplication app = (MyApplication) getApplication();
        // 添加Activity
        app.addActivity(this);
        initViews();
        // Must follow initViews, because initData writes titleText and bindListeners uses
        // backButton, and both are looked up only in initViews.
        setupViews();

    }

    //初始化视图
    public void initViews() {
        contentLayout=(FrameLayout)findViewById(R.id.framelayout_content);
        titleText=(TextView)findViewById(R.id.page_title) ;
        backButton=(ImageView)findViewById(R.id.finish_back);
        //状态栏颜色
        DoctorDataHelper.setStatusBarColor(activity);
    }


    //初始化视图
    public void setupViews() {
        if (loadingView == null) {
            loadingView = createLoadingView();
            contentLayout.addView(loadingView);
        }
        if(emptyView ==null){
            emptyView =createEmptyView();
            contentLayout.addView(emptyView);
        }
        if(errorView ==null){
            errorView =createErrorView();
            contentLayout.addView(errorView);
        }
        // The list panel is created last because creating it starts the first request through
        // initData and startLoading. By then the loading, empty and error panels are already
        // added, so the first response can switch between them.
        if(successView ==null){
            successView =createSuccessView();
            contentLayout.addView(successView);
        }
        updateVisibility();
    }

    public View createLoadingView() {
        View loadView=AppContextUtils.inflateView(R.layout.layout_loading);

        return loadView;
    }
    public View createEmptyView(){
        View emptyView=AppContextUtils.inflateView(R.layout.layout_empty_record);
        TextView emptyText = (TextView) emptyView.findViewById(R.id.empty_text);
        return emptyView;
    }
    public View createErrorView() {
        View errView=AppContextUtils.inflateView(R.layout.layout_error);
        reloadButton= (TextView)errView.findViewById(R.id.btn_reload);
        reloadButton.setOnClickListener(this);
        return errView;
    }
    public View createSuccessView(){
        // Assigned to the field here, not only returned, so the updateVisibility call reached
        // through initData and startLoading already sees this panel and hides it.
        successView=AppContextUtils.inflateView(R.layout.layout_success);
        listView = (ListView) successView.findViewById(R.id.swipe_target);
        swipeLayout=(SwipeLayout) successView.findViewById(R.id.swipe_layout);
        initData();
        bindListeners();
        return successView;
    }

    //初始化视图数据
    public void initData(){
        titleText.setText("转诊患者");

        prefs= UserInfoPrefs.getInstance();
        //头像的大小
        avatarSize = DensityUtil.dp2px(activity, 36);
        //Gson
        gson=new Gson();
        // The first load starts here, during onCreate, so it happens once at creation. onResume
        // only reports page statistics and does not fetch again.
        startLoading();
    }
    //给视图添加事件监听
    public void bindListeners(){
        backButton.setOnClickListener(this);
        // Load-more is enabled, but onLoadMore only stops its spinner, since only page "0" is ever
        // requested.
        swipeLayout.setLoadMoreEnabled(true);
        swipeLayout.setRefreshEnabled(true);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setOnLoadMoreListener(this);
       listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
           @Override
           public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
               //获取到当前的数据
               TransferPatient.DetailBean patient=patients.get(position);
               //跳转到聊天界面
               Intent chatIntent=new Intent(activity,ChatActivity.class);
               //跳转时候参数
               chatIntent.putExtra("userId",patient.getHxAccount());//接收人环信账号
               //跳转到消息界面
               startActivity(chatIntent);
               //关闭当前页面
               finish();

           }
       });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.finish_back:
                finish();
                break;
            case R.id.btn_reload:
                // Reload goes through startLoading, which resets the settled state and shows the
                // loading panel before posting.
                startLoading();
                break;
        }
    }

    //开始加载数据
    private void startLoading() {
        // Any settled state (no data, error or success) is reset to STATE_UNKNOWN, and the second
        // check then shows the loading panel and posts. For example, after an error (3) the reload
        // button sets state to 0, the loading panel appears and a request goes out.
        if(state == STATE_NO_DATA||state == STATE_ERROR||state == STATE_SUCCESS){
            state = STATE_UNKNOWN;
        }

        if(state == STATE_UNKNOWN){
            updateVisibility();
            loadPatients();
        }

    }
    //更新视图可见性
    private void updateVisibility(){
        if(loadingView !=null){
            // The loading panel shows for both STATE_LOAD_START and STATE_UNKNOWN, so the reset in
            // startLoading is enough to display it.
            loadingView.setVisibility((state==STATE_LOAD_START||state==STATE_UNKNOWN)?View.VISIBLE :View.GONE);
        }
        if(emptyView !=null){
            emptyView.setVisibility(state==STATE_NO_DATA?View.VISIBLE :View.GONE);
        }
        if(errorView !=null){
            errorView.setVisibility(state==STATE_ERROR?View.VISIBLE :View.GONE);
        }
        if(successView !=null){
            successView.setVisibility(state==STATE_SUCCESS?View.VISIBLE :View.GONE);
        }
    }
    //获取网络数据
    private void loadPatients(){
        String url="https://www.clinic-service.example:8443/platform/doctor/transfer/getTranPatient.do";
        // page is always "0", so every refresh or reload asks for the same first page.
        OkHttpUtils.post(url)
                .headers("token",prefs.getString("token"))
                .params("page","0")
                .execute(new StringCallback() {
                    //处理返回的网络数据
                    @Override
                    public void onResponse(boolean isFromCache, String s, Request request, Response response) {
                        try{
                            JSONObject jsonObject=new JSONObject(s);
                            String result=jsonObject.getString("result");
                            if("success".equals(result)){
                                //解析数据
                                patientData=gson.fromJson(s,TransferPatient.class);
                                // An empty detail list gives the empty panel. The spinner must be
                                // stopped in every branch, or a pull-to-refresh would keep
                                // spinning.
                                if(patientData.getDetail().size() == 0){
                                    state=STATE_NO_DATA;

                                    //停止刷新
                                    swipeLayout.setRefreshing(false);
                                    updateVisibility();
                                }else {
                                    //更新视图
                                    state=STATE_SUCCESS;
                                    updateVisibility();
                                    //获取到网络数据更新adaptor
                                    //数据源清空
                                    patients.clear();
                                    for(TransferPatient.DetailBean patient:patientData.getDetail()){
                                        patients.add(patient);
                                    }
                                    // A new adapter is set on each success, which makes the
                                    // ListView rebuild its rows from the refilled list.
                                    patientAdapter=new PatientAdapter();
                                    listView.setAdapter(patientAdapter);
                                    //停止刷新
                                    swipeLayout.setRefreshing(false);
                                    //数据已经加载完毕
                                    loaded = 1;
                                }

                            }else{
                                // If "detail" is missing, getString throws JSONException and the
                                // catch block shows the error panel instead.
                                String detail=jsonObject.getString("detail");
                                //停止刷新
                                swipeLayout.setRefreshing(false);
                                //返回失败，记录失败状态
                                state=STATE_ERROR;
                                updateVisibility();

                                // On illegalLogin the stored isLogin flag is cleared and
                                // LoginActivity is started, with this page left under it showing
                                // the error panel.
                                if("illegalLogin".equals(detail)){
                                    DoctorDataHelper.showToast(activity,"账号过期，请重新登录");
                                    //非法登陆，记录登陆状态
                                    prefs.putBoolean("isLogin",false);
                                    //跳转到登陆界面
                                    startActivity(new Intent(activity, LoginActivity.class));
                                    updateVisibility();
                                }else if("unknownError".equals(detail)){
                                    DoctorDataHelper.showToast(activity,"服务器开小差去了，马上回来！");

                                }
                            }
                        }catch (JSONException e){
                            e.printStackTrace();
                            state=STATE_ERROR;
                            updateVisibility();
                            // The spinner is also stopped on parse failure, so a malformed body
                            // does not leave the refresh indicator running.
                            swipeLayout.setRefreshing(false);
                        }
                    }

                    @Override
                    public void onError(boolean isFromCache, Call call, Response response, Exception e) {
                        //显示错误视图并停止刷新
                        state=STATE_ERROR;
                        updateVisibility();
                        DoctorDataHelper.showToast(activity, "网络连接错误，请检查您的网络设置");
                        swipeLayout.setRefreshing(false);
                    }
                });
    }




    @Override
    public void onResume() {
        super.onResume();
        //页面统计
        PageStatistics.onPageResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        PageStatistics.onPagePause(this);

    }

    @Override
    public void onRefresh() {
        // Calls loadPatients directly instead of startLoading, so state and the visible panel stay
        // the same until the response arrives. Refreshing from the list keeps the old rows on
        // screen meanwhile.
        loadPatients();
    }

    @Override
    public void onLoadMore() {
        // Ends the load-more gesture at once without a request, because only page "0" is ever
        // fetched.
        swipeLayout.setLoadingMore(false);
    }



    //Adapter中放置视图
    class PatientAdapter extends BaseAdapter {


        @Override
        public int getCount() {
            return patients.size();
        }

        @Override
        public Object getItem(int position) {
            // getItem and getItemId return fixed values. The click handler reads patients by
            // position instead of calling them.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is not reused, so each row's
            // views are filled from scratch.
            View patientView= View.inflate(activity, R.layout.transfer_patient_item, null);
            ImageView signImage=(ImageView)patientView.findViewById(R.id.sign_image);
            TextView signName=(TextView)patientView.findViewById(R.id.sign_name);
            TextView signSex=(TextView)patientView.findViewById(R.id.sign_sex);
            TextView signAge=(TextView)patientView.findViewById(R.id.sign_age);
            TextView signMark=(TextView)patientView.findViewById(R.id.sign_mark);
            //数据源
            TransferPatient.DetailBean patient=patients.get(position);
            //填数据
            Glide.with(activity).load(patient.getImage()).centerCrop()
                    .override(avatarSize, avatarSize)
                    .placeholder(R.drawable.icon_patient_default_avatar)
                    .error(R.drawable.icon_patient_default_avatar)
                    .into(signImage);
            signName.setText(""+patient.getName());
            signSex.setText(""+patient.getSex());
            // The age is followed by the 岁 suffix. For example, an age of 45 shows as 45岁.
            signAge.setText(patient.getAge()+"岁");
            signMark.setText(""+patient.getMark());

            return patientView;
        }
    }
}
