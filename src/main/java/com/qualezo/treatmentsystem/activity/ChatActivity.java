/*
 * Hosts the chat fragment for one conversation and connects its callbacks to the app's other
 * screens. initFragment hands the intent extras to the fragment and reads the peer id and chat
 * type. initListeners must run after it, since it needs those values to install the fragment
 * listener, the transfer listener and, for chat type 2, a group-exit receiver. A message's
 * "MsgType" attribute decides both what tapping its bubble opens and which row class
 * CustomRowProvider draws it with. Quick replies come back through onActivityResult and are sent
 * as plain text.
 */
package com.qualezo.treatmentsystem.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.ui.EaseChatFragment;
import com.hyphenate.easeui.widget.chatrow.EaseChatRow;
import com.hyphenate.easeui.widget.chatrow.EaseChatRowAppraise;
import com.hyphenate.easeui.widget.chatrow.EaseChatRowCaseFile;
import com.hyphenate.easeui.widget.chatrow.EaseChatRowThankDoctor;
import com.hyphenate.easeui.widget.chatrow.EaseCustomChatRowProvider;
import com.qualezo.treatmentsystem.R;
import com.qualezo.treatmentsystem.application.MyApplication;
import com.qualezo.treatmentsystem.config.ExtraKeys;
import com.qualezo.treatmentsystem.util.DoctorDataHelper;

/**
 * 聊天界面
 */
public class ChatActivity extends AppCompatActivity {

    private ChatActivity self = this;

    /**
     * Row type ids for the six custom rows, one received and one sent per message kind;
     * getCustomChatRowType returns 0 for messages this provider does not draw.
     */
    private int caseFileRecvType = 1;
    private int caseFileSendType = 2;
    private int inviteRecvType = 3;
    private int inviteSendType = 4;
    private int thankRecvType = 5;
    private int thankSendType = 6;

    /**
     * Used as the recipient of every message sent here, as the group_id passed to
     * GroupDetailActivity, and as the id matched against exit broadcasts.
     */
    private String chatUserId;
    private LocalBroadcastManager broadcastManager;
    private BroadcastReceiver broadcastReceiver;

    private EaseChatFragment chatFragment;

    private String chatImage;
    private String chatNickname;
    /**
     * Read from the "chatType" extra; the value 2 turns on the group-exit receiver.
     */
    private int chatType;


    /**
     * 沉浸式状态栏的效果
     */
    public void initStatusBar() {
        DoctorDataHelper.setStatusBarColor(self);
    }

    /**
     * 初始化Fragment的过程
     */
    public void initFragment() {
        chatFragment = new EaseChatFragment();

        chatUserId = getIntent().getStringExtra("userId");
        chatImage = getIntent().getStringExtra("chatimage");
        chatNickname = getIntent().getStringExtra("chatnickname");
        // getExtras() returns null when the intent carries no extras, so the caller must supply at
        // least one; a missing "chatType" key reads as 0.
        chatType = getIntent().getExtras().getInt("chatType");

        // The fragment receives the whole extras bundle, including userId and chatType.
        chatFragment.setArguments(getIntent().getExtras());
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_chat, chatFragment).commit();
        // 初始化群组信息接收广播
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    /**
     * 添加EaseChatFragment监听器，处理相关界面跳转
     */
    public void initListeners() {
        //此监听器中提供的回调方法实现跟踪点击事件等功能，详细 查看EaseChatFragmentHelper类。
        chatFragment.setChatFragmentListener(new EaseChatFragment.EaseChatFragmentHelper() {

            /**
             * 设置消息扩展属性
             * @param message
             */
            @Override
            public void onSetMessageAttributes(EMMessage message) {

            }

            /**
             * 对头像点击事件的处理
             * @param username
             */
            @Override
            public void onAvatarClick(String username) {
                // The avatar's chat account selects the profile, and the click type tells that
                // screen it was opened from a chat.
                Intent intent = new Intent(self, DoctorProfileActivity.class);
                intent.putExtra(ExtraKeys.hxAccountKey, username);
                intent.putExtra(ExtraKeys.clickTypeKey, "chat");
                startActivity(intent);
            }

            /**
             * 对头像长按事件的处理
             * @param s
             */
            @Override
            public void onAvatarLongClick(String s) {

            }

            /**
             * 消息框点击事件处理
             * @param message
             * @return
             */
            @Override
            public boolean onMessageBubbleClick(EMMessage message) {
                // For both kinds, MsgContent holds the record id. Physical-exam records go to
                // BodyCheckDetailActivity under the same "casefileid" key that
                // CaseFileDetailActivity reads.
                if ("caseFile".equals(message.getStringAttribute("MsgType", ""))) {
                    String caseFileId = message.getStringAttribute("MsgContent", "");
                    Intent intent = new Intent(self, CaseFileDetailActivity.class);
                    intent.putExtra("casefileid", caseFileId);
                    startActivity(intent);
                } else if ("physicalFile".equals(message.getStringAttribute("MsgType", ""))) {
                    String physicalId = message.getStringAttribute("MsgContent", "");
                    Intent intent = new Intent(self, BodyCheckDetailActivity.class);
                    intent.putExtra("casefileid", physicalId);
                    startActivity(intent);
                }
                // Returns false for every message, including the two kinds handled above.
                return false;
            }

            /**
             * 消息框长按事件处理
             * @param s
             */
            @Override
            public void onMessageBubbleLongClick(EMMessage s) {

            }

            /**
             * 聊天跳转到聊天详情(这里跳转到群聊天详情)
             */
            @Override
            public void onEnterToChatDetails() {
                Intent intent = new Intent(ChatActivity.this, GroupDetailActivity.class);
                // The chat id is passed as the group id.
                intent.putExtra("group_id",chatUserId);
                startActivity(intent);
            }

            /**
             * 处理拓展栏的点击事件
             * @param itemId
             * @param view
             * @return
             */
            @Override
            public boolean onExtendMenuItemClick(int itemId, View view) {
                // 这句话是根据itemId的值判断是标签的哪个位置，直接根据itemId的值就可以知道用户选的是哪个选项
                if (itemId == 3) {// 给病人评价按钮功能
                    // 发送评价
                    EMMessage message = EMMessage.createTxtSendMessage("[邀请评价]", chatUserId);
                    // This MsgType makes CustomRowProvider draw the message with the appraisal row
                    // on both the sending and receiving side.
                    message.setAttribute("MsgType", "invite");
                    chatFragment.sendMessage(message);
                    return true;
                } else if (itemId == 4) {// 快速回复
                    // Request code 100 is matched in onActivityResult, which sends the chosen
                    // text.
                    startActivityForResult(new Intent(self, QuickAnswerActivity.class), 100);
                    return true;
                }
                // Item ids other than 3 and 4 return false.
                return false;
            }

            /**
             * 提供自定义chatrow提供者
             * @return
             */
            @Override
            public EaseCustomChatRowProvider onSetCustomChatRowProvider() {
                return new CustomRowProvider();
            }
        });

        chatFragment.setOnTransferListener(new EaseChatFragment.OnTransferListener() {
            @Override
            public void downTransfer(String patientHxAccount) {
                // Both directions open UpTransferActivity and differ only in the account and in
                // the "transfertype" value, DOWN or UP. The patient name is read from the
                // fragment's title bar.
                Intent intent = new Intent(self, UpTransferActivity.class);
                intent.putExtra(ExtraKeys.hxAccountKey, patientHxAccount);
                intent.putExtra("patientname", chatFragment.titleBar.titleView.getText().toString());
                intent.putExtra("transfertype", "DOWN");
                startActivity(intent);
            }

            @Override
            public void upTransfer(String toAccount) {
                Intent intent = new Intent(self, UpTransferActivity.class);
                intent.putExtra(ExtraKeys.hxAccountKey, toAccount);
                intent.putExtra("patientname", chatFragment.titleBar.titleView.getText().toString());
                intent.putExtra("transfertype", "UP");
                startActivity(intent);
            }
        });

        // When chatType is 2, the screen closes on an "exit_group" broadcast whose "group_id"
        // equals chatUserId. onDestroy unregisters the receiver.
        if (chatType == 2) {
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (chatUserId.equals(intent.getStringExtra("group_id"))) {
                        finish();
                    }
                }
            };
            broadcastManager.registerReceiver(broadcastReceiver, new IntentFilter("exit_group"));
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, another request code or missing data sends nothing.
        if (resultCode == RESULT_OK && requestCode == 100 && data != null) {
            String message = data.getStringExtra(ExtraKeys.quickAnswerKey);
            EMMessage emMessage = EMMessage.createTxtSendMessage(message, chatUserId);
            chatFragment.sendMessage(emMessage);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        ((MyApplication) getApplication()).addActivity(this);
        initStatusBar();
        initFragment();
        initListeners();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver exists only when chatType was 2, so this check keeps other chats from
        // unregistering something never registered.
        if (broadcastReceiver != null) {
            broadcastManager.unregisterReceiver(broadcastReceiver);
        }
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
     * 自定义chatrow提供者
     */
    private final class CustomRowProvider implements EaseCustomChatRowProvider {
        /**
         * 获取自定义chatrow
         *
         * @param message
         * @param position
         * @param adapter
         * @return
         */
        @Override
        public EaseChatRow getCustomChatRow(EMMessage message, int position, BaseAdapter adapter) {
            // Must stay in step with getCustomChatRowType: a message gets a row here exactly when
            // that method gives it a nonzero type.
            if (message.getType() == EMMessage.Type.TXT) {
                if ("caseFile".equals(message.getStringAttribute("MsgType", ""))
                        || "physicalFile".equals(message.getStringAttribute("MsgType", ""))) {// 病历或体检单
                    return new EaseChatRowCaseFile(self, message, position, adapter);
                } else if ("invite".equals(message.getStringAttribute("MsgType", ""))) {// 评价
                    return new EaseChatRowAppraise(self, message, position, adapter);
                } else if ("thankDoctor".equals(message.getStringAttribute("MsgType", ""))) {// 医生感谢
                    EaseChatRowThankDoctor thankRow = new EaseChatRowThankDoctor(self, message, position, adapter);
                    String thankNum = message.getStringAttribute("MsgContent", "");
                    if (!TextUtils.isEmpty(thankNum)) {
                        // Example: MsgContent "5" shows "5医票"; an empty value leaves the row's own
                        // text.
                        thankRow.thank_num.setText(thankNum + "医票");
                    }
                    return thankRow;
                }
            }
            return null;
        }

        /**
         * 自定义chatrow总数
         *
         * @return
         */
        @Override
        public int getCustomChatRowTypeCount() {
            // Six matches the ids 1 to 6 handed out below.
            return 6;
        }

        /**
         * 自定义chatrow的类型
         *
         * @return
         */
        @Override
        public int getCustomChatRowType(EMMessage message) {
            if (message.getType() == EMMessage.Type.TXT) {
                if ("caseFile".equals(message.getStringAttribute("MsgType", ""))
                        || "physicalFile".equals(message.getStringAttribute("MsgType", ""))) {// 病历或体检单
                    // Example: a received caseFile or physicalFile message gives 1, a sent one
                    // gives 2; a sent invite gives 4.
                    return message.direct() == EMMessage.Direct.RECEIVE ? caseFileRecvType : caseFileSendType;
                } else if ("invite".equals(message.getStringAttribute("MsgType", ""))) {// 评价
                    return message.direct() == EMMessage.Direct.RECEIVE ? inviteRecvType : inviteSendType;
                } else if ("thankDoctor".equals(message.getStringAttribute("MsgType", ""))) {// 医生感谢
                    return message.direct() == EMMessage.Direct.RECEIVE ? thankRecvType : thankSendType;
                }
            }
            // Non-text messages and text without a known MsgType get 0, the same cases for which
            // getCustomChatRow returns null.
            return 0;
        }
    }
}
