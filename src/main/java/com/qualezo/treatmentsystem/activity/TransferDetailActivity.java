/*
 * Shows the transfer-details page: it inflates the layout, tints the status bar, sets the title
 * and reports pause and resume to the page-statistics agent.
 */
package com.qualezo.treatmentsystem.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualezo.treatmentsystem.R;
import com.qualezo.treatmentsystem.util.DoctorDataHelper;

public class TransferDetailActivity extends AppCompatActivity implements View.OnClickListener {

    private TransferDetailActivity activity = this;

    private TextView titleView;
    private ImageView backImage;

    public void initViews() {
        titleView = (TextView) findViewById(R.id.page_title);
        backImage = (ImageView) findViewById(R.id.finish_back);
        DoctorDataHelper.setStatusBarColor(activity);
    }

    public void initData() {
        titleView.setText("转诊详情");
    }

    public void bindListeners() {

    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_detail);
        // initViews must run before initData, which writes the title into the titleView found
        // there.
        initViews();
        initData();
        bindListeners();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Reports the pause to the page-statistics agent and pairs with the call in onResume.
        com.analytics.agent.PageStatistics.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        com.analytics.agent.PageStatistics.onResume(this);
    }
}
