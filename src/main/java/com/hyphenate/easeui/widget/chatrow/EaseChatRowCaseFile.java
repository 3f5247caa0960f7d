/*
 * A custom chat row whose title depends on the message's MsgType attribute. It inherits the
 * parent's empty onBubbleClick.
 */
package com.hyphenate.easeui.widget.chatrow;

import android.content.Context;
import android.widget.BaseAdapter;

import com.hyphenate.chat.EMMessage;

/**
 * 病历或体检档案消息，点击由ChatActivity打开详情。
 */
public class EaseChatRowCaseFile extends EaseChatRowCustom {

    public EaseChatRowCaseFile(Context context, EMMessage message, int position, BaseAdapter adapter) {
        super(context, message, position, adapter);
    }

    @Override
    protected void onSetUpView() {
        super.onSetUpView();
        // Only the exact value "physicalFile" picks the first title; any other value, or a missing
        // attribute (default ""), gives the other title.
        titleView.setText("physicalFile".equals(message.getStringAttribute("MsgType", "")) ? "体检档案" : "病历档案");
    }
}
