// Stand-in for the EaseUI kit's EaseChatRow (not served): base of the chat list's rows; avatar and bubble clicks go to the chat helper.
package com.hyphenate.easeui.widget.chatrow;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.R;
import com.hyphenate.easeui.ui.EaseChatFragment;
import com.hyphenate.easeui.utils.EaseUserUtils;

public abstract class EaseChatRow extends LinearLayout {
    protected Context context;
    protected LayoutInflater inflater;
    protected EMMessage message;
    protected BaseAdapter adapter;
    protected ImageView userAvatarView;
    protected View bubbleLayout;
    protected EaseChatFragment.EaseChatFragmentHelper itemClickListener;
    private String avatarUser;

    public EaseChatRow(Context context, EMMessage message, int position, BaseAdapter adapter) {
        super(context);
        this.context = context;
        this.message = message;
        this.adapter = adapter;
        inflater = LayoutInflater.from(context);
        onInflateView();
        userAvatarView = (ImageView) findViewById(R.id.iv_userhead);
        bubbleLayout = findViewById(R.id.bubble);
        onFindViewById();
        // Each listener reads itemClickListener only when the tap comes, so a tap before setUpView
        // meets a null helper and throws here; EaseUI's row checks for null first and then ignores
        // the tap.
        userAvatarView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClickListener.onAvatarClick(EaseChatRow.this.message.getFrom());
            }
        });
        userAvatarView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                itemClickListener.onAvatarLongClick(EaseChatRow.this.message.getFrom());
                return true;
            }
        });
        bubbleLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!itemClickListener.onMessageBubbleClick(EaseChatRow.this.message)) {
                    onBubbleClick();
                }
            }
        });
        bubbleLayout.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                itemClickListener.onMessageBubbleLongClick(EaseChatRow.this.message);
                return true;
            }
        });
    }

    public void setUpView(EMMessage message, EaseChatFragment.EaseChatFragmentHelper itemClickListener) {
        this.message = message;
        this.itemClickListener = itemClickListener;
        // This stub loads the avatar again only when the sender differs from the row's last one,
        // whereas EaseUI sets it on every setUpView.
        if (!TextUtils.equals(avatarUser, message.getFrom())) {
            avatarUser = message.getFrom();
            userAvatarView.setImageResource(R.drawable.ease_default_avatar);
            EaseUserUtils.setUserAvatarName(context, avatarUser, userAvatarView);
        }
        onSetUpView();
    }

    /** Inflates the row's layout into this view; the layout holds an ImageView iv_userhead and a View bubble. */
    protected abstract void onInflateView();

    protected abstract void onFindViewById();

    /** Shows this.message in the row's own views. */
    protected abstract void onSetUpView();

    /** A bubble tap that the chat helper's onMessageBubbleClick left unhandled. */
    protected abstract void onBubbleClick();
}
