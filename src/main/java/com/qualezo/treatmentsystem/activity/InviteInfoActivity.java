/*
 * Shows the signed-in user's stored contact invitations and lets them accept or refuse each one.
 * onCreate finds the views, then addStateViews adds an empty-state view and a list view to one
 * frame. Building the list view sets up the adapter, loads invitations from the local invite DAO,
 * registers a local broadcast receiver and resets the new-friend counter. The state field picks
 * the visible child: 2 shows the empty view, 4 shows the list, and any other value hides both.
 * Accept and refuse run chat SDK and database work on ChatManager's executor and post UI work back
 * with runOnUiThread.
 */
package com.qualezo.treatmentsystem.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.hyphenate.chat.EMClient;
import com.hyphenate.exceptions.HyphenateException;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;
import com.lzy.okhttputils.request.PostRequest;
import com.qualezo.treatmentsystem.R;
import com.qualezo.treatmentsystem.adapter.InviteAdapter;
import com.qualezo.treatmentsystem.application.MyApplication;
import com.qualezo.treatmentsystem.chat.ChatManager;
import com.qualezo.treatmentsystem.data.model.InviteMessage;
import com.qualezo.treatmentsystem.config.ExtraKeys;
import com.qualezo.treatmentsystem.util.AppContextUtils;
import com.qualezo.treatmentsystem.util.DialogUtils;
import com.qualezo.treatmentsystem.util.DoctorDataHelper;
import com.qualezo.treatmentsystem.util.ImPrefs;
import com.qualezo.treatmentsystem.util.UserInfoPrefs;

import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Is its own click listener, which serves only the back button; list rows use a separate item
 * listener.
 */
public class InviteInfoActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Lets anonymous inner classes pass the activity as a Context without writing
     * InviteInfoActivity.this.
     */
    private InviteInfoActivity self = this;
    private TextView titleView;
    public View emptyView;
    public View successView;
    // ListView 的总父容器
    public FrameLayout contentLayout;
    /**
     * Starts at 0, which hides both state views until loadInvites sets 2 (empty) or 4 (list).
     */
    public int state;
    private UserInfoPrefs prefs;
    private Dialog loadingDialog;
    private ListView inviteListView;
    private List<InviteMessage> invites;
    private InviteAdapter inviteAdapter;
    private ImageView backButton;
    private LocalBroadcastManager localBroadcastManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_info);
        // 收集需要关闭的activity
        MyApplication myApplication = (MyApplication) getApplication();
        myApplication.addActivity(this);
        // Must run before addStateViews, because createSuccessView goes on to use titleView,
        // backButton and contentLayout.
        initViews();
        addStateViews();
    }

    /**
     * 初始化状态页面
     */
    public void addStateViews() {
        // The null checks let repeated calls add each state view to the frame once.
        if (emptyView == null) {
            emptyView = createEmptyView();
            contentLayout.addView(emptyView);
        }
        if (successView == null) {
            successView = createSuccessView();
            contentLayout.addView(successView);
        }
        // Needed even though loadInvites already ran. loadInvites runs inside createSuccessView,
        // when only emptyView exists, so it could not set successView's visibility. For example,
        // with 3 invitations, state becomes 4 and emptyView is hidden, but successView only
        // becomes visible here.
        updateViewVisibility();
    }

    /**
     * ListView 为空时整个视图内容
     */
    public View createEmptyView() {
        View view = AppContextUtils.inflateView(R.layout.layout_empty_record);
        return view;
    }

    /**
     * ListView 有数据时整个视图内容
     */
    public View createSuccessView() {
        View view = AppContextUtils.inflateView(R.layout.invite_layout_success);
        inviteListView = (ListView) view.findViewById(R.id.lv_invite);
        // initData depends on inviteListView from the previous line, and it also sets prefs, which
        // loadInvites reads. So both calls have to come after the inflate.
        initData();
        initListeners();
        return view;
    }

    private void updateViewVisibility() {
        if (emptyView != null) {
            emptyView.setVisibility(state == 2 ? View.VISIBLE : View.GONE);
        }
        if (successView != null) {
            successView.setVisibility(state == 4 ? View.VISIBLE : View.GONE);
        }
    }

    // 加载通知列表
    private void loadInvites() {
        // When the user is not logged in, the method returns before changing state or the adapter,
        // so the current views stay as they are.
        if (prefs.getBoolean("isLogin")) {
            invites = ChatManager.getInstance().getDatabaseManager().getInviteDao().getAllInvites();
        } else {
            return;
        }
        // A null result leaves state and the list unchanged.
        if (null != invites) {
            int size = invites.size();
            if (size != 0) {
                state = 4;
                updateViewVisibility();
                // The row click handler indexes this same invites field, so a row position refers
                // to the list that was last loaded.
                inviteAdapter.setInvites(invites);
            } else {
                state = 2;
                updateViewVisibility();
            }
        }
    }

    public void initViews() {
        titleView = (TextView) findViewById(R.id.page_title);
        backButton = (ImageView) findViewById(R.id.finish_back);
        contentLayout = (FrameLayout) findViewById(R.id.framelayout_content);
        // 状态栏颜色
        DoctorDataHelper.setStatusBarColor(self);
    }

    public void initData() {
        prefs = UserInfoPrefs.getInstance();
        titleView.setText("新的朋友");

        // 初始化ListView的适配器
        inviteAdapter = new InviteAdapter(this, inviteListener);
        // The adapter gets inviteListener, so the accept and refuse buttons in each row call back
        // into this activity.
        inviteListView.setAdapter(inviteAdapter);

        // 加载邀请列表
        loadInvites();

        // This runs once, because successView is built only once. The receiver is unregistered in
        // onDestroy.
        localBroadcastManager = LocalBroadcastManager.getInstance(self);
        // 注册广播接收者
        localBroadcastManager.registerReceiver(inviteChangedReceiver, new IntentFilter("contact_invite_changed"));

        // 重置新朋友标记
        ImPrefs.getInstance().put("contactnewfriend", 0);
    }

    public void initListeners() {
        backButton.setOnClickListener(this);
        inviteListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(self, DoctorProfileActivity.class);
                // position indexes the most recently loaded invites list.
                InviteMessage inviteMessage = invites.get(position);
                // A group invitation opens the inviter's profile; otherwise the sender's chat id
                // is used.
                String userId = inviteMessage.getGroup() != null ? inviteMessage.getGroup().getInvitePerson() : inviteMessage.getUser().getHxid();
                intent.putExtra(ExtraKeys.hxAccountKey, userId);
                intent.putExtra(ExtraKeys.clickTypeKey, "invite");
                InviteMessage.InviteStatus inviteStatus = inviteMessage.getStatus();
                // The profile is opened as a friend when the invitation was accepted by either
                // side.
                if (inviteStatus == InviteMessage.InviteStatus.INVITE_ACCEPT || inviteStatus == InviteMessage.InviteStatus.INVITE_ACCEPT_BY_PEER) {
                    intent.putExtra(ExtraKeys.isFriendKey, true);
                }
                startActivity(intent);
            }
        });
    }

    // 邀请操作Listener
    private InviteAdapter.InviteActionListener inviteListener = new InviteAdapter.InviteActionListener() {
        @Override
        public void onAccept(final InviteMessage invite) {
            // 发送同意好友邀请
            loadingDialog = DialogUtils.showLoadingDialog(self);
            // The SDK accept and the database update run off the UI thread. Views, toasts and the
            // HTTP call are then posted back to the UI thread.
            ChatManager.getInstance().getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        EMClient.getInstance().contactManager().acceptInvitation(invite.getUser().getHxid());
                        // The local status changes only after the SDK accept returns. A
                        // HyphenateException skips it and goes to the failure toast.
                        ChatManager.getInstance().getDatabaseManager().getInviteDao().updateStatus(InviteMessage.InviteStatus.INVITE_ACCEPT, invite.getUser().getHxid());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Tells the app server about the new friend, sending the stored
                                // token as a header and the sender's chat id as hxAccount.
                                PostRequest postRequest = OkHttpUtils.post("https://clinic.example:8443/api/doctor/imUser/addFriends.do");
                                postRequest.headers("token", prefs.getString("token"));
                                postRequest
                                        .params("hxAccount", invite.getUser().getHxid())
                                        .execute(new StringCallback() {
                                            @Override
                                            public void onResponse(boolean isFromCache, String s, Request request, Response response) {
                                                try {
                                                    JSONObject object = new JSONObject(s);
                                                    String result = object.getString("result");
                                                    // On success the list is reloaded, so the row shows
                                                    // its new status. An illegalLogin detail clears
                                                    // isLogin and opens the login screen. Other details
                                                    // only close the dialog below.
                                                    if ("success".equals(result)) {
                                                        DoctorDataHelper.showToast(self, "接受了邀请");
                                                        loadInvites();
                                                    } else {
                                                        String detail = object.getString("detail");
                                                        if ("illegalLogin".equals(detail)) {
                                                            loadingDialog.dismiss();
                                                            DoctorDataHelper.showToast(self, "账号过期，请重新登录");
                                                            prefs.putBoolean("isLogin", false);
                                                            startActivity(new Intent(self, LoginActivity.class));
                                                        } else if ("unknownError".equals(detail)) {
                                                            loadingDialog.dismiss();
                                                            DoctorDataHelper.showToast(self, "服务器开小差去了，马上回来！");
                                                        }
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                                // Reached after every parse outcome, so the dialog
                                                // closes even when the JSON cannot be read.
                                                loadingDialog.dismiss();
                                            }

                                            @Override
                                            public void onError(boolean isFromCache, Call call, Response response, Exception e) {
                                                // 关闭对话框
                                                if (loadingDialog.isShowing()) {
                                                    loadingDialog.dismiss();
                                                }
                                                DoctorDataHelper.showToast(self, "网络连接错误，请检查您的网络设置");
                                            }
                                        });
                            }
                        });
                    } catch (HyphenateException e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingDialog.dismiss();
                                DoctorDataHelper.showToast(self, "接受邀请失败");
                            }
                        });
                    }
                }
            });
        }

        @Override
        public void onRefuse(final InviteMessage invite) {
            // 拒绝邀请
            ChatManager.getInstance().getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // 拒绝好友请求
                        EMClient.getInstance().contactManager().declineInvitation(invite.getUser().getHxid());
                        // 拒绝成功之后，删除此邀请信息
                        ChatManager.getInstance().getDatabaseManager().getInviteDao().deleteInvite(invite.getUser().getHxid());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(self, "拒绝成功了", Toast.LENGTH_SHORT).show();
                                // 刷新邀请列表
                                loadInvites();
                            }
                        });
                    } catch (HyphenateException e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(self, "拒绝失败了", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            });
        }
    };

    @Override
    public void onClick(View v) {
        // Only the back button is handled here.
        switch (v.getId()) {
            case R.id.finish_back:
                // 销毁当前页面
                finish();
                break;
        }
    }

    // 更新邀请列表广播通知接收
    private BroadcastReceiver inviteChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any "contact_invite_changed" local broadcast reloads the list from the database.
            loadInvites();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 移除广播
        localBroadcastManager.unregisterReceiver(inviteChangedReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The page-statistics pause and resume calls are paired, one in each lifecycle method.
        com.analytics.agent.PageStatistics.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        com.analytics.agent.PageStatistics.onResume(this);
    }
}
