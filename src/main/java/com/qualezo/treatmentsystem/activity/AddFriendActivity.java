/*
 * Lets the user add friends either from the phone's contacts or from the registered doctor list.
 * The contacts row goes through Dexter's single-permission check for READ_CONTACTS. The listener
 * built in initData opens PhoneContactActivity once the permission is granted. It shows a
 * rationale dialog when asked for one, and a settings dialog on permanent denial. The doctor-list
 * row opens DoctorListActivity with no permission check. onCreate runs initViews, initData and
 * setListeners in that order, so the permission listener exists before any click can hand it to
 * Dexter.
 */
package com.qualezo.treatmentsystem.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.qualezo.treatmentsystem.R;
import com.qualezo.treatmentsystem.application.MyApplication;
import com.qualezo.treatmentsystem.util.DialogUtils;
import com.qualezo.treatmentsystem.util.DoctorDataHelper;

/**
 * 添加好友。
 */
public class AddFriendActivity extends AppCompatActivity implements View.OnClickListener {

    private RelativeLayout phoneContactLayout;
    private RelativeLayout systemRegisterLayout;
    private TextView titleView;
    private ImageView backView;
    private AddFriendActivity activity = this;
    /**
     * Built once in initData and reused on every tap of the contacts row. It stays null until
     * initData has run.
     */
    private com.karumi.dexter.listener.single.PermissionListener permissionListener;

    public void initViews() {
        phoneContactLayout = (RelativeLayout) findViewById(R.id.phone_contact_add);
        systemRegisterLayout = (RelativeLayout) findViewById(R.id.system_register_add);

        titleView = (TextView) findViewById(R.id.page_title);
        backView = (ImageView) findViewById(R.id.finish_back);

        DoctorDataHelper.setStatusBarColor(activity);
    }

    public void initData() {
        titleView.setText("添加朋友");

        // Dexter reports the outcome of checkPermission through these callbacks, so the contacts
        // screen is reached only from the granted branch.
        permissionListener = new com.karumi.dexter.listener.single.PermissionListener() {
            @Override
            public void onPermissionGranted(PermissionGrantedResponse response) {
                // Started only after READ_CONTACTS is granted, so the contacts screen can read the
                // address book as soon as it opens.
                Intent phoneContactIntent = new Intent(activity, PhoneContactActivity.class);
                startActivity(phoneContactIntent);
            }

            @Override
            public void onPermissionDenied(com.karumi.dexter.listener.PermissionDeniedResponse response) {
                // The settings dialog appears only when response.isPermanentlyDenied() is true. Any other denial
                // does nothing visible.
                if (response.isPermanentlyDenied()) {
                    DialogUtils.showPermissionSettingsDialog(activity, "在设置-应用-健康助手-权限中开启读取联系人权限，可以看到自己的朋友");
                }
            }

            @Override
            public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                // Dexter keeps the request pending until the PermissionToken is continued or
                // cancelled, so the token is passed on to the dialog together with the explanation
                // text.
                DialogUtils.showPermissionRationaleDialog(activity, "请您开启联系人的权限，以正常使用通讯录功能", token);
            }
        };
    }

    public void setListeners() {
        backView.setOnClickListener(this);
        phoneContactLayout.setOnClickListener(this);
        systemRegisterLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.finish_back:
                finish();
                break;
            case R.id.phone_contact_add:
                // Checked again on each tap. If the permission is already granted,
                // onPermissionGranted fires and the contacts screen opens.
                Dexter.checkPermission(permissionListener, Manifest.permission.READ_CONTACTS);
                break;
            case R.id.system_register_add:
                // The doctor list is opened directly because it does not read contacts, so no
                // permission is needed.
                startActivity(new Intent(activity, DoctorListActivity.class));
                break;
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_friend);

        ((MyApplication) getApplication()).addActivity(this);

        // Same order as the other screens: views first, then data and the permission listener,
        // then click listeners.
        initViews();
        initData();
        setListeners();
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
