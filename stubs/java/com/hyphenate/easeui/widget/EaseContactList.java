// Stand-in for the EaseUI kit's EaseContactList (not served): the contact ListView, holding its adapter.
package com.hyphenate.easeui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.hyphenate.easeui.adapter.EaseContactAdapter;

public class EaseContactList extends ListView {
    public EaseContactAdapter adapter;

    public EaseContactList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
