/*
 * A custom chat row that keeps the parent's bubble text and sets a fixed title. Tapping the bubble
 * opens PatientJudgeActivity.
 */
package com.hyphenate.easeui.widget.chatrow;

import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

import com.hyphenate.chat.EMMessage;
import com.qualezo.treatmentsystem.activity.PatientJudgeActivity;

/**
 * 邀请评价消息，点击查看患者评价。
 */
public class EaseChatRowAppraise extends EaseChatRowCustom {

    public EaseChatRowAppraise(Context context, EMMessage message, int position, BaseAdapter adapter) {
        super(context, message, position, adapter);
    }

    @Override
    protected void onSetUpView() {
        super.onSetUpView();
        titleView.setText("邀请评价");
    }

    @Override
    protected void onBubbleClick() {
        // The intent carries no extras, so the opened screen gets nothing about this message.
        context.startActivity(new Intent(context, PatientJudgeActivity.class));
    }
}
