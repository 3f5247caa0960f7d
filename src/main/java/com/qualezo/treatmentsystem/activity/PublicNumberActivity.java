/*
 * Shows a fixed page with a single "done" button that closes it; the cancel control is hidden.
 */
package com.qualezo.treatmentsystem.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.qualezo.treatmentsystem.R;
import com.qualezo.treatmentsystem.application.MyApplication;
import com.qualezo.treatmentsystem.util.DoctorDataHelper;

public class PublicNumberActivity extends AppCompatActivity {
    private PublicNumberActivity self = this;
    private TextView submitView;
    private TextView titleView;

    /**
     * Hides the cancel view and sets the title and button labels on the shared header.
     */
    private void initViews() {
        titleView = (TextView) findViewById(R.id.page_title);
        submitView = (TextView) findViewById(R.id.text_submit);
        findViewById(R.id.text_cancel).setVisibility(View.GONE);
        DoctorDataHelper.setStatusBarColor(self);
        submitView.setText("完成");
        titleView.setText("兑换收益");
    }

    /**
     * The only action just finishes the screen and returns no result.
     */
    private void bindListeners() {
        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_public_number);
        ((MyApplication)getApplication()).addActivity(this);
        initViews();
        bindListeners();
	}

	/**
	 * Reports the pause to the analytics agent.
	 */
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
