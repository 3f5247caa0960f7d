/*
 * Shows the about page with its title and the app's version. onCreate sets the layout and
 * registers the activity with the application. It then calls initViews, initData and setListeners
 * in that order, because initData writes into views that initViews looks up and setListeners
 * attaches to. The back arrow closes the page, and onPause and onResume report the page to
 * PageStatistics.
 */
package com.qualezo.treatmentsystem.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualezo.treatmentsystem.R;
import com.qualezo.treatmentsystem.application.MyApplication;
import com.qualezo.treatmentsystem.common.AppVersionUtils;
import com.qualezo.treatmentsystem.util.DoctorDataHelper;

/**
 * 关于软件。
 */
public class AboutSoftwareActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView titleView;
    private ImageView backView;
    private TextView versionView;
    /**
     * Reference to this activity, used as the Context when asking AppVersionUtils for the version
     * name.
     */
    private AboutSoftwareActivity activity = this;

    public void initViews() {
        titleView = (TextView) findViewById(R.id.page_title);
        backView = (ImageView) findViewById(R.id.finish_back);
        versionView = (TextView) findViewById(R.id.versionName_text);

        DoctorDataHelper.setStatusBarColor(this);
    }

    public void initData() {
        titleView.setText("关于分级诊疗");
        String versionName = AppVersionUtils.getVersionName(activity);
        // A null or empty name leaves the layout's own text in place. A non-empty name is shown
        // after the label "当前版本" and a space.
        if (!TextUtils.isEmpty(versionName)) {
            versionView.setText("当前版本 " + versionName);
        }

    }

    public void setListeners() {
        backView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {

        // setListeners only registers the back arrow, so that is the only id this switch has to
        // handle.
        switch (view.getId()) {
            case R.id.finish_back:
                finish();
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_software);

        ((MyApplication) getApplication()).addActivity(this);

        // initViews must run first, since the next two calls use the view fields it fills.
        initViews();
        initData();
        setListeners();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the PageStatistics call in onResume, so each visible period of this page is
        // reported on both ends.
        com.analytics.agent.PageStatistics.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        com.analytics.agent.PageStatistics.onResume(this);
    }
}
