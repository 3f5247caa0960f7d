/*
 * The shared base for custom chat bubbles. It inflates the sent or received custom layout for this
 * row, looks up a title view and a content view, and fills the content with the message text.
 * Subclasses call super in onSetUpView and then set titleView, and they override onBubbleClick for
 * taps.
 */
package com.hyphenate.easeui.widget.chatrow;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.R;

/**
 * 自定义消息（病历、评价、感谢）的气泡：标题和消息文字。
 */
public abstract class EaseChatRowCustom extends EaseChatRow {
    protected TextView titleView;
    protected TextView contentView;

    public EaseChatRowCustom(Context context, EMMessage message, int position, BaseAdapter adapter) {
        super(context, message, position, adapter);
    }

    @Override
    protected void onInflateView() {
        // The layout is inflated into this row itself, so both layouts must contain
        // tv_custom_title and tv_chatcontent for onFindViewById to find them.
        inflater.inflate(message.direct() == EMMessage.Direct.RECEIVE ? R.layout.ease_row_received_custom : R.layout.ease_row_sent_custom, this);
    }

    @Override
    protected void onFindViewById() {
        // This works only after onInflateView has attached the layout to this row.
        titleView = (TextView) findViewById(R.id.tv_custom_title);
        contentView = (TextView) findViewById(R.id.tv_chatcontent);
    }

    @Override
    protected void onSetUpView() {
        contentView.setText(message.getBody().getMessage());
    }

    @Override
    protected void onBubbleClick() {
    }
}
