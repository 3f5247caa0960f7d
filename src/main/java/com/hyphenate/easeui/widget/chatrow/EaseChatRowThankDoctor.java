/*
 * A custom chat row that adds a count field to the shared bubble. The field is found after the
 * parent's views, made visible, and filled from the MsgContent attribute with a fixed suffix.
 */
package com.hyphenate.easeui.widget.chatrow;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.R;

/**
 * 患者感谢医生的消息，thank_num显示赠送的医票。
 */
public class EaseChatRowThankDoctor extends EaseChatRowCustom {
    public TextView thank_num;

    public EaseChatRowThankDoctor(Context context, EMMessage message, int position, BaseAdapter adapter) {
        super(context, message, position, adapter);
    }

    @Override
    protected void onFindViewById() {
        // super must run first so that titleView and contentView are set before this row uses
        // them.
        super.onFindViewById();
        thank_num = (TextView) findViewById(R.id.thank_num);
        // Only this row type makes the view visible; other custom rows never change it.
        thank_num.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onSetUpView() {
        super.onSetUpView();
        titleView.setText("感谢医生");
        String thankNum = message.getStringAttribute("MsgContent", "");
        // A missing or empty MsgContent leaves thank_num with its layout text; a value of "20"
        // shows as "20医票".
        if (!TextUtils.isEmpty(thankNum)) {
            thank_num.setText(thankNum + "医票");
        }
    }
}
