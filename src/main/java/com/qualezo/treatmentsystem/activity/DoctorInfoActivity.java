/*
 * Lets a doctor view and edit their profile: the avatar, real name, skill and description are read
 * from UserInfoPrefs on every resume, and the submit button posts the edited skill and
 * introduction to the server. Tapping the avatar area asks Dexter for storage read permission,
 * opens a one-photo picker when granted, and onActivityResult uploads the chosen file as the new
 * head image. Both uploads share the loadingDialog field and the same reply handling: success
 * writes the server's values back into the preferences, an "illegalLogin" detail marks the user
 * logged out and opens LoginActivity, and any other reply or unparsable body shows an error toast.
 * onCreate must run initViews before initData and setListeners, and initData sets userPrefs before
 * onResume reads it.
 */
package com.qualezo.treatmentsystem.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.PermissionToken;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;
import com.lzy.okhttputils.request.BaseRequest;
import com.qualezo.treatmentsystem.R;
import com.qualezo.treatmentsystem.application.MyApplication;
import com.qualezo.treatmentsystem.config.ExtraKeys;
import com.qualezo.treatmentsystem.bean.UserInfoAPP;
import com.qualezo.treatmentsystem.util.DensityUtil;
import com.qualezo.treatmentsystem.util.DialogUtils;
import com.qualezo.treatmentsystem.util.DoctorDataHelper;
import com.qualezo.treatmentsystem.util.UserInfoPrefs;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人详情页面
 */

public class DoctorInfoActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Kept as a field so the anonymous callbacks below can reach the activity as a Context without
     * writing DoctorInfoActivity.this each time.
     */
    private DoctorInfoActivity activity = this;
    private TextView titleView;
    private ImageView backButton;

    private TextView submitView;

    /**
     * Tapping this view starts the permission check that leads to the photo picker; it is a plain
     * View, so any layout element with this id works.
     */
    private View userImageView;

    private EditText goodEdit;
    private EditText descEdit;
    /**
     * Pixel size of the freshly uploaded avatar, derived from 28dp in initData; on a density of
     * 3.0 this gives 84px.
     */
    private int avatarSize;

    private CircleImageView avatarView;

    private TextView nameView;

    /**
     * Single shared preference store; it supplies the request token and holds the profile values
     * that loadUserInfo displays.
     */
    private UserInfoPrefs userPrefs;

    private Gson gson;

    /**
     * Shared by both requests: each onBefore replaces it with a new dialog, and the matching
     * callback dismisses it.
     */
    private Dialog loadingDialog;

    /**
     * Built in initData and passed to Dexter on each avatar tap; only a grant leads to the photo
     * picker.
     */
    private PermissionListener permissionListener;

    /**
     * Kept in a field because the upload's success callback reads the first path again to show the
     * local image.
     */
    private List<String> selectedPhotos;

    private LinearLayout hospitalLayout;

    /**
     * 加载用户信息
     */
    private void loadUserInfo() {

        // Runs on every resume, so the avatar and name always reflect what is currently stored in
        // the preferences. Skill and description fill only empty fields, so unsaved text stays.
        Glide.with(activity.getApplicationContext()).load(userPrefs.getString("image"))
                .error(R.drawable.icon_doctor_avatar_default)
                .placeholder(R.drawable.icon_doctor_avatar_default)
                .centerCrop().into(avatarView);

        // An empty or missing name shows the "not verified" text in place of a name.
        String realname = userPrefs.getString(ExtraKeys.realnameKey);
        if (!TextUtils.isEmpty(realname)) {
            nameView.setText(realname);
        } else {
            nameView.setText("个人信息未认证");
        }

        String skill = userPrefs.getString(ExtraKeys.skillKey);
        // Only an empty field is filled, so text the user has typed survives a trip to another
        // page and back.
        if (goodEdit.length() == 0) {
            goodEdit.setText(skill + "");
        }

        String description = userPrefs.getString(ExtraKeys.descKey);
        if (descEdit.length() == 0) {
            descEdit.setText(description + "");
        }

    }

    /**
     * 打开图片选择器
     */
    private void openPhotoPicker() {
        // At most one photo in a 4-column grid; the result comes back to onActivityResult under
        // PhotoPicker.REQUEST_CODE.
        me.iwf.photopicker.PhotoPicker.builder().setPhotoCount(1).setGridColumnCount(4).start(activity);
    }

    /**
     * 提交个人详情
     */
    private void submitInfo() {
        // Only skill and introduction are set; with a default Gson, fields left null are omitted
        // from the JSON sent.
        UserInfoAPP.DetailBean.DoctorBean doctorBean = new UserInfoAPP.DetailBean.DoctorBean();
        doctorBean.setSkill(goodEdit.getText().toString());
        doctorBean.setIntroduction(descEdit.getText().toString());

        String jsonDetail = gson.toJson(doctorBean);
        // The token from the preferences authenticates the call, and the bean travels as a single
        // form field named "json".
        OkHttpUtils.post("https://api.hospital.example:8443/app/doctor/updateDoctorInfo.do")
                .headers("token", userPrefs.getString("token"))
                .params("json", jsonDetail)
                .execute(new StringCallback() {
                    @Override
                    public void onBefore(BaseRequest request) {
                        // The dialog is created here and closed in onError or in handleResponse.
                        loadingDialog = DialogUtils.showLoadingDialogWithMessage(DoctorInfoActivity.this.activity, "正在提交");
                    }

                    @Override
                    public void onError(boolean isFromCache, Call call, Response response, Exception e) {
                        // onBefore has already shown the dialog, so it is normally still showing
                        // here and the check only avoids dismissing it twice.
                        if (loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                        DoctorDataHelper.showToast(activity, "网络连接错误，请检查您的网络设置");
                    }

                    @Override
                    public void onResponse(boolean isFromCache, String s, Request request, Response response) {
                        handleResponse(isFromCache, s, request, response);
                    }

                    // Expects a body with "result" and "detail"; on success, detail is parsed
                    // again as an object holding the saved skill and introduction. Any missing key
                    // or malformed body throws JSONException and ends in the catch below.
                    public void handleResponse(boolean isFromCache, String s, Request request, Response response) {
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            String result = jsonObject.getString("result");
                            if ("success".equals(result)) {
                                loadingDialog.dismiss();
                                DoctorDataHelper.showToast(activity, "提交成功");
                                String detail = jsonObject.getString("detail");
                                JSONObject detailObject = new JSONObject(detail);
                                String skill = detailObject.getString("skill");
                                String introduction = detailObject.getString("introduction");
                                // The values the server returns are stored, not the raw edit text,
                                // so the preferences match what the server saved.
                                userPrefs.putString(ExtraKeys.skillKey, skill);
                                userPrefs.putString(ExtraKeys.descKey, introduction);
                                // The page closes only on success; on any failure the user's text
                                // stays in place so it can be submitted again.
                                finish();
                            } else {
                                String detail = jsonObject.getString("detail");
                                // An expired session clears the login flag and opens the login
                                // page; this page is not finished, so it stays on the back stack.
                                if ("illegalLogin".equals(detail)) {
                                    loadingDialog.dismiss();
                                    DoctorDataHelper.showToast(activity, "账号过期，请重新登录");
                                    userPrefs.putBoolean("isLogin", false);
                                    startActivity(new Intent(activity, LoginActivity.class));
                                } else {
                                    loadingDialog.dismiss();
                                    DoctorDataHelper.showToast(activity, "服务器开小差去了，马上回来！");
                                }
                            }
                        } catch (JSONException e) {
                            // Reached when the body is not JSON or lacks "result", "detail",
                            // "skill" or "introduction"; the user sees the generic server error.
                            e.printStackTrace();
                            loadingDialog.dismiss();
                            DoctorDataHelper.showToast(activity, "服务器开小差去了，马上回来！");
                        }
                    }
                });
    }

    /**
     * Must run after setContentView, since every lookup here searches the inflated
     * activity_doctor_info layout.
     */
    public void initViews() {

        titleView = (TextView) findViewById(R.id.page_title);

        backButton = (ImageView) findViewById(R.id.finish_back);

        submitView = (TextView) findViewById(R.id.text_submit);
        // The submit text is shown explicitly on this page so it can trigger submitInfo.
        submitView.setVisibility(View.VISIBLE);

        userImageView = findViewById(R.id.user_image);

        goodEdit = (EditText) findViewById(R.id.user_good);

        descEdit = (EditText) findViewById(R.id.user_desc);

        avatarView = (CircleImageView) findViewById(R.id.user_avator);

        nameView = (TextView) findViewById(R.id.real_name);

        hospitalLayout = (LinearLayout) findViewById(R.id.transfer_hospital);

        DoctorDataHelper.setStatusBarColor(activity);
    }

    /**
     * Must run after initViews because it writes to titleView; it also creates the Gson and the
     * preference handle that later calls rely on.
     */
    public void initData() {

        gson = new Gson();

        titleView.setText("个人信息");

        avatarSize = DensityUtil.dpToPx(activity, 28F);

        userPrefs = UserInfoPrefs.getInstance();

        permissionListener = new PermissionListener() {
            @Override
            public void onPermissionGranted(PermissionGrantedResponse response) {
                openPhotoPicker();
            }

            @Override
            public void onPermissionDenied(PermissionDeniedResponse response) {
                // An ordinary denial does nothing; only a permanent denial sends the user toward
                // the system settings dialog.
                if (response.isPermanentlyDenied()) {
                    DialogUtils.showPermissionSettingsDialog
                            (DoctorInfoActivity.this.activity, "在设置-应用-分级诊疗系统-权限中开启存储空间权限，以正常使用康途功能");
                }
            }

            @Override
            public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                // The token is handed to the dialog so it can continue or cancel the pending
                // permission request.
                DialogUtils.showPermissionRationaleDialog
                        (DoctorInfoActivity.this.activity, "请您开启存储空间的权限，以正常使用分级诊疗系统功能", token);
            }
        };
    }

    public void setListeners() {

        backButton.setOnClickListener(this);
        userImageView.setOnClickListener(this);
        submitView.setOnClickListener(this);
        hospitalLayout.setOnClickListener(this);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results from the photo picker, and results under request code 666, are handled the same
        // way; a cancelled pick or any other code does nothing.
        if (resultCode == RESULT_OK && (requestCode == me.iwf.photopicker.PhotoPicker.REQUEST_CODE || requestCode == 666)) {
            if (data != null) {
                selectedPhotos = data.getStringArrayListExtra("SELECTED_PHOTOS");
                if (selectedPhotos != null) {
                    // Same endpoint as the text submit, but this time the first selected file is
                    // sent as the multipart field "headimage".
                    OkHttpUtils.post("https://api.hospital.example:8443/app/doctor/updateDoctorInfo.do")
                            .headers("token", userPrefs.getString("token"))
                            .params("headimage", new File(selectedPhotos.get(0)))
                            .execute(new StringCallback() {
                                @Override
                                public void onBefore(BaseRequest request) {
                                    loadingDialog = DialogUtils.showLoadingDialogWithMessage(DoctorInfoActivity.this.activity, "正在提交");
                                }

                                @Override
                                public void onError(boolean isFromCache, Call call, Response response, Exception e) {
                                    if (loadingDialog.isShowing()) {
                                        loadingDialog.dismiss();
                                    }
                                    DoctorDataHelper.showToast(activity, "网络连接错误，请检查您的网络设置");
                                }

                                @Override
                                public void onResponse(boolean isFromCache, String s, Request request, Response response) {
                                    handleResponse(isFromCache, s, request, response);
                                }

                                public void handleResponse(boolean isFromCache, String s, Request request, Response response) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(s);
                                        String result = jsonObject.getString("result");
                                        if ("success".equals(result)) {
                                            loadingDialog.dismiss();
                                            DoctorDataHelper.showToast(activity, "提交成功");
                                            String detail = jsonObject.getString("detail");
                                            JSONObject detailObject = new JSONObject(detail);
                                            // The server's image reference is stored under
                                            // "image", which loadUserInfo loads on the next
                                            // resume; until then the local file is drawn directly
                                            // at avatarSize.
                                            String headImage = detailObject.getString("headImage");
                                            userPrefs.putString("image", headImage);
                                            // onActivityResult runs before onResume, so
                                            // loadUserInfo has already drawn the old stored
                                            // avatar; this draw replaces it once the upload
                                            // succeeds.
                                            Glide.with(activity)
                                                    .load(selectedPhotos.get(0))
                                                    .override(avatarSize, avatarSize)
                                                    .dontAnimate()
                                                    .into(avatarView);
                                        } else {
                                            String detail = jsonObject.getString("detail");
                                            if ("illegalLogin".equals(detail)) {
                                                loadingDialog.dismiss();
                                                DoctorDataHelper.showToast(activity, "账号过期，请重新登录");
                                                userPrefs.putBoolean("isLogin", false);
                                                startActivity(new Intent(activity, LoginActivity.class));
                                            } else {
                                                loadingDialog.dismiss();
                                                DoctorDataHelper.showToast(activity, "服务器开小差去了，马上回来！");
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        loadingDialog.dismiss();
                                        DoctorDataHelper.showToast(activity, "服务器开小差去了，马上回来！");
                                    }
                                }
                            });
                }
            }
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.finish_back:
                finish();
                break;

            case R.id.text_submit:
                submitInfo();
                break;

            case R.id.user_image:
                // Dexter calls permissionListener with the outcome, so opening the picker happens
                // asynchronously in onPermissionGranted.
                Dexter.checkPermission(permissionListener,
                        android.Manifest.permission.READ_EXTERNAL_STORAGE);
                break;

            case R.id.transfer_hospital:
                // Opens the transfer hospital page; no result is expected back from it.
                Intent transferIntent = new Intent(activity, TransferHospitalActivity.class);
                startActivity(transferIntent);
                break;

            default:
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_doctor_info);

        ((MyApplication) getApplication()).addActivity(this);

        // Views first, then data that uses them, then listeners that need both, so clicks cannot
        // reach uninitialised fields.
        initViews();

        initData();

        setListeners();

    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the onResume call so the statistics agent can measure time spent on this
        // page.
        com.analytics.agent.PageStatistics.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on every resume, so an avatar or name stored while the user was on another page
        // shows up here.
        loadUserInfo();
        com.analytics.agent.PageStatistics.onResume(this);
    }
}
