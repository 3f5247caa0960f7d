/*
 * Builds the message tab: a header with three entry buttons, then a list of chat conversations
 * sorted newest first. refresh() rebuilds the list from the chat SDK's in-memory conversations and
 * adds their unread counts into HomeActivity's badge. It runs on resume, after a background
 * reload, and whenever the registered message listener fires. The listener is added in
 * onCreateView and removed in onDestroyView, and every refresh from a callback is posted to the UI
 * thread because it touches views.
 */
package com.qualezo.treatmentsystem.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.qualezo.treatmentsystem.R;
import com.qualezo.treatmentsystem.activity.ChatActivity;
import com.qualezo.treatmentsystem.activity.HomeActivity;
import com.qualezo.treatmentsystem.activity.ReturnVisitActivity;
import com.qualezo.treatmentsystem.activity.SystemMessageActivity;
import com.qualezo.treatmentsystem.activity.TransferRecordActivity;
import com.qualezo.treatmentsystem.chat.ChatManager;
import com.qualezo.treatmentsystem.config.ExtraKeys;
import com.qualezo.treatmentsystem.util.DateUtils;
import com.qualezo.treatmentsystem.util.UserInfoPrefs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 消息：顶部是系统消息、转诊记录、复诊记录入口，下面是会话列表（最新的在前），未读总数显示在HomeActivity的消息红点上。
 */
public class MessageFragment extends Fragment implements View.OnClickListener {
    /**
     * Set in onCreateView. refresh and the adapter use it for the badge views and for inflating
     * rows, so neither may run before that.
     */
    private HomeActivity activity;
    private UserInfoPrefs userSession = UserInfoPrefs.getInstance();
    /**
     * Shared by refresh, the adapter and the click handler. refresh clears and refills it, so a
     * list position stays valid only until the next refresh.
     */
    private List<EMConversation> conversations = new ArrayList<>();
    private BaseAdapter adapter;
    private ListView listView;

    /**
     * One reusable task, posted with runOnUiThread from both the message listener and the
     * background reload.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };

    private EMMessageListener messageListener = new EMMessageListener() {
        @Override
        public void onMessageReceived(List<EMMessage> messages) {
            // getActivity() is null once the fragment is detached, and then the refresh is
            // skipped.
            if (getActivity() != null) {
                getActivity().runOnUiThread(refreshTask);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (HomeActivity) getActivity();
        View view = inflater.inflate(R.layout.fragment_message, container, false);
        listView = (ListView) view.findViewById(R.id.message_list);
        View header = inflater.inflate(R.layout.message_header, listView, false);
        header.findViewById(R.id.message_system).setOnClickListener(this);
        header.findViewById(R.id.message_transfer).setOnClickListener(this);
        header.findViewById(R.id.message_visit).setOnClickListener(this);
        listView.addHeaderView(header);
        adapter = new ConversationAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The header takes list position 0, so with one header, position 1 maps to
                // conversations index 0. A tap on the header gives a negative index and returns
                // here.
                int index = position - listView.getHeaderViewsCount();
                if (index < 0) {
                    return;
                }
                EMConversation conversation = conversations.get(index);
                Intent intent = new Intent(activity, ChatActivity.class);
                intent.putExtra("userId", conversation.conversationId());
                // chatType 2 marks a group conversation and 1 a one-to-one chat.
                intent.putExtra("chatType", isGroup(conversation) ? 2 : 1);
                startActivity(intent);
            }
        });
        // Registered once per created view and removed in onDestroyView, so each view lifecycle
        // adds and drops exactly one registration.
        EMClient.getInstance().chatManager().addMessageListener(messageListener);
        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.message_system:
                startActivity(new Intent(activity, SystemMessageActivity.class));
                break;
            case R.id.message_transfer:
                startActivity(new Intent(activity, TransferRecordActivity.class));
                break;
            case R.id.message_visit:
                startActivity(new Intent(activity, ReturnVisitActivity.class));
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The reload flag is cleared before the load starts, so later resumes skip the disk load
        // until something sets the flag again.
        if (userSession.getBoolean("isLogin") && userSession.getBoolean(ExtraKeys.isMessageRefreshKey)) {
            userSession.putBoolean(ExtraKeys.isMessageRefreshKey, false);
            // loadAllConversations runs on ChatManager's executor, off the UI thread. The refresh
            // it posts afterwards shows the conversations it loaded.
            ChatManager.getInstance().getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    EMClient.getInstance().chatManager().loadAllConversations();
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(refreshTask);
                    }
                }
            });
        }
        // Shows the conversations already in memory right away, without waiting for the background
        // load.
        refresh();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EMClient.getInstance().chatManager().removeMessageListener(messageListener);
    }

    private boolean isGroup(EMConversation conversation) {
        return conversation.getType() == EMConversation.EMConversationType.GroupChat;
    }

    /**
     * 重新读取会话并按最后一条消息的时间倒序，同时更新消息红点。未登录时不做任何事。
     */
    private void refresh() {
        if (!userSession.getBoolean("isLogin")) {
            return;
        }
        conversations.clear();
        int unread = 0;
        for (EMConversation conversation : EMClient.getInstance().chatManager().getAllConversations().values()) {
            // Conversations with no last message are left out of both the list and the unread
            // total. This also means the comparator's getLastMessage calls never see null.
            if (conversation.getLastMessage() != null) {
                conversations.add(conversation);
                unread += conversation.getUnreadMsgCount();
            }
        }
        Collections.sort(conversations, new Comparator<EMConversation>() {
            @Override
            public int compare(EMConversation a, EMConversation b) {
                long timeA = a.getLastMessage().getMsgTime();
                long timeB = b.getLastMessage().getMsgTime();
                // Sorts by descending time. With timeA 200 and timeB 100 it returns -1, so a comes
                // first; equal times return 0.
                return timeA == timeB ? 0 : (timeA > timeB ? -1 : 1);
            }
        });
        adapter.notifyDataSetChanged();
        // The count text is set only when the total is nonzero; at zero the badge is only hidden.
        if (unread != 0) {
            activity.messageRedDot.setVisibility(View.VISIBLE);
            activity.messageNewNumber.setText(unread + "");
        } else {
            activity.messageRedDot.setVisibility(View.INVISIBLE);
        }
    }

    private class ConversationAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return conversations.size();
        }

        @Override
        public Object getItem(int position) {
            return conversations.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = View.inflate(activity, R.layout.message_item, null);
            ImageView avatar = (ImageView) view.findViewById(R.id.message_avatar);
            TextView name = (TextView) view.findViewById(R.id.message_name);
            TextView content = (TextView) view.findViewById(R.id.message_content);
            TextView time = (TextView) view.findViewById(R.id.message_time);
            TextView unread = (TextView) view.findViewById(R.id.message_unread);
            EMConversation conversation = conversations.get(position);
            String id = conversation.conversationId();
            // A group row shows the group name, or the conversation id when the group manager
            // returns no group. A one-to-one row first shows the id as its name, then passes the
            // avatar and name views to EaseUserUtils.
            if (isGroup(conversation)) {
                EMGroup group = EMClient.getInstance().groupManager().getGroup(id);
                name.setText(group != null ? group.getGroupName() : id);
            } else {
                name.setText(id);
                EaseUserUtils.setUserAvatarName(activity, id, avatar, name);
            }
            EMMessage last = conversation.getLastMessage();
            // The preview reads the last message's body as an EMTextMessageBody.
            content.setText(((EMTextMessageBody) last.getBody()).getMessage());
            // The message time is passed to DateUtils.formatRelativeTime as a decimal string.
            time.setText(DateUtils.formatRelativeTime(String.valueOf(last.getMsgTime())));
            int count = conversation.getUnreadMsgCount();
            // At zero the unread badge is removed from the layout; otherwise it is shown. Its text
            // is set in both cases.
            unread.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
            unread.setText(count + "");
            return view;
        }
    }
}
