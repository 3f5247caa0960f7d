/*
 * Creates a chat group from a name, a description, two option checkboxes and picked contacts.
 * Tapping create opens PickContactActivity for a result; a RESULT_OK reply supplies a "members"
 * string array, which is passed to createGroup. createGroup reads the typed name and description,
 * then runs the Hyphenate group-creation call on ChatManager's executor with a 200-member cap and
 * a style chosen from the checkboxes. It posts a success or failure toast back to the UI thread,
 * and only success closes the screen.
 */
package com.qualezo.treatmentsystem.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroupManager;
import com.hyphenate.exceptions.HyphenateException;
import com.qualezo.treatmentsystem.R;
import com.qualezo.treatmentsystem.application.MyApplication;
import com.qualezo.treatmentsystem.chat.ChatManager;

public class NewGroupActivity extends AppCompatActivity {
    private CheckBox publicCheck, inviteCheck;
    private EditText nameEdit, descEdit;
    private Button createButton;

    private void createGroup(final String[] members) {
        // The text is read on the calling thread and captured as finals for the background task.
        final String groupName = nameEdit.getText().toString();
        final String groupDesc = descEdit.getText().toString();
        ChatManager
                .getInstance()
                .getExecutor()
                .execute(new Runnable() {
            @Override
            public void run() {
                EMGroupManager.EMGroupOptions options=new EMGroupManager.EMGroupOptions();
                // Caps the group at 200 members.
                options.maxUsers=200;
                EMGroupManager.EMGroupStyle style;
                // Public plus invite gives open joining; public alone requires approval; private
                // plus invite lets members invite; private alone lets only the owner invite.
                if (publicCheck.isChecked())
                    style = inviteCheck.isChecked() ? EMGroupManager.EMGroupStyle.EMGroupStylePublicOpenJoin
                            : EMGroupManager.EMGroupStyle.EMGroupStylePublicJoinNeedApproval;
                else
                    style = inviteCheck.isChecked() ? EMGroupManager.EMGroupStyle.EMGroupStylePrivateMemberCanInvite
                            : EMGroupManager.EMGroupStyle.EMGroupStylePrivateOnlyOwnerInvite;
                options.style = style;
                try {
                    // Blocking network call, hence the executor; the fixed fourth argument is the
                    // join reason text.
                    EMClient
                            .getInstance()
                            .groupManager()
                            .createGroup(groupName,groupDesc,members,"申请加入群",options);
                    // Toasts and finish must run on the UI thread, so both outcomes are posted
                    // back to it.
                    NewGroupActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(NewGroupActivity.this, "创建群成功", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                } catch (HyphenateException e) {
                    e.printStackTrace();
                    NewGroupActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(NewGroupActivity.this, "创建群失败", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    public void initViews() {
        nameEdit = (EditText) findViewById(R.id.et_newgroup_name);
        descEdit = (EditText) findViewById(R.id.et_newgroup_desc);
        publicCheck = (CheckBox) findViewById(R.id.cb_newgroup_public);
        inviteCheck = (CheckBox) findViewById(R.id.cb_newgroup_invite);
        createButton = (Button) findViewById(R.id.bt_newgroup_create);
    }

    public void initData() {

    }

    public void initListeners() {
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1 identifies the contact picker; onActivityResult below checks only
                // the result code.
                startActivityForResult(
                        new Intent(
                                NewGroupActivity.this,
                                PickContactActivity.class),
                        1);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // If the picker is cancelled, nothing is created and this screen stays open.
        if (resultCode==RESULT_OK){
            String[] members=data.getStringArrayExtra("members");
            createGroup(members);
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_group);
        ((MyApplication) getApplication()).addActivity(this);
        initViews();
        initData();
        initListeners();
    }

    public void onPause() {
        super.onPause();
        com.analytics.agent.PageStatistics.onPause(this);
    }

    public void onResume() {
        super.onResume();
        com.analytics.agent.PageStatistics.onResume(this);
    }
}
