/*
 * Shows the list of doctors fetched from the server, leaving out the logged-in user's own entry.
 * onCreate finds the views, starts the POST request and wires the click handlers. The request
 * callback fills the shared doctors list and then sets the adapter, so each row in the list and
 * each item click reads the same list by position. A loading dialog is created before the request
 * and dismissed on every response or error path.
 */
package com.qualezo.treatmentsystem.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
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
import com.lzy.okhttputils.request.PostRequest;
import com.qualezo.treatmentsystem.R;
import com.qualezo.treatmentsystem.application.MyApplication;
import com.qualezo.treatmentsystem.config.ExtraKeys;
import com.qualezo.treatmentsystem.bean.SystemDoctor;
import com.qualezo.treatmentsystem.util.DensityUtil;
import com.qualezo.treatmentsystem.util.DialogUtils;
import com.qualezo.treatmentsystem.util.DoctorDataHelper;
import com.qualezo.treatmentsystem.util.UserInfoPrefs;

import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class DoctorListActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView backButton;
    private TextView titleView;

    private ListView doctorListView;

    private DoctorListActivity activity = this;
    private Dialog loadingDialog;
    private Gson gson;
    private UserInfoPrefs sessionManager = UserInfoPrefs.getInstance();
    private List<SystemDoctor.DetailBean> doctors;
    private int avatarSize;
    private ImageView rightImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_list);
        ((MyApplication) getApplication()).addActivity(this);

        // bindViews must run first, because initData writes the title into titleView and the
        // request callback later sets the adapter on doctorListView.
        bindViews();
        initData();
        bindListeners();
    }

    public void bindViews() {
        titleView = (TextView) findViewById(R.id.page_title);
        backButton = (ImageView) findViewById(R.id.finish_back);
        rightImage = (ImageView) findViewById(R.id.right_image);
        doctorListView = (ListView) findViewById(R.id.listview);

        DoctorDataHelper.setStatusBarColor(activity);
    }

    public void initData() {
        titleView.setText("分级诊疗用户");

        gson = new Gson();
        // Converts 36 dp to pixels once, so every row asks Glide for the same square avatar size.
        avatarSize = DensityUtil.dip2px(activity, 36);
        loadDoctors();
    }

    public void bindListeners() {
        backButton.setOnClickListener(this);
        doctorListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads from doctors directly rather than through the adapter's getItem. Positions
                // line up because the current user is removed before the adapter is attached.
                final SystemDoctor.DetailBean bean = doctors.get(position);
                Intent userProfileIntent = new Intent(activity, DoctorProfileActivity.class);
                userProfileIntent.putExtra(ExtraKeys.hxAccountKey, bean.getHxAccount());
                userProfileIntent.putExtra(ExtraKeys.isFriendKey, bean.isFriendStatus());
                startActivity(userProfileIntent);
            }
        });
        rightImage.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.finish_back:
                finish();
                break;
            case R.id.right_image:
                // 打开搜索界面
                startActivity(new Intent(activity, SearchFriendActivity.class));
                break;
        }

    }


    private void loadDoctors() {
        // Authenticates with the stored token in a request header. The list only fills when the
        // response reports success.
        PostRequest request = OkHttpUtils.post("https://www.treatment.example:8443/app/doctor/findAllDoctors.do").headers("token", sessionManager.getString("token"));
        request.execute(new StringCallback() {
            @Override
            public void onResponse(boolean isFromCache, String s, Request request, Response response) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    // A body that is not JSON, or that has no "result" key, throws here and
                    // reaches the catch block below.
                    String result = jsonObject.getString("result");
                    if ("success".equals(result)) {
                        // The same body is parsed a second time with Gson into SystemDoctor to get
                        // the typed detail list.
                        SystemDoctor doctor = gson.fromJson(s, SystemDoctor.class);
                        doctors = doctor.getDetail();
                        loadingDialog.dismiss();
                        // With an empty list no adapter is set, so the ListView stays blank and
                        // item clicks cannot happen.
                        if (doctors.size() != 0) {
                            removeCurrentUser();
                            DoctorAdapter doctorAdapter = new DoctorAdapter();
                            doctorListView.setAdapter(doctorAdapter);

                        }
                    } else {
                        loadingDialog.dismiss();
                        // On failure "detail" carries the reason. If it is missing, JSONException
                        // is thrown and the user sees the generic server toast instead.
                        String detail = jsonObject.getString("detail");
                        if ("illegalLogin".equals(detail)) {
                            DoctorDataHelper.showToast(activity, "账号过期，请重新登录");
                            // Clears the login flag before opening the login screen, so the
                            // expired session is not treated as logged in.
                            sessionManager.putBoolean("isLogin", false);
                            startActivity(new Intent(activity, LoginActivity.class));
                        } else {
                            DoctorDataHelper.showToast(activity, "服务器开小差去了，马上回来！");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    loadingDialog.dismiss();
                    DoctorDataHelper.showToast(activity, "服务器开小差去了，马上回来！");
                }
            }

            public void onBefore(BaseRequest request) {
                // Creates the dialog that onResponse and onError dismiss. Those callbacks rely on
                // this running before them.
                loadingDialog = DialogUtils.showLoadingDialog(activity);
            }

            public void onError(boolean isFromCache, Call call, Response response, Exception e) {
                // Guards the dismiss because the dialog may already be closed when the error
                // arrives.
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                DoctorDataHelper.showToast(activity, "网络连接错误，请检查您的网络设置");
            }
        });

    }

    private void removeCurrentUser() {
        // Matches on the same account value stored under hxAccountKey in the user prefs. If no
        // entry matches, the list is left unchanged.
        String curUser = sessionManager.getString(ExtraKeys.hxAccountKey);
        SystemDoctor.DetailBean curDoctor = null;
        for (SystemDoctor.DetailBean bean : doctors) {
            if (bean.getHxAccount().equals(curUser)) {
                curDoctor = bean;
                // Stops at the first match, so only one entry with that account is dropped.
                break;
            }
        }
        if (curDoctor != null) {
            // Removing after the loop, not inside it, avoids a ConcurrentModificationException on
            // the list being iterated.
            doctors.remove(curDoctor);
        }
    }

    /**
     * Serves rows straight from the activity's doctors field, so it must only be attached after
     * that field has been filled.
     */
    class DoctorAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return doctors.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            // Inflates a fresh row on every call and ignores convertView, so no earlier row state
            // can leak into a reused view.
            View contactView = View.inflate(activity, R.layout.system_doctor_item, null);
            ImageView contactImage = (ImageView) contactView.findViewById(R.id.contact_image);
            TextView contactName = (TextView) contactView.findViewById(R.id.contact_name);
            TextView contactHospital = (TextView) contactView.findViewById(R.id.contact_hospital);
            TextView contactDepartment = (TextView) contactView.findViewById(R.id.contact_department);
            TextView contactTitle = (TextView) contactView.findViewById(R.id.contact_title);
            TextView phoneFriendAdd = (TextView) contactView.findViewById(R.id.phone_friend_add);
            TextView addSuccess = (TextView) contactView.findViewById(R.id.add_success);

            final SystemDoctor.DetailBean detailBean = doctors.get(position);
            // A friend shows the "added" label, and anyone else shows the add button. Exactly one
            // of the two is visible per row.
            if (detailBean.isFriendStatus()) {
                phoneFriendAdd.setVisibility(View.GONE);
                addSuccess.setVisibility(View.VISIBLE);
            } else {
                phoneFriendAdd.setVisibility(View.VISIBLE);
                addSuccess.setVisibility(View.GONE);
            }


            // dontAnimate stops the fade-in so the image appears at once when a row is bound.
            Glide.with(activity)
                    .load(detailBean.getHeadImage())
                    .override(avatarSize, avatarSize)
                    .dontAnimate()
                    .into(contactImage);

            // Each field is set only when it is non-empty. Otherwise the text from the row layout
            // stays in place.
            if (!TextUtils.isEmpty(detailBean.getRealname())) {
                contactName.setText(detailBean.getRealname());
            }

            if (!TextUtils.isEmpty(detailBean.getHospital())) {
                contactHospital.setText(detailBean.getHospital());
            }

            if (!TextUtils.isEmpty(detailBean.getDepartment())) {
                contactDepartment.setText(detailBean.getDepartment());
            }

            if (!TextUtils.isEmpty(detailBean.getProfession())) {
                contactTitle.setText(detailBean.getProfession());
            }

            // detailBean is final so this listener keeps the doctor of its own row. Tapping add
            // opens the friend verification screen for that account.
            phoneFriendAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(activity, FriendVerifyActivity.class);
                    intent.putExtra(ExtraKeys.addUsernameKey, detailBean.getHxAccount());
                    startActivity(intent);
                }
            });

            return contactView;
        }
    }

    public void onResume() {
        super.onResume();
        // Paired with the onPause call below so the statistics agent can tell when the page is
        // visible.
        com.analytics.agent.PageStatistics.onResume(this); // 通知页面恢复
    }

    public void onPause() {
        super.onPause();
        com.analytics.agent.PageStatistics.onPause(this); // 通知页面暂停
    }
}
