/*
 * Lists the doctors found among the phone's address book. initData reads every contact into
 * phoneBook keyed by cleaned number and creates the Gson parser. loadFriends then posts that map
 * as JSON with the saved token, and a successful reply fills friends and installs FriendAdapter.
 * friends is shared by the adapter and the row click listener, so both depend on a successful
 * load. Tapping a row opens the doctor's profile, and tapping a row's add button opens the friend
 * verification screen.
 */
package com.qualezo.treatmentsystem.activity;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;
import com.lzy.okhttputils.request.BaseRequest;
import com.qualezo.treatmentsystem.R;
import com.qualezo.treatmentsystem.application.MyApplication;
import com.qualezo.treatmentsystem.bean.PhoneFriend;
import com.qualezo.treatmentsystem.config.ExtraKeys;
import com.qualezo.treatmentsystem.util.DensityUtil;
import com.qualezo.treatmentsystem.util.DialogUtils;
import com.qualezo.treatmentsystem.util.DoctorDataHelper;
import com.qualezo.treatmentsystem.util.UserInfoPrefs;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description 通讯录朋友列表
 */

public class PhoneContactActivity extends AppCompatActivity implements View.OnClickListener {
    private TextView pageTitle;
    private ImageView backButton;
    private ListView listView;

    private PhoneContactActivity activity = this;
    private Dialog loadingDialog;

    /**
     * Supplies the token for the request header, and receives isLogin set to false when the server
     * reports an expired login.
     */
    private UserInfoPrefs prefs = UserInfoPrefs.getInstance();

    private Gson gson;
    /**
     * Stays null until a success reply is parsed; FriendAdapter and the row click listener both
     * index into it by position.
     */
    private List<PhoneFriend.DetailBean> friends;
    /**
     * Avatar edge in pixels for Glide, from 36 dp, computed in initData before any row is drawn.
     */
    private int avatarSize;
    /**
     * Maps a phone number, with dashes and spaces removed, to the contact's display name; filled
     * by readContacts and sent whole to the server.
     */
    private Map<String, String> phoneBook = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_contact);
        MyApplication application = (MyApplication) getApplication();
        application.addActivity(this);

        initViews();
        initData();
        bindListeners();
    }

    /**
     * The request body is built from phoneBook, so readContacts must have run first; the token
     * header identifies the logged-in user to the server.
     */
    private void loadFriends() {
        OkHttpUtils
                .post("https://server.example:8443/api/doctor/findByTelephoneBook.do")
                .headers("token", prefs.getString("token"))
                .params("json", DoctorDataHelper.mapToJsonString(phoneBook))
                .execute(new StringCallback() {
                    @Override
                    public void onBefore(BaseRequest request) {
                        // The dialog shown here is dismissed by the error callback and by each
                        // response branch that handles the result.
                        loadingDialog = DialogUtils.showLoadingDialog(activity);
                    }

                    @Override
                    public void onError(boolean isFromCache, Call call, okhttp3.Response response, Exception e) {
                        if (loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                        DoctorDataHelper.showToast(activity, "网络连接错误，请检查您的网络设置");
                    }

                    @Override
                    public void onResponse(boolean isFromCache, String s, Request request, okhttp3.Response response) {
                        handleResponse(isFromCache, s, request, response);
                    }

                    private void handleResponse(boolean isFromCache, String s, Request request, okhttp3.Response response) {
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            // The result field picks the branch; a body that is not JSON or lacks
                            // result (or detail on failure) throws JSONException and lands in the
                            // catch below.
                            if ("success".equals(jsonObject.getString("result"))) {
                                loadingDialog.dismiss();
                                // Parses the same body again with Gson; gson is created in
                                // initData before loadFriends runs, so it is set by the time a
                                // reply arrives.
                                PhoneFriend phoneFriend = gson.fromJson(s, PhoneFriend.class);
                                friends = phoneFriend.getDetail();
                                // An empty detail list leaves the ListView without an adapter, so
                                // nothing is listed.
                                if (friends.size() != 0) {
                                    FriendAdapter friendAdapter = new FriendAdapter();
                                    listView.setAdapter(friendAdapter);
                                }
                            } else {
                                String detail = jsonObject.getString("detail");
                                // An expired session clears isLogin and opens LoginActivity; this
                                // screen is not finished and stays in the back stack.
                                if ("illegalLogin".equals(detail)) {
                                    loadingDialog.dismiss();
                                    DoctorDataHelper.showToast(activity, "账号过期，请重新登录");
                                    prefs.putBoolean("isLogin", false);
                                    startActivity(new Intent(activity, LoginActivity.class));
                                } else if ("unknownError".equals(detail)) {
                                    loadingDialog.dismiss();
                                    DoctorDataHelper.showToast(activity, "服务器开小差去了，马上回来！");
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            loadingDialog.dismiss();
                            DoctorDataHelper.showToast(activity, "服务器开小差去了，马上回来！");
                        }
                    }
                });
    }

    /**
     * 读取手机通讯录，以号码为键、联系人名称为值
     */
    private void readContacts() {
        // Runs on the calling thread, the main thread when reached from initData; for each contact
        // a second query fetches that contact's phone rows by its id.
        ContentResolver contentResolver = getContentResolver();
        Cursor cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        while (cursor.moveToNext()) {
            String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            Cursor phones = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + contactId, null, null);
            while (phones.moveToNext()) {
                String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                // Removes dashes and spaces, e.g. "12-34 56" becomes "123456", so differently
                // formatted copies of one number map to the same key.
                phoneNumber = phoneNumber.replace("-", "").replace(" ", "");
                // Contacts without a name and blank numbers are skipped; when two contacts share a
                // number, the name read later overwrites the earlier one.
                if (!TextUtils.isEmpty(displayName) && !TextUtils.isEmpty(phoneNumber)) {
                    phoneBook.put(phoneNumber, displayName);
                }
            }
            // Each per-contact phone cursor is closed inside the loop, and the outer contacts
            // cursor after it.
            phones.close();
        }
        cursor.close();
    }


    public void initViews() {
        pageTitle = (TextView) findViewById(R.id.page_title);
        backButton = (ImageView) findViewById(R.id.finish_back);
        listView = (ListView) findViewById(R.id.listview);
        DoctorDataHelper.setStatusBarColor(activity);
    }

    public void initData() {
        pageTitle.setText("通讯录朋友");
        // Reads contacts before loadFriends because the request body is built from phoneBook.
        readContacts();
        gson = new Gson();
        avatarSize = DensityUtil.dp2px(activity, 36);
        loadFriends();
    }

    public void bindListeners() {
        backButton.setOnClickListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position indexes straight into friends, which FriendAdapter draws in the same
                // order.
                PhoneFriend.DetailBean detailBean = friends.get(position);
                Intent intent = new Intent(activity, DoctorProfileActivity.class);
                intent.putExtra(ExtraKeys.hxAccountKey, detailBean.getHxAccount());
                // Passes the friend flag along with the account so the profile screen receives
                // whether this doctor is already a friend.
                intent.putExtra(ExtraKeys.isFriendKey, detailBean.isFriendStatus());
                startActivity(intent);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.finish_back:
                finish();
                break;
        }
    }

    /**
     * Draws one row per entry in friends; getItem and getItemId return fixed values, so row data
     * is always read from friends by position.
     */
    class FriendAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return friends.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a fresh row on every call instead of reusing convertView, so no earlier
            // row's state carries over.
            View view = View.inflate(activity, R.layout.phone_friend_item, null);
            ImageView doctorImage = (ImageView) view.findViewById(R.id.contact_image);
            TextView doctorName = (TextView) view.findViewById(R.id.contact_name);
            TextView doctorHospital = (TextView) view.findViewById(R.id.contact_hospital);
            TextView systemName = (TextView) view.findViewById(R.id.system_name);
            TextView doctorAdd = (TextView) view.findViewById(R.id.phone_friend_add);
            TextView addSuccess = (TextView) view.findViewById(R.id.add_success);
            final PhoneFriend.DetailBean doctor = friends.get(position);
            // Existing friends show the added label instead of the add button; exactly one of the
            // two is visible per row.
            if (doctor.isFriendStatus()) {
                doctorAdd.setVisibility(View.GONE);
                addSuccess.setVisibility(View.VISIBLE);
            } else {
                doctorAdd.setVisibility(View.VISIBLE);
                addSuccess.setVisibility(View.GONE);
            }
            Glide.with(activity).load(doctor.getHeadImage())
                    .override(avatarSize, avatarSize)
                    .dontAnimate()
                    .into(doctorImage);
            // Empty fields leave whatever text the row layout already holds.
            if (!TextUtils.isEmpty(doctor.getNickname())) {
                doctorName.setText(doctor.getNickname());
            }
            if (!TextUtils.isEmpty(doctor.getRealname())) {
                systemName.setText(doctor.getRealname());
            }
            if (!TextUtils.isEmpty(doctor.getHospital())) {
                doctorHospital.setText(doctor.getHospital());
            }
            // doctor is final so this listener keeps the row's own entry; the verification screen
            // receives that doctor's hx account.
            doctorAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(activity, FriendVerifyActivity.class);
                    intent.putExtra(ExtraKeys.addUsernameKey, doctor.getHxAccount());
                    startActivity(intent);
                }
            });
            return view;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        com.analytics.agent.PageStatistics.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        com.analytics.agent.PageStatistics.onResume(this);
    }
}
