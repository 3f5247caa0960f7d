/*
 * Shows one chat group's details and member grid, and lets the user add or remove members, rename
 * the group, or dismiss or leave it. onCreate finds the title bar views, then stacks loading,
 * error and success views in one frame. Building the success view calls loadData, which reads the
 * group id from the intent, resolves the cached group, builds the member adapter and starts a
 * server fetch of members. Each network call runs on the ChatManager executor and posts its result
 * back with runOnUiThread, where viewState and updateStateVisibility pick which of the three views
 * shows. The group field, set by loadGroupInfo, is read by every later action.
 */
package com.qualezo.treatmentsystem.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.exceptions.HyphenateException;
import com.qualezo.treatmentsystem.R;
import com.qualezo.treatmentsystem.adapter.GroupMemberAdapter;
import com.qualezo.treatmentsystem.application.MyApplication;
import com.qualezo.treatmentsystem.chat.ChatManager;
import com.qualezo.treatmentsystem.data.model.UserInfo;
import com.qualezo.treatmentsystem.util.AppContextUtils;
import com.qualezo.treatmentsystem.util.DoctorDataHelper;

import java.util.ArrayList;
import java.util.List;

public class GroupDetailActivity extends AppCompatActivity implements View.OnClickListener {

    public FrameLayout contentLayout;
    public View loadingView;
    public View errorView;
    public View successView;

    private TextView titleView;
    private ImageView backButton;
    private EMGroup group;
    private GridView memberGrid;
    private List<UserInfo> members;
    private View groupDismissView;
    private View editNameView;
    private TextView reloadButton;

    /**
     * Alias for the activity, passed as the context from inside anonymous inner classes.
     */
    private GroupDetailActivity self = this;
    private GroupMemberAdapter memberAdapter;
    /**
     * Callbacks from the member grid. Add opens the contact picker with request code 2, and its
     * result is handled in onActivityResult. Remove deletes the member on an executor thread.
     */
    private GroupMemberAdapter.GroupMemberListener memberListener = new GroupMemberAdapter.GroupMemberListener() {
        @Override
        public void onAddClick() {
            //发送通讯录选择界面，拿到选择的联系人后再添加

            Intent intent = new Intent(GroupDetailActivity.this, PickContactActivity.class);
            // The picker gets the group id under the same "group_id" key that this screen reads
            // from its own intent.
            intent.putExtra("group_id", group.getGroupId());
            startActivityForResult(intent, 2);
        }

        @Override
        public void onRemoveClick(final UserInfo member) {
            ChatManager.getInstance()
                    .getExecutor()
                    .execute(new Runnable() {
                        @Override
                        public void run() {

                            // The removal call blocks, so it runs here off the UI thread. On
                            // success, loadMembers queues a second executor task that refetches
                            // the list, so the success toast can appear before the grid updates.
                            try {
                                //通过easemob api操作，从成员中移除该member
                                EMClient.getInstance().groupManager().removeUserFromGroup(group.getGroupId(), member.getHxid());
                                //刷新成员列表
                                loadMembers();

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(GroupDetailActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } catch (HyphenateException e) {
                                e.printStackTrace();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(GroupDetailActivity.this, "删除失败" + e.toString(), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }

                        }
                    });

        }
    };
    // 1 加载中，2 加载失败，3 加载成功
    public int viewState = 1;

    /**
     * Shows one of the three stacked views: 1 loading, 2 error, 3 success. The null checks let it
     * run before addStateViews has created all three.
     */
    private void updateStateVisibility() {
        if (loadingView != null) {
            loadingView.setVisibility(viewState == 1 ? View.VISIBLE : View.GONE);
        }
        if (errorView != null) {
            errorView.setVisibility(viewState == 2 ? View.VISIBLE : View.GONE);
        }
        if (successView != null) {
            successView.setVisibility(viewState == 3 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 加载群信息
     */
    private void loadGroupInfo() {
        //获取群
        String groupId = getIntent().getStringExtra("group_id");
        // A missing id returns early and leaves group null, so the owner check below is skipped.
        if (groupId != null) {
            group = EMClient.getInstance().groupManager().getGroup(groupId);
            // Concatenating with an empty string yields a String even when the name is null, which
            // then displays as the text null.
            titleView.setText(group.getGroupName()+"");
        }else{
             return;
        }
        //设置编辑权限
        if(EMClient.getInstance().getCurrentUser().equals(group.getOwner())){
            //群主有权修改群名
            editNameView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * 发送退出群的广播
     */
    private void sendExitGroupBroadcast() {
        // Tells local listeners that this group is gone. It is called from the executor thread
        // right after a successful leave or destroy, before the screen finishes.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(GroupDetailActivity.this);
        Intent intent = new Intent("exit_group");
        intent.putExtra("group_id", group.getGroupId());
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * 展示群成员
     */
    private void setupAdapter() {
        // Editing is allowed for the owner, or for anyone when the group is public. For example, a
        // non-owner in a private group gets canEdit false.
        boolean canEdit = EMClient.getInstance().getCurrentUser().equals(group.getOwner()) || group.isPublic();
        memberAdapter = new GroupMemberAdapter(self, canEdit, memberListener);
        memberGrid.setAdapter(memberAdapter);
    }

    /**
     * Fetches fresh group data from the server rather than the cache used by loadGroupInfo and
     * rebuilds members from the returned ids. On the UI thread it hands the list to the adapter
     * and switches to the success view; a server error switches to the error view instead.
     */
    private void loadMembers() {
        ChatManager.getInstance()
                .getExecutor()
                .execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            //从服务器获取最新群数据
                            EMGroup fresh = EMClient.getInstance()
                                    .groupManager()
                                    .getGroupFromServer(group.getGroupId());
                            List<String> memberIds = fresh.getMembers();
                            // Any non-null list passes this check, so even an empty one replaces
                            // members, while a null list leaves the previous members in place.
                            if (memberIds != null && memberIds.size() >= 0) {
                                members = new ArrayList<UserInfo>();
                                for (String hxid : memberIds) {
                                    // Each member starts as a UserInfo built only from its id.
                                    UserInfo member = new UserInfo(hxid);
                                    members.add(member);
                                }
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // members is written on the executor thread and read here
                                    // after being posted to the UI thread.
                                    memberAdapter.setMembers(members);
                                    viewState = 3;
                                    updateStateVisibility();
                                }
                            });
                        } catch (HyphenateException e) {
                            e.printStackTrace();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DoctorDataHelper.showToast(self, "获取群信息失败" + e.toString());
                                    viewState = 2;
                                    updateStateVisibility();
                                }
                            });

                        }
                    }
                });
    }

    /**
     * Used by the error view's reload button. It shows the loading view, then repeats the full
     * load, rebuilding the adapter as well as refetching members.
     */
    private void reload() {
        viewState = 1;
        updateStateVisibility();
        loadData();
    }

    /**
     * 群主操作，解散群
     * 成员操作，退出群
     */
    private void dismissOrLeaveGroup() {
        //根据环信群信息来判断
        if(EMClient.getInstance().getCurrentUser().equals(group.getOwner())){
            // The current login is compared with the group's owner: the owner destroys the group
            // for everyone, and anyone else only leaves it.
            destroyGroup();
        }else{
            leaveGroup();
        }
    }

    /**
     * On success the exit broadcast goes out and the screen closes; on failure only a toast shows
     * and the screen stays open.
     */
    private void leaveGroup() {
        ChatManager.getInstance()
                .getExecutor()
                .execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            EMClient.getInstance().groupManager().leaveGroup(group.getGroupId());
                            sendExitGroupBroadcast();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DoctorDataHelper.showToast(self, "退群成功");
                                    finish();
                                }
                            });
                        } catch (HyphenateException e) {
                            e.printStackTrace();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DoctorDataHelper.showToast(self, "退群失败" + e.toString());
                                }
                            });
                        }
                    }
                });
    }

    /**
     * Same flow as leaveGroup, but it removes the whole group on the server.
     */
    private void destroyGroup() {
        ChatManager.getInstance()
                .getExecutor()
                .execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            EMClient.getInstance().groupManager().destroyGroup(group.getGroupId());
                            sendExitGroupBroadcast();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DoctorDataHelper.showToast(self, "解散群成功");
                                    finish();
                                }
                            });

                        } catch (HyphenateException e) {
                            e.printStackTrace();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DoctorDataHelper.showToast(self, "解散群失败" + e.toString());
                                }
                            });
                        }
                    }
                });
    }

    /**
     * Must run before addStateViews, because titleView and contentLayout found here are used while
     * the success view is built.
     */
    public void initViews() {
        contentLayout = (FrameLayout) findViewById(R.id.framelayout_content);
        titleView = (TextView) findViewById(R.id.page_title);
        backButton = (ImageView) findViewById(R.id.finish_back);
        DoctorDataHelper.setStatusBarColor(self);
    }

    /**
     * Creates each state view once. The first updateStateVisibility shows the loading view, since
     * viewState starts at 1, unless the member fetch has already switched it.
     */
    public void addStateViews() {
        if (loadingView == null) {
            loadingView = createLoadingView();
            contentLayout.addView(loadingView);
        }
        if (errorView == null) {
            errorView = createErrorView();
            contentLayout.addView(errorView);
        }
        if (successView == null) {
            successView = createSuccessView();
            contentLayout.addView(successView);
        }
        updateStateVisibility();
    }

    /************************************ child view generator *********************************************/
    public View createLoadingView() {
        View view = AppContextUtils.inflateView(R.layout.layout_loading);
        return view;
    }

    public View createErrorView() {
        View view = AppContextUtils.inflateView(R.layout.layout_error);
        // The reload button is wired here, so a reload is available as soon as the error view
        // exists.
        reloadButton = (TextView) view.findViewById(R.id.btn_reload);
        reloadButton.setOnClickListener(this);
        return view;
    }

    public View createSuccessView() {
        // The grid and the dismiss and edit views are looked up before loadData and bindListeners,
        // which both use them. Loading starts while the view is still being built, before it is
        // added to contentLayout.
        View view = AppContextUtils.inflateView(R.layout.group_detail_layout_success);
        memberGrid = (GridView) view.findViewById(R.id.gv_groupdetail);
        groupDismissView = view.findViewById(R.id.group_dismiss);
        editNameView = view.findViewById(R.id.edit_groupName);
        loadData();
        bindListeners();
        return view;
    }

    /********************************* data loading *********************************************/
    public void loadData() {
        loadGroupInfo();
        setupAdapter();
        loadMembers();
    }

    /*********************************** 事件监听 *************************************************/
    public void bindListeners() {
        // Any touch-down on the grid leaves delete mode and redraws it. Returning false lets the
        // grid still handle the same touch, such as an item tap.
        memberGrid.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (memberAdapter.isDeleteMode()) {
                            memberAdapter.setDeleteMode(false);
                            memberAdapter.notifyDataSetChanged();
                        }
                        break;
                }
                return false;
            }
        });
        editNameView.setOnClickListener(this);
        groupDismissView.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only resultCode is tested; the picker started with request code 2 is the only screen
        // this class starts for a result.
        if (resultCode == RESULT_OK) {
            //获取被选中的contact并添加到当前的group中
            final String[] members = data.getStringArrayExtra("members");
            ChatManager.getInstance()
                    .getExecutor()
                    .execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // On success the screen closes rather than reloading the grid.
                                EMClient.getInstance()
                                        .groupManager()
                                        .addUsersToGroup(group.getGroupId(), members);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(GroupDetailActivity.this, "发送邀请成功", Toast.LENGTH_SHORT).show();
                                        finish();
                                    }
                                });
                            } catch (HyphenateException e) {
                                e.printStackTrace();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(GroupDetailActivity.this, "发送邀请失败" + e.toString(), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    });

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.finish_back:
                finish();
                break;
            //编辑群名
            case R.id.edit_groupName:
                // The edit screen gets the name and id under the keys groupname and groupid, not
                // the group_id key used elsewhere.
                Intent intent = new Intent(self, EditGroupNameActivity.class);
                intent.putExtra("groupname", group.getGroupName()+"");
                intent.putExtra("groupid", group.getGroupId()+"");
                startActivity(intent);
                break;
            case R.id.group_dismiss:
                dismissOrLeaveGroup();
                break;
            case R.id.btn_reload:
                reload();
                break;
            default:
                break;
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_detail);
        MyApplication myapp = (MyApplication) getApplication();
        myapp.addActivity(this);
        // initViews must come first, because addStateViews builds the success view, whose loading
        // code writes to titleView.
        initViews();
        addStateViews();
    }

    @Override
    public void onPause() {
        super.onPause();
        com.analytics.agent.PageStatistics.onPause(self);
    }

    @Override
    public void onResume() {
        super.onResume();
        com.analytics.agent.PageStatistics.onResume(self);

        // group stays null until loadGroupInfo finds an id. Re-reading the name here shows the
        // held group's current name whenever the screen returns to the front, such as after the
        // edit screen closes.
        if(group!=null){
            titleView.setText(group.getGroupName()+"");
        }
    }
}
