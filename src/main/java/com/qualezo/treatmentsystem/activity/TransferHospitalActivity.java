/*
 * Shows up to three upper-level and three lower-level referral hospitals fetched from a server,
 * switching between a loading panel, an error panel and a content panel that are stacked in one
 * FrameLayout. onCreate builds all three panels once. Building the content panel also sets the
 * title, the location-permission listener, the prefs and the Gson. Every onResume posts the
 * request again with the stored token, and the callback fills the text slots, sets state and calls
 * updateVisibility to show the panel that matches it. Tapping a slot puts type and order extras on
 * a shared Intent, which opens the keyword search screen once fine location permission is granted.
 */
package com.qualezo.treatmentsystem.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.analytics.agent.PageStatistics;
import com.google.gson.Gson;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;
import com.qualezo.treatmentsystem.R;
import com.qualezo.treatmentsystem.application.MyApplication;
import com.qualezo.treatmentsystem.bean.UserTransferHospital;
import com.qualezo.treatmentsystem.util.AppContextUtils;
import com.qualezo.treatmentsystem.util.DialogUtils;
import com.qualezo.treatmentsystem.util.DoctorDataHelper;
import com.qualezo.treatmentsystem.util.UserInfoPrefs;

import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述：转诊医院的页面
 */
public class TransferHospitalActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Holds the outer instance so the anonymous listener and callback classes below can pass it
     * wherever a Context or Activity is needed.
     */
    private TransferHospitalActivity activity = TransferHospitalActivity.this;
    private ImageView backButton;
    /**
     * One Intent is reused for every hospital tap. onClick overwrites its "hospitaltype" and
     * "hospitalorder" extras before each permission check, so the granted callback starts it with
     * whatever the most recent tap set.
     */
    private Intent hospitalIntent;
    private PermissionListener permissionListener;
    private UserInfoPrefs prefs;
    private Gson gson;
    private TextView upTextOne;
    private TextView upTextTwo;
    private TextView upTextThree;
    private TextView downTextOne;
    private TextView downTextTwo;
    private TextView downTextThree;
    private View upTransferOne;
    private View upTransferTwo;
    private View upTransferThree;
    private View downTransferOne;
    private View downTransferTwo;
    private View downTransferThree;
    private TextView reloadButton;
    private TextView titleText;
    public FrameLayout contentLayout;
    public static final int STATE_LOAD_START =1;//加载开始
    public static final int STATE_ERROR =3;//错误
    public static final int STATE_SUCCESS =4;//加载成功
    /**
     * Starts at STATE_LOAD_START, so the first updateVisibility in setupViews shows the loading
     * panel until the loadHospitals callback moves state to STATE_ERROR or STATE_SUCCESS.
     */
    public int state=STATE_LOAD_START;
    public View loadingView;
    public View errorView;
    public View transferView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_hospital);
        // 获取应用
        MyApplication app = (MyApplication) getApplication();
        // 添加Activity
        app.addActivity(this);
        initViews();
        // Must run after initViews: createTransferView calls initData, which writes titleText, and
        // bindClickListeners, which uses backButton, and both fields are only looked up in
        // initViews.
        setupViews();
    }

    public void initViews() {
        contentLayout=(FrameLayout)findViewById(R.id.framelayout_content);
        titleText=(TextView)findViewById(R.id.page_title) ;
        backButton=(ImageView)findViewById(R.id.finish_back);
        //状态栏颜色
        DoctorDataHelper.setStatusBarColor(activity);
    }
    //初始化视图
    public void setupViews() {
        // Each null check keeps a panel from being inflated and added to the FrameLayout a second
        // time if setupViews is called again.
        if(loadingView ==null){
            loadingView =createLoadingView();
            contentLayout.addView(loadingView);
        }
        if(errorView ==null){
            errorView =createErrorView();
            contentLayout.addView(errorView);
        }
        if(transferView ==null){
            // Besides inflating, this call reaches initData and bindClickListeners, so prefs, gson
            // and permissionListener exist only after it. loadHospitals in onResume depends on
            // prefs, which holds because onCreate always runs before onResume.
            transferView =createTransferView();
            contentLayout.addView(transferView);
        }
        updateVisibility();
    }



    public View createLoadingView() {
        View loadView=AppContextUtils.inflateView(R.layout.layout_loading);

        return loadView;
    }
    public View createErrorView() {
        View errView=AppContextUtils.inflateView(R.layout.layout_error);
        // The retry button is routed to onClick's btn_reload case, which posts the hospital
        // request again.
        reloadButton= (TextView)errView.findViewById(R.id.btn_reload);
        reloadButton.setOnClickListener(this);
        return errView;
    }

    public View createTransferView() {
        View transferview=AppContextUtils.inflateView(R.layout.transfer_hospital_layout);
        //上级医院
        upTransferOne = transferview.findViewById(R.id.up_transfer_one);
        upTransferTwo = transferview.findViewById(R.id.up_transfer_two);
        upTransferThree = transferview.findViewById(R.id.up_transfer_three);
        upTextOne = (TextView) transferview.findViewById(R.id.up_transfer_one_text);
        upTextTwo = (TextView) transferview.findViewById(R.id.up_transfer_two_text);
        upTextThree = (TextView) transferview.findViewById(R.id.up_transfer_three_text);
        //下级医院
        downTransferOne = transferview.findViewById(R.id.down_transfer_one);
        downTransferTwo = transferview.findViewById(R.id.down_transfer_two);
        downTransferThree = transferview.findViewById(R.id.down_transfer_three);
        downTextOne = (TextView) transferview.findViewById(R.id.down_transfer_one_text);
        downTextTwo = (TextView) transferview.findViewById(R.id.down_transfer_two_text);
        downTextThree = (TextView) transferview.findViewById(R.id.down_transfer_three_text);
        initData();
        bindClickListeners();
        return transferview;
    }

    public void initData(){
        titleText.setText("转诊医院");
        //跳转页面
        hospitalIntent=new Intent(activity,PoiKeywordSearchActivity.class);
        //接口监听
        permissionListener = new PermissionListener() {
            //被拒绝的权限
            @Override
            public void onPermissionDenied(PermissionDeniedResponse permissionDeniedResponse) {
                if (permissionDeniedResponse.isPermanentlyDenied()) {// 永久拒绝
                    //提示用户到设置中开启权限
                    DialogUtils.showPermissionSettingsDialog(activity, "在设置-应用-健康助手-权限中开启定位权限，以正常使用分级诊疗功能");
                }
            }

            //被允许的权限
            @Override
            public void onPermissionGranted(PermissionGrantedResponse response) {
                //允许获取位置权限，跳转
                startActivity(hospitalIntent);
            }

            //在请求权限时，弹出的权限读取对话框的监听器
            @Override
            public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                // The PermissionToken goes to the dialog so that it can continue or cancel the
                // pending permission request from the user's choice.
                DialogUtils.showPermissionRationaleDialog(activity, "请您开启定位的权限，以正常使用分级诊疗功能", token);
            }
        };

        // prefs supplies the "token" header on every request and receives the isLogin flag when
        // the server reports an illegal login.
        prefs= UserInfoPrefs.getInstance();
        //Gson
        gson=new Gson();
    }

    //绑定监听器
    public void bindClickListeners(){
        upTransferOne.setOnClickListener(this);
        upTransferTwo.setOnClickListener(this);
        upTransferThree.setOnClickListener(this);
        downTransferOne.setOnClickListener(this);
        downTransferTwo.setOnClickListener(this);
        downTransferThree.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }

    //更新视图可见性
    private void updateVisibility(){
        if(loadingView !=null){
            // Each panel is VISIBLE only when state equals its own constant and GONE otherwise.
            // For example, state 3 shows just the error panel and hides the loading and content
            // panels.
            loadingView.setVisibility(state==STATE_LOAD_START?View.VISIBLE :View.GONE);
        }
        if(errorView !=null){
            errorView.setVisibility(state==STATE_ERROR?View.VISIBLE :View.GONE);
        }
        if(transferView !=null){
            transferView.setVisibility(state==STATE_SUCCESS?View.VISIBLE :View.GONE);
        }

    }
    //获取网络数据
    private void loadHospitals(){
    String url="https://www.clinic-service.example:8443/platform/doctor/transfer/getTranHospitals.do";
    OkHttpUtils.post(url)
            .headers("token",prefs.getString("token"))
            .execute(new StringCallback() {
        //处理返回的网络数据
        @Override
        public void onResponse(boolean isFromCache, String s, Request request, Response response) {
            try{
                // The body is parsed twice: first here to read "result", then by Gson into the
                // bean. A JSONException shows the error panel.
                JSONObject jsonObject=new JSONObject(s);
                // getString throws JSONException when the "result" key is absent, so such a body
                // goes to the catch block and shows the error panel.
                String result=jsonObject.getString("result");
                if("success".equals(result)){
                    //上下级医院数据
                   UserTransferHospital userTransferHospital=gson.fromJson(s,UserTransferHospital.class);
                    // detailBean holds the two lists. The up list fills the upper slots and the
                    // down list fills the lower slots.
                    UserTransferHospital.DetailBean detailBean = userTransferHospital.getDetail();
                    List<UserTransferHospital.DetailBean.UpHosBean> upHospitals=detailBean.getUpHos();
                    List<UserTransferHospital.DetailBean.DownHosBean> downHospitals=detailBean.getDownHos();
                    showUpHospitals(upHospitals);
                    showDownHospitals(downHospitals);
                    //切换视图
                    state=STATE_SUCCESS;
                    updateVisibility();

                }else{
                    // A failure body without a "detail" key also throws JSONException here and
                    // ends in the catch block.
                    String detail=jsonObject.getString("detail");
                    //返回失败，记录失败状态
                    state=STATE_ERROR;
                    updateVisibility();
                    // On illegalLogin the stored isLogin flag is cleared and LoginActivity is
                    // started on top of this page, which stays in the back stack with its error
                    // panel showing.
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
            }
        }

        @Override
        public void onError(boolean isFromCache, Call call, Response response, Exception e) {
            //错误视图
            state=STATE_ERROR;
            // onError covers network failures. The toast and the error panel appear together, and
            // the retry button posts the request again.
            DoctorDataHelper.showToast(activity,"网络连接错误，请检查您的网络设置");
            updateVisibility();
        }
    });

}

    /**
     * Fills the slots in list order, up to three. Names after the third are ignored, and slots
     * past the list's size keep the text they already had. For example, a size of 2 fills slots
     * one and two and returns before the size ≥ 1 branch. A null list leaves all three slots
     * unchanged. The "" prefix turns each name into a String, so a null name shows as the text
     * null.
     */
    private void showUpHospitals(List<UserTransferHospital.DetailBean.UpHosBean> upList) {
        if (upList!=null){
            int hospitalCount=upList.size();
            if(hospitalCount>=3){
                upTextOne.setText(""+upList.get(0).getName());
                upTextTwo.setText(""+upList.get(1).getName());
                upTextThree.setText(""+upList.get(2).getName());
                return;
            }
            if(hospitalCount>=2){
                upTextOne.setText(""+upList.get(0).getName());
                upTextTwo.setText(""+upList.get(1).getName());
                return;

            }
            if(hospitalCount>=1){
                upTextOne.setText(""+upList.get(0).getName());
                return;

            }
        }
    }

    /**
     * Works the same way as showUpHospitals but writes to the three lower-level slots. For
     * example, a list of four fills all three slots and ignores the fourth entry.
     */
    private void showDownHospitals(List<UserTransferHospital.DetailBean.DownHosBean> downList) {
        if (downList!=null){
            int hospitalCount=downList.size();
            if(hospitalCount>=3){
                downTextOne.setText(""+downList.get(0).getName());
                downTextTwo.setText(""+downList.get(1).getName());
                downTextThree.setText(""+downList.get(2).getName());
                return;
            }
            if(hospitalCount>=2){
                downTextOne.setText(""+downList.get(0).getName());
                downTextTwo.setText(""+downList.get(1).getName());
                return;
            }
            if(hospitalCount>=1){
                downTextOne.setText(""+downList.get(0).getName());
                return;
            }
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.up_transfer_one://上级转诊医院一
                // The upper slots send hospitaltype 2 and the lower slots send 3. hospitalorder is
                // the slot number from 1 to 3, so the search screen receives which of the six
                // slots was tapped.
                hospitalIntent.putExtra("hospitaltype",2);
                hospitalIntent.putExtra("hospitalorder",1);
                //弹窗让用户授予权限
                Dexter.checkPermission(permissionListener, Manifest.permission.ACCESS_FINE_LOCATION);
                break;
            case R.id.up_transfer_two://上级转诊医院二
                hospitalIntent.putExtra("hospitaltype",2);
                hospitalIntent.putExtra("hospitalorder",2);
                //弹窗让用户授予权限
                Dexter.checkPermission(permissionListener, Manifest.permission.ACCESS_FINE_LOCATION);
                break;
            case R.id.up_transfer_three://上级转诊医院三
                hospitalIntent.putExtra("hospitaltype",2);
                hospitalIntent.putExtra("hospitalorder",3);
                //弹窗让用户授予权限
                Dexter.checkPermission(permissionListener, Manifest.permission.ACCESS_FINE_LOCATION);
                break;
            case R.id.down_transfer_one://下级转诊医院一
                hospitalIntent.putExtra("hospitaltype",3);
                hospitalIntent.putExtra("hospitalorder",1);
                //弹窗让用户授予权限
                Dexter.checkPermission(permissionListener, Manifest.permission.ACCESS_FINE_LOCATION);
                break;
            case R.id.down_transfer_two://下级转诊医院二
                hospitalIntent.putExtra("hospitaltype",3);
                hospitalIntent.putExtra("hospitalorder",2);
                //弹窗让用户授予权限
                Dexter.checkPermission(permissionListener, Manifest.permission.ACCESS_FINE_LOCATION);
                break;
            case R.id.down_transfer_three://下级转诊医院三
                hospitalIntent.putExtra("hospitaltype",3);
                hospitalIntent.putExtra("hospitalorder",3);
                //弹窗让用户授予权限
                Dexter.checkPermission(permissionListener, Manifest.permission.ACCESS_FINE_LOCATION);
                break;
            case R.id.finish_back://返回上级页面
                finish();
                break;
            case R.id.btn_reload:
                // loadHospitals does not reset state, so the error panel stays visible until the
                // callback sets a new state.
                loadHospitals();
                break;
        }

    }

    /**
     * The hospital request runs on every resume, including a return from the search screen or the
     * login screen, so the lists are fetched again each time the page comes to the front.
     */
    @Override
    public void onResume() {
        super.onResume();
        //页面统计
        PageStatistics.onPageResume(this);
        //获取网络数据
        loadHospitals();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onPageResume so the statistics agent can record the time the page was in the
        // foreground.
        PageStatistics.onPagePause(this);

    }
}
