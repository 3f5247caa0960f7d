// Stand-in for the EaseUI kit's EaseContactAdapter (not served): contact rows, names and avatars looked up on the app server with the token.
package com.hyphenate.easeui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.hyphenate.easeui.R;
import com.hyphenate.easeui.domain.EaseUser;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Unlike the kit's EaseContactAdapter, an ArrayAdapter that takes names and avatars from
 * EaseUserUtils, this one asks the app server for each row's realname (else nickname) and
 * headImage once setToken is called. Until a lookup succeeds, a row shows the EaseUser's nickname,
 * or its username when that is empty.
 */
public class EaseContactAdapter extends BaseAdapter {
    private static final String FIND_CUSTOMER_URL = "https://service.example:8443/app/doctor/findCustomerByHxAccount.do";
    private Context context;
    private List<EaseUser> users;
    private String token;
    private Map<String, JSONObject> found = new HashMap<String, JSONObject>();

    public EaseContactAdapter(Context context, List<EaseUser> users) {
        this.context = context;
        this.users = users;
    }

    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public EaseUser getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.ease_row_contact, null);
        }
        EaseUser user = getItem(position);
        String name = user.getNickname();
        String avatar = user.getAvatar();
        JSONObject info = found.get(user.getUsername());
        if (info == null) {
            lookUp(user.getUsername());
        } else {
            name = TextUtils.isEmpty(info.optString("realname")) ? info.optString("nickname") : info.optString("realname");
            avatar = info.optString("headImage");
        }
        ((TextView) convertView.findViewById(R.id.ease_contact_name)).setText(TextUtils.isEmpty(name) ? user.getUsername() : name);
        Glide.with(context).load(avatar).placeholder(R.drawable.ease_default_avatar).into((ImageView) convertView.findViewById(R.id.ease_contact_avatar));
        return convertView;
    }

    private void lookUp(final String username) {
        if (token == null || found.containsKey(username)) {
            return;
        }
        found.put(username, null);
        OkHttpUtils.post(FIND_CUSTOMER_URL).headers("token", token).params("hxAccount", username).execute(new StringCallback() {
            @Override
            public void onResponse(boolean isFromCache, String s, Request request, Response response) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    if ("success".equals(jsonObject.getString("result"))) {
                        found.put(username, new JSONObject(jsonObject.getString("detail")));
                        notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
