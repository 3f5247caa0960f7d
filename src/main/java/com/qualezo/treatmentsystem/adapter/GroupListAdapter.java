/*
 * Fills a list with group names. setGroups swaps in a new list and asks for a redraw, and getView
 * reuses recycled rows, so only the name text is set on each bind.
 */
package com.qualezo.treatmentsystem.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.hyphenate.chat.EMGroup;
import com.qualezo.treatmentsystem.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的群聊列表适配器。
 */
public class GroupListAdapter extends BaseAdapter {
    private Context context;
    /**
     * Starts out empty so getCount works before setGroups is called.
     */
    private List<EMGroup> groups = new ArrayList<>();

    public GroupListAdapter(Context context) {
        this.context = context;
    }

    public void setGroups(List<EMGroup> groups) {
        // A null list becomes an empty one; any other list is kept as given, not copied, so a
        // caller's later changes show up on the next redraw.
        this.groups = groups == null ? new ArrayList<EMGroup>() : groups;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public Object getItem(int position) {
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row already has the item layout, so it is inflated only when none is handed
        // in.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.group_list_item, null);
        }
        ((TextView) convertView.findViewById(R.id.group_name)).setText(groups.get(position).getGroupName());
        return convertView;
    }
}
