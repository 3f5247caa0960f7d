/*
 * Lets the user rename a chat group whose id and current name arrive as intent extras. onCreate
 * calls initViews, initData and setListeners in that order, and each uses the fields the one
 * before it set. Tapping the submit text runs changeGroupName. That method makes the blocking
 * Hyphenate call on the ChatManager executor, then returns to the UI thread to report the result:
 * on success it closes the screen, on failure it stays open.
 */
package com.qualezo.treatmentsystem.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.exceptions.HyphenateException;
import com.qualezo.treatmentsystem.R;
import com.qualezo.treatmentsystem.application.MyApplication;
import com.qualezo.treatmentsystem.chat.ChatManager;
import com.qualezo.treatmentsystem.util.DialogUtils;
import com.qualezo.treatmentsystem.util.DoctorDataHelper;

/**
 * 编辑群名称界面
 */
public class EditGroupNameActivity extends AppCompatActivity implements View.OnClickListener {
    private EditGroupNameActivity self = this;
    private TextView titleText;
    private TextView submitText;
    private ImageView backButton;
    private ImageView clearButton;
    private EditText groupNameEdit;
    private String groupName,groupId;

    /**
     * An empty box stops here with a toast and no dialog. Otherwise the trimmed name is sent for
     * groupId, and the loading dialog shown below is dismissed on both the success and the
     * HyphenateException path.
     */
    private void changeGroupName(){
        if (TextUtils.isEmpty(groupNameEdit.getText())){
            DoctorDataHelper.showToast(self,"群名称不能为空");
            return;
        }

        final Dialog loadingDialog = DialogUtils.showLoadingDialogWithMessage(self,"正在提交");

        // changeGroupName waits for the server, so it runs off the UI thread, and the toasts and
        // finish are posted back with runOnUiThread.
        ChatManager.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    EMClient.getInstance().groupManager().changeGroupName(groupId,groupNameEdit.getText().toString().trim());
                    loadingDialog.dismiss();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DoctorDataHelper.showToast(self,"修改成功");
                            finish();
                        }
                    });

                } catch (final HyphenateException e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingDialog.dismiss();
                            // The exception's toString is appended, so the toast shows its class
                            // and message after the failure text.
                            DoctorDataHelper.showToast(self,"修改失败"+e.toString());
                        }
                    });
                }
            }
        });
    }

    public void initViews() {
        titleText = (TextView)findViewById(R.id.page_title);
        submitText = (TextView)findViewById(R.id.text_submit);
        // The submit text gets its label and is made visible here, and its clicks reach
        // changeGroupName through onClick.
        submitText.setText("完成");
        submitText.setVisibility(View.VISIBLE);
        backButton = (ImageView)findViewById(R.id.finish_back);
        clearButton = (ImageView)findViewById(R.id.icon_delete);
        groupNameEdit = (EditText)findViewById(R.id.edit_groupName);

        DoctorDataHelper.setStatusBarColor(self);
    }

    public void initData() {
        titleText.setText("修改群名称");
        groupName = getIntent().getStringExtra("groupname");
        groupId = getIntent().getStringExtra("groupid");
        // The old name is filled in only when the extra is non-empty; the cursor then goes to the
        // end of whatever the box holds, position 0 when it is empty.
        if (!TextUtils.isEmpty(groupName)){
            groupNameEdit.setText(groupName);
        }
        groupNameEdit.setSelection(groupNameEdit.getText().toString().length());
    }

    public void setListeners() {
        groupNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing "a" shows the clear icon and deleting the last character hides it. The
                // watcher is added after initData fills the box, so the icon's first state comes
                // from the layout, not from this check.
                if (TextUtils.isEmpty(s)){
                    clearButton.setVisibility(View.GONE);
                }else {
                    clearButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        clearButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        submitText.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.finish_back:
                finish();
                break;
            case R.id.text_submit:
                changeGroupName();
                break;
            case R.id.icon_delete:
                // Emptying the box also fires the watcher above, which hides this clear icon.
                groupNameEdit.setText("");
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_group_name);
        ((MyApplication)getApplication()).addActivity(this);
        // initData and setListeners use the views found by initViews, so these three calls must
        // stay in this order.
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
