/*
 * Shows a doctor's verification state and lets the doctor fill in and submit verification details.
 * Five state layouts are stacked in one FrameLayout, and the integer status picks which one is
 * visible: 1 loading, 2 error, 3 approved, 4 under review, 5 edit form, while 0 hides all of them.
 * Building the edit form starts the first server fetch. Its reply sets status from the check
 * status, caches the details in UserInfoPrefs and fills the form, and onResume refills the form
 * from that cache. Submitting validates on-screen and cached values, then posts a JSON body plus
 * local image files, and on success switches to the under-review layout.
 */
package com.qualezo.treatmentsystem.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;
import com.lzy.okhttputils.request.BaseRequest;
import com.lzy.okhttputils.request.PostRequest;
import com.qualezo.treatmentsystem.R;
import com.qualezo.treatmentsystem.application.MyApplication;
import com.qualezo.treatmentsystem.config.ExtraKeys;
import com.qualezo.treatmentsystem.config.VerifyStatus;
import com.qualezo.treatmentsystem.bean.DoctorInfo;
import com.qualezo.treatmentsystem.bean.UpdateInfo;
import com.qualezo.treatmentsystem.util.AppContextUtils;
import com.qualezo.treatmentsystem.util.DialogUtils;
import com.qualezo.treatmentsystem.util.DoctorDataHelper;
import com.qualezo.treatmentsystem.util.UserInfoPrefs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 医生认证界面
 * */
public class DoctorVerifyActivity extends AppCompatActivity implements View.OnClickListener {

    /** 当前Activity*/
    private DoctorVerifyActivity self = this;
    /** 页面相关视图控件的声明*/
    private LinearLayout licenseLayout,idCardLayout,hospitalLayout,departmentLayout,titleLayout;
    // 页面状态相关的布局
    /** 页面内容父布局*/
    public  FrameLayout contentLayout;
    /**
     * 载入数据过程显示的布局
     */
    public  View loadingView;
    /**
     * 审核中显示的布局
     */
    public  View verifyingView;
    /**
     * 加载数据失败显示的布局
     */
    public  View errorView;
    /**
     * 重新填写证件信息时显示的布局
     */
    public  View editView;
    /**
     * 审核通过显示的布局
     */
    public View successView;
    /** 认证信息显示控件*/
    private TextView idCardTip, licenseTip, realNameText, hospitalText, departmentText, professionText;
    /**
     * 页面状态标志位
     */
    public  int status = 0;
    /**
     * 返回按钮
     * */
    private ImageView backButton;
    /** 知道了按钮*/
    private View knowButton;
    /** 重新加载按钮*/
    private TextView reloadButton;
    /** 提交按钮*/
    private TextView submitText;
    /** 标题*/
    private TextView pageTitle;
    /** Gson解析对象*/
    private Gson gson;
    /**
     * 本地存储
     * */
    private UserInfoPrefs prefs = UserInfoPrefs.getInstance();

    /** 定位权限回调监听*/
    private PermissionListener permissionListener;
    /** 请求加载对话框*/
    private Dialog loadingDialog;
    /** 要上传的审核文件*/
    private ArrayList<File> licenseFiles = new ArrayList<>(),idFiles = new ArrayList<>();

    /** 服务端返回的用户认证详细信息*/
    private UpdateInfo.DetailBean detail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_verify);
        ((MyApplication) getApplication()).addActivity(this);
        // bindViews must run first: building the edit form inside addStateViews sets pageTitle,
        // attaches listeners to backButton and submitText, and starts a fetch whose visibility
        // refresh touches submitText.
        bindViews();
        // 添加各状态布局
        addStateViews();
    }

    /**
     * 绑定页面控件，并设置参数
     */
    public void bindViews() {
        // Only the header views and the content frame are bound here; the form views are bound
        // later when the edit layout is inflated.
        contentLayout = (FrameLayout) findViewById(R.id.framelayout_content);
        pageTitle = (TextView) findViewById(R.id.page_title);
        backButton = (ImageView) findViewById(R.id.finish_back);
        submitText = (TextView) findViewById(R.id.text_submit);
        submitText.setVisibility(View.VISIBLE);
        DoctorDataHelper.setStatusBarColor(self);
    }

    /**
     * 添加多套布局来表现不同的数据加载状态
     */
    public void addStateViews() {
        // Each layout is created only while its field is null, so a second call adds no duplicate
        // views. Creation order matters: createEditView starts the fetch while successView is
        // still null, which is why refreshVisibility checks every field for null.
        if (loadingView == null) {
            loadingView = createLoadingView();
            contentLayout.addView(loadingView);
        }
        if (verifyingView == null) {
            verifyingView = createVerifyingView();
            contentLayout.addView(verifyingView);
        }
        if (errorView == null) {
            errorView = createErrorView();
            contentLayout.addView(errorView);
        }
        if (editView == null) {
            editView = createEditView();
            contentLayout.addView(editView);
        }
        if (successView == null) {
            successView = createSuccessView();
            contentLayout.addView(successView);
        }
        // By now fetchDoctorInfo has already set status to 1, so this shows only the loading
        // layout until the server reply arrives.
        refreshVisibility();
    }

    /**
     * 根据当前状态控制各个布局的可见情况
     */
    private void refreshVisibility() {
        // Each layout is visible for exactly one status value, so any value outside 1 to 5 leaves
        // the frame empty.
        if (loadingView != null) {
            loadingView.setVisibility(status == 1 ? View.VISIBLE : View.GONE);
        }
        if (errorView != null) {
            errorView.setVisibility(status == 2 ? View.VISIBLE : View.GONE);
        }
        if(verifyingView != null){
            verifyingView.setVisibility(status == 4 ? View.VISIBLE : View.GONE);
            // The submit button is hidden only while under review (status 4); outside that state
            // it stays visible, including while loading or on the error layout.
            submitText.setVisibility(status == 4 ? View.GONE : View.VISIBLE);
        }
        if (editView != null) {
            editView.setVisibility(status == 5 ? View.VISIBLE : View.GONE);
        }
        if(successView != null){
            successView.setVisibility(status == 3 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 创建加载中布局
     */
    public View createLoadingView() {
        return AppContextUtils.inflateView(R.layout.layout_loading);
    }

    /**
     * 创建认证中布局
     */
    public View createVerifyingView() {
        // The button in the review layout is routed to onClick, where it closes the activity.
        View verifyingView = AppContextUtils.inflateView(R.layout.layout_verify_ing);
        knowButton = verifyingView.findViewById(R.id.btn_know);
        knowButton.setOnClickListener(this);
        return verifyingView;
    }

    /**
     * 创建错误布局
     */
    public View createErrorView() {
        View errorView = AppContextUtils.inflateView(R.layout.layout_error);
        // The reload button is routed to onClick, where it runs fetchDoctorInfo again.
        reloadButton = (TextView) errorView.findViewById(R.id.btn_reload);
        reloadButton.setOnClickListener(this);
        return errorView;
    }

    /**
     * 创建可编辑布局
     */
    public View createEditView(){
        // Form views are bound before initData starts the fetch, because the reply fills them
        // through showDoctorInfo.
        View views = AppContextUtils.inflateView(R.layout.layout_verify_edit);
        licenseLayout = (LinearLayout) views.findViewById(R.id.doctor_license);
        idCardLayout = (LinearLayout) views.findViewById(R.id.doctor_idcard);
        hospitalLayout = (LinearLayout) views.findViewById(R.id.doctor_hospital);
        departmentLayout = (LinearLayout) views.findViewById(R.id.doctor_department);
        titleLayout = (LinearLayout) views.findViewById(R.id.doctor_title);
        idCardTip = (TextView) views.findViewById(R.id.idcard_tip);
        licenseTip = (TextView) views.findViewById(R.id.license_tip);
        realNameText = (TextView) views.findViewById(R.id.real_name_text);
        hospitalText = (TextView) views.findViewById(R.id.text_hospital);
        departmentText = (TextView) views.findViewById(R.id.text_department);
        professionText = (TextView) views.findViewById(R.id.text_title);
        initData();
        bindClickListeners();
        return views;
    }
    /**
     * 创建验证成功视图
     * */
    private View createSuccessView(){
        // This layout has no buttons of its own; leaving the approved state goes through the
        // relabelled submit button in onClick.
        return AppContextUtils.inflateView(R.layout.layout_verify_success);
    }
    /**
     * 从服务端获取认证详细信息
     */
    private void fetchDoctorInfo() {
        // Status 1 is set before the request so the loading layout covers the wait; the request
        // carries the cached login token as a header.
        status = 1;
        refreshVisibility();
        PostRequest request = OkHttpUtils.post("https://www.medical.example:8443/api/doctor/findDoctor.do");
        request.headers("token", prefs.getString("token"));
        request.execute(new StringCallback() {
            @Override
            public void onResponse(boolean isFromCache, String s, Request request, Response response) {
                try {

                    // The result field is read first; only a success reply is parsed a second time
                    // with Gson into UpdateInfo.
                    JSONObject jsonObject = new JSONObject(s);
                    if ("success".equals(jsonObject.getString("result"))) {
                        UpdateInfo bean = gson.fromJson(s, UpdateInfo.class);
                        String checkStatus = bean.getDetail().getCheckStatus();
                        // The field must be set before saveDetailToPrefs and showDoctorInfo,
                        // because both read detail rather than the local bean.
                        detail = bean.getDetail();
                        saveDetailToPrefs(checkStatus);
                        // A check status matching none of the four constants leaves status at 1,
                        // so the loading layout stays shown while the form is still filled below.
                        if(VerifyStatus.checking.equals(checkStatus)){
                            status = 4;
                            submitText.setVisibility(View.GONE);
                            refreshVisibility();
                        }else if(VerifyStatus.rejected.equals(checkStatus)){
                            DoctorDataHelper.showToast(self,"审核未通过，请重新提交");
                            status = 5;
                            refreshVisibility();
                            // The label matters for onClick: after a rejection the button submits,
                            // while an approved page shows a relabelled button whose first tap
                            // only reopens the form.
                            submitText.setText("提交");
                        }else if(VerifyStatus.approved.equals(checkStatus)){
                            status = 3;
                            submitText.setText("重新认证");
                            refreshVisibility();
                        }else if(VerifyStatus.unverified.equals(checkStatus)){
                            status = 5;
                            refreshVisibility();
                        }
                        // Runs for every success reply whatever the check status, so the hidden
                        // edit form is already filled if the user switches to it later.
                        showDoctorInfo();
                    } else {
                        // This local string shadows the detail field, which keeps the last
                        // successful reply.
                        String detail = jsonObject.getString("detail");
                        // Every failure result shows the error view.
                        status =2;
                        refreshVisibility();
                        // An expired login clears the cached login flag and opens the login screen
                        // without finishing this activity. Any detail value other than the two
                        // handled here shows the error layout with no toast.
                        if ("illegalLogin".equals(detail)) {
                            DoctorDataHelper.showToast(self, "账号过期，请重新登录");
                            prefs.putBoolean("isLogin",false);
                            startActivity(new Intent(self, LoginActivity.class));
                        } else if ("unknownError".equals(detail)) {
                            DoctorDataHelper.showToast(self, "服务器开小差去了，马上回来！");
                        }
                    }
                } catch (JSONException e) {
                    // A body that is not JSON, or lacks the result or detail key, ends here and
                    // shows the error layout without a toast.
                    e.printStackTrace();
                    status = 2;
                    refreshVisibility();
                }
            }

            @Override
            public void onError(boolean isFromCache, Call call, Response response, Exception e) {
                // On a network failure the reload button on the error layout is the way to retry.
                status = 2;
                refreshVisibility();
                DoctorDataHelper.showToast(self,"网络连接错误，请检查您的网络设置");
            }
        });
    }
    /**
     * 恢复缓存的信息
     * */
    private void restoreCachedInfo(){
        // Each value is applied only when non-empty, so a missing key never blanks a field.
        // Because this runs from onResume, values stored under these keys while another screen was
        // on top appear when this one returns. The hospital comes only from the workhospital key,
        // which saveDetailToPrefs never writes.
        String realName = prefs.getString(ExtraKeys.realnameKey);
        if(!TextUtils.isEmpty(realName)){
            realNameText.setText(realName);
        }
        String profession = prefs.getString(ExtraKeys.titleKey);
        if(!TextUtils.isEmpty(profession)){
            professionText.setText(profession);
        }
        String department = prefs.getString(ExtraKeys.departmentKey);
        if(!TextUtils.isEmpty(department)){
            departmentText.setText(department);
        }
        String idNumber = prefs.getString("idcardnum");
        if(!TextUtils.isEmpty(idNumber)){
            idCardTip.setText(idNumber);
        }
        String hospital = prefs.getString("workhospital");
        if(!TextUtils.isEmpty(hospital)){
            hospitalText.setText(hospital);
        }
        String licenseone = prefs.getString("licenseone");
        String licensetwo = prefs.getString("licensetwo");
        // The tip changes only when both license paths are cached; with one path it keeps its
        // layout text.
        if(!TextUtils.isEmpty(licenseone) && !TextUtils.isEmpty(licensetwo)){
            licenseTip.setText("已上传");
        }
    }
    /**
     * 显示认证详细信息
     * */
    private void showDoctorInfo(){
        // Same non-empty rule as restoreCachedInfo, but it is fed by the server reply and
        // overwrites whatever was restored from the cache.
        String realname = detail.getRealname();
        if(!TextUtils.isEmpty(realname)){
            realNameText.setText(realname);
        }
        String idNumber = detail.getIdNumber();
        if(!TextUtils.isEmpty(idNumber)){
            idCardTip.setText(idNumber);
        }
        String hospital = detail.getHospital();
        if(!TextUtils.isEmpty(hospital)){
            hospitalText.setText(hospital);
        }
        String department = detail.getDepartment();
        if(!TextUtils.isEmpty(department)){
            departmentText.setText(department);
        }
        String profession = detail.getProfession();
        if(!TextUtils.isEmpty(profession)){
            professionText.setText(profession);
        }
        // The tip needs exactly two entries: a null list, or one with 1 or 3 paths, leaves it
        // unchanged.
        List<String> licenseFiles = detail.getLicenseFiles();
        if(licenseFiles != null && licenseFiles.size() == 2){
            licenseTip.setText("已上传");
        }

    }
    /**
     * 保存认证详情到本地存储
     * */
    private void saveDetailToPrefs(String checkStatus){
        // The check status is stored as received, while the text fields are stored only when
        // non-empty, so earlier cached values survive blank replies.
        prefs.putString(ExtraKeys.checkStatusKey,checkStatus);
        String idNumber = detail.getIdNumber();
        if(!TextUtils.isEmpty(idNumber)){
            prefs.putString("idcardnum",idNumber);
        }
        String realname = detail.getRealname();
        if(!TextUtils.isEmpty(realname)){
            prefs.putString(ExtraKeys.realnameKey,realname);
        }
        String department = detail.getDepartment();
        if(!TextUtils.isEmpty(department)){
            prefs.putString(ExtraKeys.departmentKey,department);
        }
        String profession = detail.getProfession();
        if(!TextUtils.isEmpty(profession)){
            prefs.putString(ExtraKeys.titleKey,profession);
        }
        // Two or more paths store the first two; one path stores only idcardone and leaves any
        // older idcardtwo in place; an empty list writes nothing. For example, ["a","b","c"]
        // stores a and b.
        List<String> idFiles = detail.getIdFiles();
        if(idFiles.size() > 1){
            prefs.putString("idcardone",idFiles.get(0));
            prefs.putString("idcardtwo",idFiles.get(1));
        }else if(idFiles.size() > 0){
            prefs.putString("idcardone",idFiles.get(0));
        }
        // License paths follow the same rule as the id paths; submit later treats cached paths
        // that start with http as already uploaded.
        List<String> licenseFiles = detail.getLicenseFiles();
        if(licenseFiles.size() > 1){
            prefs.putString("licenseone",licenseFiles.get(0));
            prefs.putString("licensetwo",licenseFiles.get(1));
        }else if(licenseFiles.size() > 0){
            prefs.putString("licenseone",licenseFiles.get(0));
        }
    }
    /**
     * 绑定数据
     */
    public void initData() {
        // gson is created here because the fetch started at the end of this method parses its
        // reply with it.
        pageTitle.setText("医生认证");
        gson = new Gson();
        permissionListener = new PermissionListener() {
            @Override
            public void onPermissionDenied(PermissionDeniedResponse permissionDeniedResponse) {
                //判断是否被永久拒绝，不在询问
                if (permissionDeniedResponse.isPermanentlyDenied()) {
                    // Only a permanent denial gets the settings dialog; a plain denial does
                    // nothing here.
                    DialogUtils.showPermissionSettingsDialog(self, "在设置-应用-医疗助手-权限中开启定位权限，以正常使用分级诊疗功能");
                }
            }

            @Override
            public void onPermissionGranted(PermissionGrantedResponse permissionGrantedResponse) {
                // Once location is granted, the hospital picker opens with hospitaltype 1.
                Intent intent = new Intent(self, PoiKeywordSearchActivity.class);
                intent.putExtra("hospitaltype", 1);
                startActivity(intent);
            }

            @Override
            public void onPermissionRationaleShouldBeShown(PermissionRequest permissionRequest, PermissionToken permissionToken) {
                // The dialog receives the token needed to continue or cancel the pending
                // permission request.
                DialogUtils.showPermissionRationaleDialog(self, "请您开启定位的权限，以正常使用分级诊疗功能", permissionToken);
            }
        };
        fetchDoctorInfo();
    }

    /**
     * 绑定点击监听事件
     */
    public void bindClickListeners() {
        // Called from createEditView after its views are bound; the review and error buttons get
        // their listeners when their own layouts are created.
        backButton.setOnClickListener(this);
        licenseLayout.setOnClickListener(this);
        idCardLayout.setOnClickListener(this);
        departmentLayout.setOnClickListener(this);
        titleLayout.setOnClickListener(this);
        hospitalLayout.setOnClickListener(this);
        submitText.setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
        // One handler for every clickable view, dispatched by view id; the back button and the
        // review layout's button both just finish the activity.
        switch (v.getId()) {
            case R.id.finish_back:
                finish();
                break;
            case R.id.doctor_license:
                Intent intent = new Intent(self, DoctorLicenseActivity.class);
                startActivity(intent);
                break;
            case R.id.doctor_idcard:
                Intent intent1 = new Intent(self, IdCardActivity.class);
                startActivity(intent1);
                break;
            case R.id.doctor_department:
                // The department and title pickers are handed the text views that submit later
                // reads their values from.
                DoctorDataHelper.loadDepartments(self,departmentText);
                break;
            case R.id.doctor_title:
                DoctorDataHelper.loadProfessions(self,professionText);
                break;
            case R.id.doctor_hospital:
                // Tapping the hospital row first asks for fine location; permissionListener
                // decides what follows.
                Dexter.checkPermission(permissionListener, Manifest.permission.ACCESS_FINE_LOCATION);
                break;
            case R.id.btn_know:
                finish();
                break;
            case R.id.btn_reload:
                fetchDoctorInfo();
                break;
            case R.id.text_submit:
                // On the approved page the first tap sends nothing: status goes from 3 to 5 and
                // the label becomes submit, so a second tap runs submit.
                if(status == 3){
                    status = 5;
                    refreshVisibility();
                    submitText.setText("提交");
                }else{
                    submit();
                }
                break;
        }
    }
    /**
     * 提交认证申请
     * */
    private void submit(){
        // Name, department and title are read from the screen; the id data, image paths, hospital
        // and coordinates come only from the cache. Checks run in a fixed order and only the first
        // failure is shown, so a form missing both department and license gets just the department
        // prompt.
        String realName = realNameText.getText().toString().trim();
        String idcardnum = prefs.getString("idcardnum");
        String idcardone = prefs.getString("idcardone");
        String idcardtwo = prefs.getString("idcardtwo");
        String licenseone = prefs.getString("licenseone");
        String licensetwo = prefs.getString("licensetwo");
        String hospital = prefs.getString("workhospital");
        String longitude = prefs.getString(ExtraKeys.longitudeKey);
        String latitude = prefs.getString(ExtraKeys.latitudeKey);
        String department = departmentText.getText().toString().trim();
        String profession = professionText.getText().toString().trim();
        if(TextUtils.isEmpty(realName)){
            DoctorDataHelper.showToast(self,"请补充真实姓名");
        }else if(TextUtils.isEmpty(idcardnum) || TextUtils.isEmpty(idcardone) || TextUtils.isEmpty(idcardtwo)){
            DoctorDataHelper.showToast(self,"请先补充身份证信息");
        }else if(TextUtils.isEmpty(hospital)){
            DoctorDataHelper.showToast(self,"请填写就职医院");
        }else if(TextUtils.isEmpty(latitude) || TextUtils.isEmpty(longitude)){
            DoctorDataHelper.showToast(self,"请补充就职医院的经纬度");
        }else if(TextUtils.isEmpty(department)){
            DoctorDataHelper.showToast(self,"请选择科室");
        }else if(TextUtils.isEmpty(profession)){
            DoctorDataHelper.showToast(self,"请选择职称");
        }else if(TextUtils.isEmpty(licenseone) || TextUtils.isEmpty(licensetwo)){
            DoctorDataHelper.showToast(self,"请补充执业证信息");
        }else{
            // 提交认证信息
            submitAuth(realName,idcardnum,idcardone,idcardtwo,licenseone,licensetwo,hospital,longitude,latitude,department,profession);
        }
    }
    /**
     * 提交身份认证信息
     *
     * */
    private void submitAuth(String realName,String idcardnum,String idcardone,String idcardtwo,String licenseone,
                            String licensetwo,String hospital,String longitude,String latitude,String department,String profession){

        // Paths starting with "http" are already on the server and are not uploaded again. Only
        // local paths are wrapped as files, and those of an earlier failed submit are dropped.
        idFiles.clear();
        licenseFiles.clear();
        if (!idcardone.startsWith("http")) {
            idFiles.add(0, new File(idcardone));
        }
        if (!idcardtwo.startsWith("http")) {
            idFiles.add(new File(idcardtwo));
        }
        if (!licenseone.startsWith("http")) {
            licenseFiles.add(0, new File(licenseone));
        }
        if (!licensetwo.startsWith("http")) {
            licenseFiles.add(new File(licensetwo));
        }
        // The images are not part of this JSON; they travel as separate multipart file parts, and
        // a list can be empty when its paths are already URLs.
        DoctorInfo info = new DoctorInfo(realName,profession,department,idcardnum,hospital,longitude,latitude,"");
        String json = gson.toJson(info);
        PostRequest request = OkHttpUtils.post("https://www.medical.example:8443/api/doctor/authenDoctor.do");
        request.headers("token",prefs.getString("token"))
                .params("json",json)
                .addFileParams("idFiles",idFiles)
                .addFileParams("licenseFiles",licenseFiles).execute(new StringCallback() {
            @Override
            public void onResponse(boolean isFromCache, String s, Request request, Response response) {
                try {
                    // loadingDialog is created in onBefore, which runs before any reply, and every
                    // branch below dismisses it.
                    JSONObject object = new JSONObject(s);
                    if ("success".equals(object.getString("result"))) {
                        loadingDialog.dismiss();
                        // The cached check status is set to checking here, so it matches the
                        // review layout now on screen without another fetch.
                        status = 4;
                        refreshVisibility();
                        prefs.putString(ExtraKeys.checkStatusKey,VerifyStatus.checking);
                    }else{
                        String detail = object.getString("detail");
                        // An expired login is handled as in fetchDoctorInfo; any other failure
                        // gets a generic server toast, and the form stays open for another try.
                        if ("illegalLogin".equals(detail)) {
                            loadingDialog.dismiss();
                            DoctorDataHelper.showToast(self, "账号过期，请重新登录");
                            prefs.putBoolean("isLogin",false);
                            startActivity(new Intent(self, LoginActivity.class));
                        } else {
                            loadingDialog.dismiss();
                            DoctorDataHelper.showToast(self, "服务器开小差去了，马上回来！");
                        }
                    }
                } catch (JSONException e) {
                    // An unreadable reply dismisses the dialog and shows the same generic toast as
                    // a server failure.
                    e.printStackTrace();
                    loadingDialog.dismiss();
                    DoctorDataHelper.showToast(self, "服务器开小差去了，马上回来！");
                }
            }

            @Override
            public void onBefore(BaseRequest request) {
                loadingDialog = DialogUtils.showLoadingDialogWithMessage(self,"正在提交");
            }

            @Override
            public void onError(boolean isFromCache, Call call, Response response, Exception e) {
                // onError guards with isShowing before dismissing, unlike the response branches.
                if(loadingDialog.isShowing()){
                    loadingDialog.dismiss();
                }
                DoctorDataHelper.showToast(self,"网络连接错误，请检查您的网络设置");
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // The PageStatistics calls are made in pairs, pause here and resume in onResume.
        com.analytics.agent.PageStatistics.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The form is refilled from the cache on every resume, including the first one right after
        // onCreate.
        restoreCachedInfo();
        com.analytics.agent.PageStatistics.onResume(this);
    }
}
