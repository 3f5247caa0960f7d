/*
 * Shows the profile of another chat account, looked up by its chat id, as either a doctor card or
 * a patient card inside one frame, and offers chat, friend, remark and referral actions. onCreate
 * runs initData, which reads the intent extras and starts the profile request, and then initViews,
 * which inflates the five state views into the frame. Those views read the extras, so the order
 * matters. The single integer viewState chooses which view is visible, and each outcome of the
 * request sets it and then calls updateViewState. Chat-server calls run on ChatManager's executor
 * and return to the UI thread through runOnUiThread before they touch views or dialogs.
 */
package com.qualezo.treatmentsystem.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.analytics.agent.PageStatistics;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMGroupManager;
import com.hyphenate.exceptions.HyphenateException;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;
import com.qualezo.treatmentsystem.R;
import com.qualezo.treatmentsystem.application.MyApplication;
import com.qualezo.treatmentsystem.config.ExtraKeys;
import com.qualezo.treatmentsystem.chat.ChatManager;
import com.qualezo.treatmentsystem.data.model.InviteMessage;
import com.qualezo.treatmentsystem.util.AppContextUtils;
import com.qualezo.treatmentsystem.util.DensityUtil;
import com.qualezo.treatmentsystem.util.DialogUtils;
import com.qualezo.treatmentsystem.util.DoctorDataHelper;
import com.qualezo.treatmentsystem.util.UserInfoPrefs;

import de.hdodenhof.circleimageview.CircleImageView;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 资料界面，根据服务器返回的类型显示医生或患者的资料
 */
public class DoctorProfileActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView backButton;
    private CircleImageView doctorImage;
    private TextView doctorName;
    private TextView doctorDepartment;
    private TextView doctorType;
    private TextView doctorHospital;
    private TextView doctorDescription;
    private Button addFriendButton;
    /**
     * Doctor card, created once in initViews. It is visible only while viewState is 4.
     */
    public View doctorSuccessView;
    private TextView doctorRemarkText;

    /**
     * Patient card, created once in initViews. It is visible only while viewState is 5.
     */
    public View patientSuccessView;
    private CircleImageView patientImage;
    private TextView patientName;
    private TextView patientGender;
    private TextView patientAge;
    private View transferRecordView;
    private View patientCasefileView;
    private View addMarkView;
    private TextView remarkText;
    private TextView signDetailText;

    /**
     * Pixel size used for both avatars. initData sets it from 64 dp, and Glide crops each image to
     * this square.
     */
    private int avatarSize;

    private View doctorAddMarkView;

    public FrameLayout contentFrame;
    private String userHxAccount;
    /**
     * Click type from the intent. It is compared with "chat", "invite" and "transfer"; any other
     * value, including null, takes the default branches in updateButtonText and handleAddFriend.
     */
    private String fromType;
    private TextView reloadButton;

    /**
     * Remarks kept so that RemarkActivity opens prefilled. onActivityResult replaces them after a
     * successful edit.
     */
    private String doctorRemark;
    private String patientRemark;

    /**
     * Read from the intent with a default of false. It decides between opening a chat and the
     * invite or verify flows.
     */
    private boolean isFriend;
    private Dialog loadingDialog;
    private DoctorProfileActivity activity = this;
    private UserInfoPrefs preferences = UserInfoPrefs.getInstance();

    public View loadingView;
    public View emptyRecordView;
    public View errorView;
    /**
     * Starts at 0, so initData shows the loading state and sends the request only when the
     * activity is first set up. The reload button sets it back to 0.
     */
    public int viewState = 0;

    //显示医生资料界面
    private void showDoctorInfo(String headImageUrl, String docname, String department, String remark,
                                 String type, String hosname, String introduction) {
        //加载图片
        Glide.with(activity)
                .load(headImageUrl)
                .centerCrop()
                .dontAnimate()
                .override(avatarSize, avatarSize)
                .error(R.drawable.ease_default_avatar)
                .into(doctorImage);
        //给控件设置文字
        doctorName.setText(docname);
        viewState = 4;
        updateViewState();
        // Concatenating with an empty string turns each value into text before it is set.
        doctorDepartment.setText(department+"");
        doctorType.setText(type+"");
        doctorHospital.setText(hosname+"");
        doctorDescription.setText(introduction+"");
        // An empty remark leaves the layout's own text in place. The text comes from the
        // doctorRemark field that loadProfile fills.
        if (!TextUtils.isEmpty(doctorRemark)) {
            doctorRemarkText.setText(doctorRemark);
        }

        viewState = 4;
        updateViewState();
    }

    //显示患者资料
    private void showPatientInfo(String headImageUrl, String realname, String nickname, String remark,
                                 boolean signState, int remainderDays, int age, String sex) {

        Glide.with(activity)
                .load(headImageUrl)
                .centerCrop()
                .dontAnimate()
                .override(avatarSize, avatarSize)
                .error(R.drawable.ease_default_avatar)
                .into(patientImage);
        // The real name is preferred, and the nickname is used when the real name is null or
        // empty.
        if (!TextUtils.isEmpty(realname)) {
            patientName.setText(realname);
        } else {
            patientName.setText(nickname);
        }
        if (!TextUtils.isEmpty(remark)) {
            remarkText.setText(remark);
        }
        // The contract line appears only for a signed patient. For example, remainderDays 30 puts
        // 30 into the day count.
        if (signState) {
            signDetailText.setText("已签约  剩余" + remainderDays + "天");
        }
        patientGender.setText(sex+"");
        patientAge.setText(age + "岁");
        viewState = 5;
        updateViewState();

    }

    //0、1 加载中，2 空记录，3 错误，4 医生资料，5 患者资料
    private void updateViewState() {
        // Each view is null-checked because initData calls this before initViews has created any
        // view. In that case the call changes nothing. Once the views exist, states 0 to 5 leave
        // exactly one view visible, and any other value hides them all.
        if (loadingView != null) {
            loadingView.setVisibility(viewState == 1 || viewState == 0 ? View.VISIBLE : View.GONE);
        }
        if (emptyRecordView != null) {
            emptyRecordView.setVisibility(viewState == 2 ? View.VISIBLE : View.GONE);
        }
        if (errorView != null) {
            errorView.setVisibility(viewState == 3 ? View.VISIBLE : View.GONE);
        }
        if (doctorSuccessView != null) {
            doctorSuccessView.setVisibility(viewState == 4 ? View.VISIBLE : View.GONE);
        }
        if (patientSuccessView != null) {
            patientSuccessView.setVisibility(viewState == 5 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Inflates the patient card and caches its widgets for showPatientInfo. Only the add-remark
     * and case-file rows get click listeners here.
     */
    private View createPatientView() {

        View patientView = AppContextUtils.inflateView(R.layout.layout_success_patient);
        patientImage = (CircleImageView) patientView.findViewById(R.id.patient_image);
        patientName = (TextView) patientView.findViewById(R.id.patient_name);
        patientGender = (TextView) patientView.findViewById(R.id.patient_gender);
        patientAge = (TextView) patientView.findViewById(R.id.patient_age);
        transferRecordView = patientView.findViewById(R.id.transfer_record);
        patientCasefileView = patientView.findViewById(R.id.patient_casefile);
        addMarkView = patientView.findViewById(R.id.add_mark);
        remarkText = (TextView) patientView.findViewById(R.id.text_remark);
        signDetailText = (TextView) patientView.findViewById(R.id.sign_detail);
        addMarkView.setOnClickListener(this);
        patientCasefileView.setOnClickListener(this);

        return patientView;
    }

    //加载用户资料
    private void loadProfile() {
        // The stored login token goes in the request header. The chat account is the only
        // parameter.
        String token = preferences.getString("token");

        OkHttpUtils.post("https://api.clinic.example:8443/app/doctor/findCustomerByHxAccount.do")
                .headers("token", token)
                .params("hxAccount",userHxAccount)
                .execute(new StringCallback() {
                    @Override
                    public void onResponse(boolean isFromCache, String s, Request request, Response response) {
                        String result = null;
                        String detail = null;
                        // A missing key makes getString, getInt or getBoolean throw JSONException,
                        // which shows the error state as a failed request does.
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            // The reply wraps the profile. "detail" holds a second JSON text,
                            // which is parsed again below only when result is "success".
                            result = jsonObject.getString("result");
                            detail = jsonObject.getString("detail");
                            if ("success".equals(result)) {
                                JSONObject detailObject = new JSONObject(detail);
                                String type = detailObject.getString("type");
                                // A type other than doctor or patient leaves viewState unchanged,
                                // so the loading view stays on screen.
                                if ("doctor".equals(type)) {
                                    String headImageUrl = detailObject.getString("headImage");
                                    String docname = detailObject.getString("realname");
                                    String department = detailObject.getString("department");
                                    String profession = detailObject.getString("profession");
                                    String hosname = detailObject.getString("hospital");
                                    String introduction = detailObject.getString("introduction");
                                    // Stored in the field rather than a local, so openDoctorRemark
                                    // and showDoctorInfo can read it.
                                    doctorRemark = detailObject.getString("mark");
                                    showDoctorInfo(headImageUrl, docname, department, doctorRemark, profession, hosname, introduction);
                                } else if ("patient".equals(type)) {
                                    String headImageUrl = detailObject.getString("headImage");
                                    String realname = detailObject.getString("realname");
                                    String nickname = detailObject.getString("nickname");
                                    // Stored in the field so that openPatientRemark can prefill
                                    // the remark editor.
                                    patientRemark = detailObject.getString("mark");
                                    boolean signState = detailObject.getBoolean("signStatus");
                                    int remainderDays = detailObject.getInt("remainDays");
                                    int age = detailObject.getInt("age");
                                    String sex = detailObject.getString("sex");
                                    showPatientInfo(headImageUrl, realname, nickname, patientRemark, signState, remainderDays, age, sex);
                                }
                            } else {
                                showNetworkError();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showNetworkError();
                        }
                    }

                    @Override
                    public void onError(boolean isFromCache, Call call, Response response, Exception e) {
                        showNetworkError();
                    }
                });

    }

    /**
     * This is used for failed requests, for a non-"success" result and for an unreadable reply.
     */
    private void showNetworkError() {
        // State 3 shows the error layout, whose reload button leads to onClick, which requests the
        // profile again.
        viewState = 3;
        updateViewState();
        DoctorDataHelper.showToast(activity,"网络连接错误，请检查您的网络设置");
    }

    /**
     * Opens the remark editor for the doctor card with request code 101, the code onActivityResult
     * matches to update the doctor remark. The current remark is passed only when it is non-empty.
     */
    private void openDoctorRemark() {
        Intent intent = new Intent(activity, RemarkActivity.class);
        intent.putExtra(ExtraKeys.hxAccountKey, userHxAccount);
        if (!TextUtils.isEmpty(doctorRemark)) {
            intent.putExtra("remark",doctorRemark);
        }
        startActivityForResult(intent,101);
    }

    /**
     * Same as openDoctorRemark for the patient card, but with request code 100, which
     * onActivityResult routes to the patient remark.
     */
    private void openPatientRemark() {
        Intent intent = new Intent(activity, RemarkActivity.class);
        intent.putExtra(ExtraKeys.hxAccountKey, userHxAccount);
        if (!TextUtils.isEmpty(patientRemark)) {
            intent.putExtra("remark",patientRemark);
        }
        startActivityForResult(intent,100);
    }

    /**
     * Acts on the main button by fromType. For "invite", a friend opens the chat and an unknown
     * user triggers acceptInvitation. For "transfer", a referral group is always created, whatever
     * isFriend is. Otherwise a friend opens the chat and an unknown user goes to
     * FriendVerifyActivity, which leaves this screen open.
     */
    private void handleAddFriend() {

        if ("invite".equals(fromType)) {
            if (isFriend) {
                Intent intent = new Intent(activity, ChatActivity.class);
                intent.putExtra("userId", userHxAccount);
                startActivity(intent);
                // Finishing removes the profile from the back stack, so back from the chat does
                // not return here.
                finish();
            } else {
                acceptInvitation();
            }
        } else if ("transfer".equals(fromType)) {
            createTransferGroup();
        } else {
            if (isFriend) {
                Intent intent = new Intent(activity, ChatActivity.class);
                intent.putExtra("userId", userHxAccount);
                startActivity(intent);
                finish();
            } else {
                Intent intent = new Intent(activity, FriendVerifyActivity.class);
                intent.putExtra(ExtraKeys.addUsernameKey, userHxAccount);
                startActivity(intent);

            }
        }

    }

    /**
     * Builds a three-member group: the profiled account, the account in the "transferHxid" extra
     * and the logged-in user. The patient name extra goes into the group name.
     */
    private void createTransferGroup() {
        final Dialog dialog = DialogUtils.showLoadingDialog(activity);
        final String patientName = getIntent().getStringExtra("patientname");
        final String transferHxid = getIntent().getStringExtra("transferHxid");

        final String[] members = new String[]{userHxAccount,transferHxid,EMClient.getInstance().getCurrentUser()};

        // createGroup is a blocking call that can throw HyphenateException, so it runs on the chat
        // executor. Both outcomes close the loading dialog on the UI thread.
        ChatManager.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                EMGroupManager.EMGroupOptions option = new EMGroupManager.EMGroupOptions();
                // The group holds at most 200 users and is private: only its members can invite others.
                option.maxUsers = 200;
                option.style = EMGroupManager.EMGroupStyle.EMGroupStylePrivateMemberCanInvite;
                try {

                    final EMGroup group = EMClient.getInstance().groupManager().createGroup("患者"+patientName+"的转诊群", "",
                            members, "申请加入群", option);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                            DoctorDataHelper.showToast(activity, "创建群成功");
                            Intent intent = new Intent(activity, ChatActivity.class);
                            // The new group's id is passed as "userId" together with chatType 2,
                            // instead of a single contact id.
                            intent.putExtra("userId", group.getGroupId());
                            intent.putExtra("chatType", 2);
                            startActivity(intent);
                            finish();

                        }
                    });
                } catch (HyphenateException e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                            DoctorDataHelper.showToast(activity,"创建群失败");
                        }
                    });
                }
            }
        });
    }

    /**
     * Works in three steps in order: accept the invitation on the chat server, mark the local
     * invite record as accepted, then report the friendship to the app server. The loading dialog
     * stays up across all three steps and is closed on each ending path.
     */
    private void acceptInvitation() {
        loadingDialog = DialogUtils.showLoadingDialog(activity);

        ChatManager.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    EMClient.getInstance().contactManager().acceptInvitation(userHxAccount);
                    // The local record is updated as soon as the chat server accepts, before the
                    // app server is told.
                    ChatManager.getInstance().getDatabaseManager().getInviteDao().updateStatus(InviteMessage.InviteStatus.INVITE_ACCEPT, userHxAccount);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // Back on the UI thread, the token is read and the app-server request
                            // is sent from there.
                            String token = preferences.getString("token");
                            OkHttpUtils.post("https://api.clinic.example:8443/app/doctor/imUser/addFriends.do")
                                    .headers("token",token)
                                    .params("hxAccount", userHxAccount)
                                    .execute(new StringCallback() {
                                        @Override
                                        public void onResponse(boolean isFromCache, String s, Request request, Response response) {
                                            try {
                                                JSONObject jsonObject = new JSONObject(s);
                                                String result = jsonObject.getString("result");
                                                // On success the chat opens and this screen
                                                // finishes. Other results are handled by their
                                                // detail code.
                                                if ("success".equals(result)) {
                                                    DoctorDataHelper.showToast(activity, "接受了邀请");
                                                    Intent intent = new Intent(activity, ChatActivity.class);
                                                    intent.putExtra("userId", userHxAccount);
                                                    startActivity(intent);
                                                    finish();
                                                }else {
                                                    String detail = jsonObject.getString("detail");
                                                    // An "illegalLogin" detail clears the stored isLogin
                                                    // flag and opens LoginActivity. This screen is not
                                                    // finished.
                                                    if ("illegalLogin".equals(detail)) {
                                                        loadingDialog.dismiss();
                                                        DoctorDataHelper.showToast(activity, "账号过期，请重新登录");

                                                        preferences.putBoolean("isLogin",false);
                                                        startActivity(new Intent(activity,LoginActivity.class));
                                                    }else if ("unknownError".equals(detail)) {
                                                        loadingDialog.dismiss();
                                                        DoctorDataHelper.showToast(activity,"服务器开小差去了，马上回来！");
                                                    }
                                                }

                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                            // Closes the dialog for every response, including
                                            // unreadable replies and unknown detail codes that
                                            // show no toast.
                                            loadingDialog.dismiss();
                                        }

                                        @Override
                                        public void onError(boolean isFromCache, Call call, Response response, Exception e) {
                                            // Dismisses only if the dialog is still showing, then
                                            // reports the network error.
                                            if (loadingDialog.isShowing()) {
                                                loadingDialog.dismiss();
                                            }
                                            DoctorDataHelper.showToast(activity, "网络连接错误，请检查您的网络设置");
                                        }
                                    });
                        }
                    });
                } catch (HyphenateException e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingDialog.dismiss();
                            DoctorDataHelper.showToast(activity, "接受邀请失败");
                        }
                    });
                }

            }
        });
    }

    /**
     * Must run before initViews: createDoctorView and bindListeners read userHxAccount, fromType,
     * isFriend and backButton, which are set here.
     */
    public void initData() {
        contentFrame = (FrameLayout) findViewById(R.id.framelayout_content);


        backButton = (ImageView) findViewById(R.id.finish_back);

        // The status bar color is set through DoctorDataHelper before any content view is added.
        DoctorDataHelper.setStatusBarColor(activity);


        userHxAccount = getIntent().getStringExtra(ExtraKeys.hxAccountKey);

        fromType = getIntent().getStringExtra(ExtraKeys.clickTypeKey);
        isFriend = getIntent().getBooleanExtra(ExtraKeys.isFriendKey, false);
        avatarSize = DensityUtil.dpToPx(activity, 64);
        // Shows loading, which does nothing while the views are still null, and starts the
        // asynchronous request. Its callback arrives after initViews has filled the frame.
        if (viewState == 0) {
            updateViewState();

            loadProfile();
        }
    }

    /**
     * Inflates each state view once and adds it to contentFrame. The null checks keep a repeated
     * call from adding duplicates. Every child stays in the frame, and updateViewState only
     * changes visibility.
     */
    public void initViews() {

        if(loadingView == null){
            loadingView = createLoadingView();
            contentFrame.addView(loadingView);
        }


        if(emptyRecordView == null){
            emptyRecordView = createEmptyRecordView();
            contentFrame.addView(emptyRecordView);
        }


        if(errorView == null){
            errorView = createErrorView();
            contentFrame.addView(errorView);
        }

        if(doctorSuccessView == null){
            doctorSuccessView = createDoctorView();
            contentFrame.addView(doctorSuccessView);
        }

        if(patientSuccessView == null){
            patientSuccessView = createPatientView();
            contentFrame.addView(patientSuccessView);
        }

        // Applies the current viewState now that all five views exist. On first setup that is 0,
        // which shows the loading view.
        updateViewState();

    }

    public View createLoadingView() {
        return AppContextUtils.inflateView(R.layout.layout_loading);
    }


    public View createEmptyRecordView() {
        return AppContextUtils.inflateView(R.layout.layout_empty_record);
    }

    /**
     * The error layout's reload button is wired to this activity, and onClick handles it as
     * btn_reload.
     */
    public View createErrorView() {
        View errorView = AppContextUtils.inflateView(R.layout.layout_error);
        reloadButton = (TextView) errorView.findViewById(R.id.btn_reload);
        reloadButton.setOnClickListener(this);
        return errorView;
    }

    public View createDoctorView() {
        View doctorView = AppContextUtils.inflateView(R.layout.layout_success_doctor);
        doctorImage = (CircleImageView) doctorView.findViewById(R.id.doctor_image);
        doctorName = (TextView) doctorView.findViewById(R.id.doctor_name);
        doctorDepartment = (TextView) doctorView.findViewById(R.id.doctor_department);
        doctorType = (TextView) doctorView.findViewById(R.id.doctor_type);
        doctorHospital = (TextView) doctorView.findViewById(R.id.doctor_hospital);
        doctorDescription = (TextView) doctorView.findViewById(R.id.doctor_description);
        addFriendButton = (Button) doctorView.findViewById(R.id.btn_addfriend);
        doctorAddMarkView = doctorView.findViewById(R.id.doctor_add_mark);
        doctorRemarkText = (TextView) doctorView.findViewById(R.id.doctor_text_remark);

        // The remark entry is hidden when the profile belongs to the logged-in user.
        if (EMClient.getInstance().getCurrentUser().equals(userHxAccount)) {
            doctorAddMarkView.setVisibility(View.GONE);
        }
        // Both calls need addFriendButton and doctorAddMarkView, which were found just above, so
        // they must run after those lookups.
        updateButtonText();
        bindListeners();
        return doctorView;
    }

    /**
     * The checks run in order, and a later one overrides an earlier one. For example, fromType
     * "invite" with isFriend true ends with the send-message label, and the click then opens the
     * chat.
     */
    public void updateButtonText() {
        if ("chat".equals(fromType)) {
            addFriendButton.setVisibility(View.GONE);
        }

        if ("invite".equals(fromType)) {
            addFriendButton.setText("接受");
        }
        if ("transfer".equals(fromType)) {
            addFriendButton.setText("转诊");
        }

        if (isFriend) {
            addFriendButton.setText("发送消息");
        }
    }

    /**
     * The back button's listener is attached here, so it depends on createDoctorView being called,
     * which initViews does once.
     */
    public void bindListeners() {
        backButton.setOnClickListener(this);
        addFriendButton.setOnClickListener(this);
        doctorAddMarkView.setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled editor with no data is ignored, as is any result code other than RESULT_OK.
        if (data == null) {
            return;
        }
        if (resultCode == RESULT_OK) {
            if (requestCode == 100) {
                String remark = data.getStringExtra("remark");
                // An empty remark is ignored, so returning an empty text does not clear the shown
                // remark.
                if (!TextUtils.isEmpty(remark)) {
                    remarkText.setText(remark);
                    patientRemark = remark;
                }
            } else if (requestCode == 101) {
                String remark = data.getStringExtra("remark");
                if (!TextUtils.isEmpty(remark)) {
                    doctorRemarkText.setText(remark);
                    doctorRemark = remark;
                }
            }

        }
    }

    @Override
    public void onClick(View v) {
        // Every click listener in this screen routes here and is dispatched by view id. An id
        // without a case does nothing.
        switch (v.getId()) {
            case R.id.finish_back:
                finish();
                break;
            case R.id.doctor_add_mark:
                openDoctorRemark();
                break;
            case R.id.btn_addfriend:

                handleAddFriend();

                break;
            case R.id.add_mark:
                openPatientRemark();
                break;
            case R.id.patient_casefile:
                // Opens the case-file screen without passing the account.
                startActivity(new Intent(activity, CaseFileActivity.class));
                break;
            case R.id.btn_reload:
                // Resets to the loading state before the new request, so the error view is hidden
                // while it runs.
                viewState = 0;
                updateViewState();
                loadProfile();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_profile);

        ((MyApplication) getApplication()).addActivity(this);
        initData();
        initViews();

    }

    @Override
    public void onPause() {
        super.onPause();
        // PageStatistics.onPause here and PageStatistics.onResume in onResume are called as a pair
        // to track time on this page.
        PageStatistics.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        PageStatistics.onResume(this);
    }

}
