/*
 * Menu screen for charge settings. It sets the title and status bar colour, closes on back, and
 * opens the sign-up charge screen or the return-visit charge screen from its two rows. Fields and
 * the click handler are wired through ButterKnife.
 */
package com.qualezo.treatmentsystem.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.qualezo.treatmentsystem.R;
import com.qualezo.treatmentsystem.application.MyApplication;
import com.qualezo.treatmentsystem.util.DoctorDataHelper;

/**
 * 收费设置Activity
 */


public class ChargeSettingActivity extends AppCompatActivity {

    private ChargeSettingActivity self = this;
    @BindView(R.id.finish_back)
    ImageView finishBack;
    @BindView(R.id.page_title)
    TextView pageTitle;
    @BindView(R.id.text_submit)
    TextView textSubmit;
    @BindView(R.id.sign_charge)
    LinearLayout signCharge;
    @BindView(R.id.returnvisit_charge)
    LinearLayout returnvisitCharge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charge_setting);
        ((MyApplication) getApplication()).addActivity(this);
        // Must follow setContentView, because the views are looked up in the inflated layout. Must
        // precede initViews, which writes to pageTitle.
        ButterKnife.bind(this);
        initViews();
    }

    /**
     * One handler serves all three ids, and the binding attaches it to each of these views.
     */
    @OnClick({R.id.finish_back, R.id.sign_charge, R.id.returnvisit_charge})
    public void clickEvent(View view) {
        switch (view.getId()) {
            case R.id.finish_back:
                finish();
                break;
            case R.id.sign_charge:
                startActivity(new Intent(self, SignSettingActivity.class));
                break;
            case R.id.returnvisit_charge:
                startActivity(new Intent(self,ReturnVisitChargeActivity.class));
                break;
        }
    }


    public void initViews() {
        pageTitle.setText("收费设置");
        // 设置状态栏颜色
        DoctorDataHelper.setStatusBarColor(self);
    }


}
