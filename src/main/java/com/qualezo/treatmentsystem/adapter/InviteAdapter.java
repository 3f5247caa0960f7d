/*
 * Shows invitation rows. Each row is a new view that shows a group name or a user's account and
 * avatar, the reason, and a status text. The accept and refuse buttons appear only for NEW_INVITE
 * and pass the row's invite to the listener.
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
import com.qualezo.treatmentsystem.data.model.InviteMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * 新的朋友（好友和群的邀请）列表适配器。新的好友邀请显示接受/拒绝按钮，其余显示状态。
 */
public class InviteAdapter extends BaseAdapter {
    /**
     * Indexed by InviteStatus ordinal, so entry 0 belongs to the first declared status and the 13
     * entries must follow the enum's declaration order; reordering either one changes the text
     * shown.
     */
    private static final String[] STATUS_TEXTS = {"", "已添加", "已同意", "邀请你加入群", "申请加入群",
            "已接受入群邀请", "已同意入群申请", "已拒绝入群邀请", "已拒绝入群申请",
            "已接受入群邀请", "已同意入群申请", "已拒绝入群申请", "已拒绝入群邀请"};
    private Context context;
    private InviteActionListener listener;
    private List<InviteMessage> invites = new ArrayList<>();

    public InviteAdapter(Context context, InviteActionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * The list is kept as given and must not be null, because getCount reads its size.
     */
    public void setInvites(List<InviteMessage> invites) {
        this.invites = invites;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return invites.size();
    }

    @Override
    public Object getItem(int position) {
        return invites.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new view each time means listeners and visibility from another row are never reused.
        View view = View.inflate(context, R.layout.invite_item, null);
        ImageView avatar = (ImageView) view.findViewById(R.id.invite_avatar);
        TextView name = (TextView) view.findViewById(R.id.invite_name);
        TextView reason = (TextView) view.findViewById(R.id.invite_reason);
        TextView status = (TextView) view.findViewById(R.id.invite_status);
        View accept = view.findViewById(R.id.invite_accept);
        View refuse = view.findViewById(R.id.invite_refuse);
        final InviteMessage invite = invites.get(position);
        // Group invites show only the group name and leave the avatar as laid out; other invites
        // go through EaseUserUtils with the user's account.
        if (invite.getGroup() != null) {
            name.setText(invite.getGroup().getGroupName());
        } else {
            name.setText(invite.getUser().getHxid());
            EaseUserUtils.setUserAvatarName(context, invite.getUser().getHxid(), avatar, name);
        }
        // A null reason is shown as an empty string instead of clearing the view.
        reason.setText(invite.getReason() == null ? "" : invite.getReason());
        // Only NEW_INVITE shows the two buttons; every other status hides them and shows just the
        // status text.
        boolean isNew = invite.getStatus() == InviteMessage.InviteStatus.NEW_INVITE;
        accept.setVisibility(isNew ? View.VISIBLE : View.GONE);
        refuse.setVisibility(isNew ? View.VISIBLE : View.GONE);
        status.setText(STATUS_TEXTS[invite.getStatus().ordinal()]);
        // Listeners are set on every row, but they can fire only while the buttons are visible,
        // that is, for new invites.
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAccept(invite);
            }
        });
        refuse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRefuse(invite);
            }
        });
        return view;
    }

    public interface InviteActionListener {
        void onAccept(InviteMessage invite);

        void onRefuse(InviteMessage invite);
    }
}
