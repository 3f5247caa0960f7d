/*
 * Shows the add-quick-reply page: a title, a back arrow that closes the page, and a "完成" submit
 * text in the header. onCreate runs initViews, initData and setListeners in that order. submitView
 * is looked up in initData rather than initViews, so setListeners must not run before initData or
 * it would use a null field.
 */
package com.qualezo.treatmentsystem.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualezo.treatmentsystem.R;
import com.qualezo.treatmentsystem.application.MyApplication;
import com.qualezo.treatmentsystem.util.DoctorDataHelper;

/**
 * 添加快捷回复。
 */
public class AddQuickAnswerActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView backView;
    private TextView titleView;
    private TextView submitView;
    /**
     * Reference to this activity, passed as the context for the status bar colour helper.
     */
    private AddQuickAnswerActivity activity = this;

    public void initViews() {
        titleView = (TextView) findViewById(R.id.page_title);
        backView = (ImageView) findViewById(R.id.finish_back);

        DoctorDataHelper.setStatusBarColor(activity);
    }

    public void initData() {
        titleView.setText("添加回复");
        // This view is looked up here and not in initViews, which is why initData has to come
        // before setListeners.
        submitView = (TextView) findViewById(R.id.text_submit);
        // Visibility is set in code rather than left to the layout default. The bind screens use
        // the same header id but hide it.
        submitView.setVisibility(View.VISIBLE);
        submitView.setText("完成");
    }

    public void setListeners() {
        backView.setOnClickListener(this);
        submitView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {

        // Only the back arrow's id is handled here.
        switch (view.getId()) {
            case R.id.finish_back:
                finish();
                break;
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_quick_answer);

        ((MyApplication) getApplication()).addActivity(this);

        // The order matters because setListeners uses submitView, which initData assigns.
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
