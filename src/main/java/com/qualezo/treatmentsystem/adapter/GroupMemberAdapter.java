/*
 * Backs a member grid. When canEdit is set, two control cells follow the members: an add cell at
 * index members.size() and a delete toggle just after it. The deleteMode flag is shared between
 * the toggle cell and the member cells: the toggle flips it and redraws, and while it is on every
 * member cell shows its delete mark and reports a tap to the listener's onRemoveClick. The add
 * cell clears the flag before calling onAddClick.
 */
package com.qualezo.treatmentsystem.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.hyphenate.easeui.utils.EaseUserUtils;
import com.qualezo.treatmentsystem.R;
import com.qualezo.treatmentsystem.data.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 群成员网格：成员之后，可编辑时再加“添加”和“删除”两格；删除模式下点成员即移除。
 */
public class GroupMemberAdapter extends BaseAdapter {
    private Context context;
    private boolean canEdit;
    private GroupMemberListener listener;
    private List<UserInfo> members = new ArrayList<>();
    private boolean deleteMode;

    public GroupMemberAdapter(Context context, boolean canEdit, GroupMemberListener listener) {
        this.context = context;
        this.canEdit = canEdit;
        this.listener = listener;
    }

    /**
     * A null list is ignored and the current members are kept, but a redraw is still requested.
     */
    public void setMembers(List<UserInfo> members) {
        if (members != null) {
            this.members = members;
        }
        notifyDataSetChanged();
    }

    public boolean isDeleteMode() {
        return deleteMode;
    }

    /**
     * This does not redraw by itself; callers must call notifyDataSetChanged for the delete marks
     * to change.
     */
    public void setDeleteMode(boolean deleteMode) {
        this.deleteMode = deleteMode;
    }

    @Override
    public int getCount() {
        // With three members and canEdit, the count is 5: positions 0–2 are members, 3 is add and
        // 4 is the delete toggle. Without canEdit only the members are counted, so the two other
        // branches in getView are never reached.
        return canEdit ? members.size() + 2 : members.size();
    }

    @Override
    public Object getItem(int position) {
        // The two control cells have no item, so they return null.
        return position < members.size() ? members.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh view is inflated on every call, so click listeners from an earlier bind never
        // carry over to another position.
        View view = View.inflate(context, R.layout.group_member_item, null);
        ImageView avatar = (ImageView) view.findViewById(R.id.member_avatar);
        TextView name = (TextView) view.findViewById(R.id.member_name);
        View delete = view.findViewById(R.id.member_delete);
        if (position < members.size()) {
            final UserInfo member = members.get(position);
            // The account is set as the name first; setUserAvatarName then receives both views for
            // the same account.
            name.setText(member.getHxid());
            EaseUserUtils.setUserAvatarName(context, member.getHxid(), avatar, name);
            delete.setVisibility(deleteMode ? View.VISIBLE : View.GONE);
            // Outside delete mode no click listener is set, so tapping a member does nothing here.
            if (deleteMode) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onRemoveClick(member);
                    }
                });
            }
        } else if (position == members.size()) {
            avatar.setImageResource(android.R.drawable.ic_input_add);
            name.setText("添加");
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Delete mode is switched off before the add callback, but no redraw is
                    // requested here.
                    setDeleteMode(false);
                    listener.onAddClick();
                }
            });
        } else {
            avatar.setImageResource(android.R.drawable.ic_delete);
            name.setText("删除");
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flipping the flag and then redrawing makes every member cell show or hide
                    // its delete mark and gain or lose its remove listener.
                    setDeleteMode(!deleteMode);
                    notifyDataSetChanged();
                }
            });
        }
        return view;
    }

    public interface GroupMemberListener {
        void onAddClick();

        void onRemoveClick(UserInfo member);
    }
}
