// Stand-in for the EaseUI kit's EaseChatFragment (not served): one conversation's messages, a text input sent through the IM client, and the app's custom rows.
package com.hyphenate.easeui.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.R;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.hyphenate.easeui.widget.EaseTitleBar;
import com.hyphenate.easeui.widget.chatrow.EaseChatRow;
import com.hyphenate.easeui.widget.chatrow.EaseChatRowText;
import com.hyphenate.easeui.widget.chatrow.EaseCustomChatRowProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Only text input and text rows here; the kit's fragment also offers voice, image and emoji input
 * and an extendable menu, not two fixed buttons.
 */
public class EaseChatFragment extends Fragment implements EMMessageListener {
    private static final int CHATTYPE_GROUP = 2;
    private static final int ITEM_APPRAISE = 3;
    private static final int ITEM_QUICK_ANSWER = 4;

    public EaseTitleBar titleBar;
    private String toChatUsername;
    private int chatType;
    private EMConversation conversation;
    private ListView listView;
    private EditText inputView;
    private MessageAdapter adapter;
    private EaseChatFragmentHelper chatFragmentHelper;
    private OnTransferListener transferListener;
    private EaseCustomChatRowProvider customChatRowProvider;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ease_fragment_chat, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View view = getView();
        toChatUsername = getArguments().getString("userId");
        chatType = getArguments().getInt("chatType");
        conversation = EMClient.getInstance().chatManager().getConversation(toChatUsername,
                chatType == CHATTYPE_GROUP ? EMConversation.EMConversationType.GroupChat : EMConversation.EMConversationType.Chat, true);

        titleBar = (EaseTitleBar) view.findViewById(R.id.ease_title_bar);
        String nickname = getArguments().getString("chatnickname");
        titleBar.titleView.setText(TextUtils.isEmpty(nickname) ? toChatUsername : nickname);
        view.findViewById(R.id.ease_title_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        if (chatType == CHATTYPE_GROUP) {
            EMGroup group = EMClient.getInstance().groupManager().getGroup(toChatUsername);
            if (group != null) {
                titleBar.titleView.setText(group.getGroupName());
            }
            View detailView = view.findViewById(R.id.ease_title_detail);
            detailView.setVisibility(View.VISIBLE);
            detailView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chatFragmentHelper.onEnterToChatDetails();
                }
            });
        } else {
            EaseUserUtils.setUserNick(toChatUsername, titleBar.titleView);
            View transferView = view.findViewById(R.id.ease_title_transfer);
            EaseUserUtils.setTransferView(toChatUsername, transferView);
            transferView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTransferChoice();
                }
            });
        }

        // Unlike the kit, the helper and its provider are used without null checks. So
        // setChatFragmentListener must be called before this runs, and the provider it returns
        // must not be null, or the adapter fails.
        customChatRowProvider = chatFragmentHelper.onSetCustomChatRowProvider();
        listView = (ListView) view.findViewById(R.id.ease_message_list);
        adapter = new MessageAdapter();
        listView.setAdapter(adapter);
        inputView = (EditText) view.findViewById(R.id.ease_input);
        view.findViewById(R.id.ease_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = inputView.getText().toString();
                if (text.length() > 0) {
                    inputView.setText("");
                    sendMessage(EMMessage.createTxtSendMessage(text, toChatUsername));
                }
            }
        });
        View.OnClickListener menuListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chatFragmentHelper.onExtendMenuItemClick(v.getId() == R.id.ease_menu_appraise ? ITEM_APPRAISE : ITEM_QUICK_ANSWER, v);
            }
        };
        view.findViewById(R.id.ease_menu_appraise).setOnClickListener(menuListener);
        view.findViewById(R.id.ease_menu_quick_answer).setOnClickListener(menuListener);
    }

    private void showTransferChoice() {
        new AlertDialog.Builder(getActivity()).setItems(new String[]{"上转", "下转"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    transferListener.upTransfer(toChatUsername);
                } else {
                    transferListener.downTransfer(toChatUsername);
                }
            }
        }).show();
    }

    @Override
    public void onResume() {
        super.onResume();
        EMClient.getInstance().chatManager().addMessageListener(this);
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        EMClient.getInstance().chatManager().removeMessageListener(this);
    }

    /**
     * Refreshes on any incoming message, whichever conversation it belongs to, and marks this
     * whole conversation read; the kit's fragment first checks the sender or group.
     */
    @Override
    public void onMessageReceived(List<EMMessage> messages) {
        listView.post(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        });
    }

    private void refresh() {
        conversation.markAllMessagesAsRead();
        adapter.messages = conversation.getAllMessages();
        adapter.notifyDataSetChanged();
        listView.setSelection(adapter.getCount() - 1);
    }

    public void sendMessage(EMMessage message) {
        if (chatType == CHATTYPE_GROUP) {
            message.setChatType(EMMessage.ChatType.GroupChat);
        }
        chatFragmentHelper.onSetMessageAttributes(message);
        EMClient.getInstance().chatManager().sendMessage(message);
        refresh();
    }

    public void setChatFragmentListener(EaseChatFragmentHelper chatFragmentHelper) {
        this.chatFragmentHelper = chatFragmentHelper;
    }

    public void setOnTransferListener(OnTransferListener transferListener) {
        this.transferListener = transferListener;
    }

    private class MessageAdapter extends BaseAdapter {
        private List<EMMessage> messages = new ArrayList<EMMessage>();

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public EMMessage getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2 + customChatRowProvider.getCustomChatRowTypeCount();
        }

        /**
         * Only two built-in row types here, 0 for received and 1 for sent text, so a provider's
         * custom type n, counted from 1, becomes n+1. For example, with two custom types, type 2
         * maps to 3 within 0..3, matching getViewTypeCount of 4. The kit's adapter has many more
         * built-in types.
         */
        @Override
        public int getItemViewType(int position) {
            EMMessage message = getItem(position);
            int custom = customChatRowProvider.getCustomChatRowType(message);
            if (custom > 0) {
                return custom + 1;
            }
            return message.direct() == EMMessage.Direct.RECEIVE ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            EMMessage message = getItem(position);
            EaseChatRow row = (EaseChatRow) convertView;
            if (row == null) {
                row = customChatRowProvider.getCustomChatRow(message, position, this);
            }
            if (row == null) {
                row = new EaseChatRowText(getActivity(), message, position, this);
            }
            row.setUpView(message, chatFragmentHelper);
            return row;
        }
    }

    public interface EaseChatFragmentHelper {
        void onSetMessageAttributes(EMMessage message);

        void onEnterToChatDetails();

        void onAvatarClick(String username);

        void onAvatarLongClick(String username);

        boolean onMessageBubbleClick(EMMessage message);

        void onMessageBubbleLongClick(EMMessage message);

        boolean onExtendMenuItemClick(int itemId, View view);

        EaseCustomChatRowProvider onSetCustomChatRowProvider();
    }

    public interface OnTransferListener {
        void upTransfer(String toAccount);

        void downTransfer(String patientHxAccount);
    }
}
