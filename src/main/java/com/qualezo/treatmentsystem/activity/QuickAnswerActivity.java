/*
 * Shows a fixed list of five canned replies. Tapping one returns its text to the calling activity
 * under ExtraKeys.quickAnswerKey with RESULT_OK and closes the screen. Back closes the screen
 * without setting a result.
 */
package com.qualezo.treatmentsystem.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.qualezo.treatmentsystem.R;
import com.qualezo.treatmentsystem.application.MyApplication;
import com.qualezo.treatmentsystem.config.ExtraKeys;
import com.qualezo.treatmentsystem.util.DoctorDataHelper;
import com.qualezo.treatmentsystem.util.UserInfoPrefs;

import java.util.ArrayList;

public class QuickAnswerActivity extends AppCompatActivity implements View.OnClickListener {
    private QuickAnswerActivity self = this;
    private UserInfoPrefs config = UserInfoPrefs.getInstance();
    private TextView titleView;
    private ImageView backButton;
    private ListView listView;
    /**
     * Filled in initData; both the adapter and the click handler index it by row position.
     */
    private ArrayList<String> answers;

    public void initViews() {
        titleView = (TextView) findViewById(R.id.page_title);
        backButton = (ImageView) findViewById(R.id.finish_back);
        listView = (ListView) findViewById(R.id.swipe_target);
        DoctorDataHelper.setStatusBarColor(self);
    }

    /**
     * Needs titleView and listView from initViews. The adapter is attached only after the list is
     * filled, so its first count is 5.
     */
    public void initData() {
        titleView.setText("快速回复");
        answers = new ArrayList<>();
        answers.add("你发健康档案给我看一下");
        answers.add("你可以发张照片来看看吗");
        answers.add("有时间来门诊确认下比较好");
        answers.add("你可发体检档案给我看一下");
        answers.add("症状从什么时候开始？");
        AnswerAdapter adapter = new AnswerAdapter();
        listView.setAdapter(adapter);
    }

    public void bindListeners() {
        backButton.setOnClickListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes answers directly, because the adapter shows them in the
                // same order.
                String answer = answers.get(position);
                Intent intent = new Intent();
                intent.putExtra(ExtraKeys.quickAnswerKey, answer);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.finish_back:
                // No setResult is called here, so the caller receives the default RESULT_CANCELED.
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_answer);
        ((MyApplication)getApplication()).addActivity(this);
        initViews();
        initData();
        bindListeners();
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

    /**
     * getItem returns null and getItemId returns 0, so callers must read the text from answers by
     * position.
     */
    class AnswerAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return answers.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // Inflates a new row on every call instead of reusing the recycled view that is passed
            // in.
            view = View.inflate(self, R.layout.quick_answer_item, null);
            TextView textView = (TextView) view.findViewById(R.id.answer_text);
            textView.setText(answers.get(position));
            return view;
        }
    }
}
