/*
 * Shows one of several web pages, chosen by the "htmltype" intent extra, with a matching title.
 * The help page also offers a call to customer service and a feedback screen. initData loads the
 * page and also builds the permission listener that the call dialog relies on, so initData has to
 * run before any dialog button is pressed. Tapping contact service opens a dialog whose confirm
 * button closes it and asks Dexter for CALL_PHONE. If the permission is granted, callPhone dials
 * the number shown in the dialog; if it is denied, the user may see a rationale dialog or a
 * settings dialog.
 */
package com.qualezo.treatmentsystem.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.qualezo.treatmentsystem.R;
import com.qualezo.treatmentsystem.application.MyApplication;
import com.qualezo.treatmentsystem.util.DialogUtils;
import com.qualezo.treatmentsystem.util.DoctorDataHelper;
import com.qualezo.treatmentsystem.view.ProgressWebView;

public class ShowWebActivity extends AppCompatActivity implements View.OnClickListener{

    private ProgressWebView webView;
    private TextView titleView ,phoneNumberView;
    private ImageView backButton;
    private View contactServerView, suggestFeedbackView , functionMoreView;
    /**
     * Held in a field so the dialog's own button listeners can dismiss it.
     */
    private Dialog callDialog;
    private ShowWebActivity activity = this;
    /**
     * Built in initData and handed to Dexter on each confirm tap; it stays null until initData has
     * run.
     */
    private PermissionListener permissionListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_web);
        MyApplication myApplication = (MyApplication) getApplication();
        myApplication.addActivity(this);
        // 初始化视图
        initViews();
        // 初始化数据
        initData();
        // 初始化监听器
        initListeners();
    }

    /**
     * 打电话对话框
     */
    private void showCallDialog()
    {
        // The cancel and confirm buttons and the phone number text are looked up by id on the
        // returned dialog.
        callDialog = DialogUtils.showContactServiceDialog(activity);
        Button dialog_cancel = (Button)callDialog. findViewById(R.id.btn_left);
        Button dialog_ok = (Button)callDialog. findViewById(R.id.btn_right) ;
        // Kept in a field so callPhone can read the number later, from inside the permission
        // callback.
        phoneNumberView = (TextView)callDialog.findViewById(R.id.phone_number);
        dialog_cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                callDialog.dismiss();
            }
        });
        dialog_ok.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                callDialog.dismiss();
                // The dialog is dismissed first; which listener callback Dexter then calls decides
                // whether callPhone is reached.
                Dexter.checkPermission(permissionListener, Manifest.permission.CALL_PHONE);
            }
        });
    }

    //拨打电话的方法
    private void callPhone() {
        // Whatever text the dialog shows is appended to "tel:" as is, so the layout's number is
        // exactly what gets dialed.
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+ phoneNumberView.getText().toString()));
        // 已获得拨打电话权限时才拨号
        int permissionState = ContextCompat.checkSelfPermission(activity,
                Manifest.permission.CALL_PHONE);
        // ACTION_CALL needs CALL_PHONE granted at run time, so the permission is checked again
        // here and the call is skipped without it.
        if (permissionState == PackageManager.PERMISSION_GRANTED) {
            activity.startActivity(callIntent);
        }
    }

    /**
     * 初始化视图
     */
    public void initViews() {

        webView = (ProgressWebView)findViewById(R.id.webview);
        titleView = (TextView)findViewById(R.id.page_title);
        backButton = (ImageView)findViewById(R.id.finish_back);
        // This view keeps the visibility set in its layout on every page except help, which makes
        // it visible.
        functionMoreView = findViewById(R.id.function_more);
        contactServerView = findViewById(R.id.contact_server);
        suggestFeedbackView = findViewById(R.id.suggest_feedback);
        DoctorDataHelper.setStatusBarColor(activity);
    }

    /**
     * 初始化数据
     */
    public void initData()
    {
        String htmlType = getIntent().getStringExtra("htmltype");
        // Each comparison calls equals on the literal, so a missing extra (null) matches no branch
        // and leaves the title and web view as they were.
        if("aboutus".equals(htmlType))
        {
            titleView.setText("关于我们");
            webView.loadUrl("http://www.healthcare-app.example:8000/static/src/aboutUs/aboutUs.html");
        }else if("help".equals(htmlType))
        {
            titleView.setText("帮助和反馈");
            // Only the help page makes functionMoreView visible.
            functionMoreView.setVisibility(View.VISIBLE);
            webView.loadUrl("http://www.healthcare-app.example:8000/static/src/feedback");
        }
        else if("protocol".equals(htmlType))
        {
            titleView.setText("用户协议");
            webView.loadUrl("http://www.healthcare-app.example:8000/static/src/fwxy.html");
        }
        else if("ruledetail".equals(htmlType))
        {
            titleView.setText("详细规则");
            webView.loadUrl("http://www.healthcare-app.example:8000/static/src/fwxy.html");
        }
        else if("aboutMedicineCoin".equals(htmlType))
        {
            titleView.setText("关于医币");
            webView.loadUrl("https://www.healthcare-app.example:8443/app/page/ybsm.do");
        }
        else if("aboutMedicineTicket".equals(htmlType))
        {
            titleView.setText("关于医票");
            webView.loadUrl("https://www.healthcare-app.example:8443/app/page/ypsm.do");
        }
        else if("exchangeAggrement".equals(htmlType))
        {
            titleView.setText("兑换协议");
            webView.loadUrl("https://www.healthcare-app.example:8443/app/page/userAgreement.do");
        }
        // Built whichever page was chosen, so the listener exists whenever the call dialog can be
        // reached.
        permissionListener = new PermissionListener() {
            @Override
            public void onPermissionGranted(PermissionGrantedResponse response) {
                callPhone();
            }

            @Override
            public void onPermissionDenied(PermissionDeniedResponse response) {
                // Only a permanent denial leads to the settings dialog; a plain denial shows
                // nothing here.
                if (response.isPermanentlyDenied())
                    DialogUtils.showPermissionSettingsDialog(activity, "在设置-应用-健康助手-权限中开启电话权限，以正常使用健康助手功能");// 当前拒绝权限并勾选禁止后不再询问
            }

            @Override
            public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                // The token is passed on so the rationale dialog can continue or cancel the
                // pending permission request.
                DialogUtils.showPermissionRationaleDialog(activity, "请您开启电话权限，以正常使用健康助手功能", token);// 权限被拒绝时
            }
        };
    }

    /**
     * 初始化监听器
     */
    public void initListeners()
    {
        backButton.setOnClickListener(this);
        // Contact and feedback taps are handled in onClick whichever page is showing.
        contactServerView.setOnClickListener(this);
        suggestFeedbackView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId())
        {
            case R.id.finish_back:
                finish();
                break;
            case R.id.contact_server:
                // A new dialog is built on every tap and replaces the earlier callDialog
                // reference.
                showCallDialog();
                break;
            case R.id.suggest_feedback:
                Intent suggestIntent = new Intent(activity , SuggestFeedbackActivity.class);
                startActivity(suggestIntent);
                break;
        }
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
}
