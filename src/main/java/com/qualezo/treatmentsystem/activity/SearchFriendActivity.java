/*
 * Searches for doctors by keyword together with the device's last known location and lists the
 * results. onCreate calls findViews, then addStateViews, which stacks an empty, an error and a
 * success view in one frame. Building the success view also runs initData (prefs, Gson, launch
 * mode, a one-shot location request) and initListeners. A search starts from the keyboard's search
 * action or the reload button. requestSearch posts the query, parses the reply into doctors and
 * sets state, which picks the single visible view. In "TRANSFER" mode a row's button creates a
 * chat group for the patient; otherwise a row offers a friend request.
 */
package com.qualezo.treatmentsystem.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.aspsine.swipetoloadlayout.OnLoadMoreListener;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMGroupManager;
import com.hyphenate.exceptions.HyphenateException;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;
import com.lzy.okhttputils.request.BaseRequest;
import com.lzy.okhttputils.request.PostRequest;
import com.qualezo.treatmentsystem.R;
import com.qualezo.treatmentsystem.application.MyApplication;
import com.qualezo.treatmentsystem.bean.SearchDoctor;
import com.qualezo.treatmentsystem.chat.ChatManager;
import com.qualezo.treatmentsystem.config.ExtraKeys;
import com.qualezo.treatmentsystem.refresh.SwipeLayout;
import com.qualezo.treatmentsystem.util.AppContextUtils;
import com.qualezo.treatmentsystem.util.DensityUtil;
import com.qualezo.treatmentsystem.util.DialogUtils;
import com.qualezo.treatmentsystem.util.DoctorDataHelper;
import com.qualezo.treatmentsystem.util.UserInfoPrefs;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks for cancel and reload, receives location results and is the load-more listener of
 * the result list.
 */
public class SearchFriendActivity extends AppCompatActivity
        implements View.OnClickListener, AMapLocationListener, OnLoadMoreListener {

    private EditText searchEdit;
    private TextView searchCancel;
    public FrameLayout contentFrame;

    /**
     * Values 2 to 4 each show one view; STATE_UNKNOWN matches none, so all three stay hidden until
     * a search ends. Value 1 has no constant here.
     */
    public static final int STATE_UNKNOWN = 0;
    public static final int STATE_EMPTY = 2;
    public static final int STATE_ERROR = 3;
    public static final int STATE_SUCCESS = 4;

    public  View emptyView;
    public  View errorView;
    public View successView;
    /**
     * Starts at STATE_UNKNOWN, so the first updateStateVisibility hides all three views until a
     * search ends.
     */
    public int state = STATE_UNKNOWN;

    //记录位置信息
    private double latitude, longitude;
    /**
     * Assigned in initData, which runs while the success view is created; requestSearch reads the
     * token from it.
     */
    private UserInfoPrefs prefs;
    private Dialog loadingDialog;
    private Gson gson;
    /**
     * Replaced by each successful search; both adapters and the item click listener index into
     * this one list.
     */
    private List<SearchDoctor.DetailBean> doctors;
    /**
     * Avatar edge of 36 dp converted to pixels, used by both adapters to size the Glide load.
     */
    private  int avatarSize;
    private SearchFriendActivity activity = this;

    //请求添加好友code
    private final int requestCode = 1001;
    private TextView reloadButton;
    private ListView listView;
    SwipeLayout swipeLayout;
    //标识转诊流程进入搜索
    private String mode, patientName, transferHxid;

    /**
     * 根据状态显示对应的视图
     */
    private void updateStateVisibility() {
        // Views not yet created are skipped.
        if (emptyView != null) {
            // Only a state of 2 to 4 makes a view visible, and then exactly one of the three.
            emptyView.setVisibility(state == STATE_EMPTY?View.VISIBLE : View.GONE);
        }
        if (errorView != null) {
            errorView.setVisibility(state == STATE_ERROR?View.VISIBLE : View.GONE);
        }
        if (successView != null) {
            successView.setVisibility(state == STATE_SUCCESS?View.VISIBLE : View.GONE);
        }
    }

    /**
     * 发送搜素搜索
     */
    private void requestSearch () {
        // Latitude and longitude keep their default 0.0 until the first fix, so an early search
        // sends "0.0" for both. The condition is the trimmed text, and page is always "0".
        PostRequest postRequest = OkHttpUtils.post("https://api.clinic.example:8443/app/doctor/searchDoctors.do")
                .headers("token", prefs.getString("token"))
                .params("condition", searchEdit.getText().toString().trim())
                .params("longitude", longitude+"")
                .params("latitude", latitude+"")
                .params("page", "0");
        postRequest.execute(new StringCallback() {
            @Override
            public void onBefore(BaseRequest request) {
                // Kept in a field so every outcome, whether success, rejection, bad JSON or
                // network error, can dismiss it.
                loadingDialog = DialogUtils.showLoadingDialogWithMessage(activity,
                        "正在搜索");
            }

            @Override
            public void onResponse(boolean isFromCache, String s, Request request, Response response) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    if ("success".equals(jsonObject.getString("result"))) {
                        loadingDialog.dismiss();
                        // The body is parsed twice: once as JSONObject to read result, then by
                        // Gson into SearchDoctor.
                        SearchDoctor searchDoctor = gson.fromJson(s, SearchDoctor.class);
                        doctors = searchDoctor.getDetail();
                        // A non-empty list selects the success view; an empty one selects the
                        // empty view, e.g. zero matches shows the empty record layout.
                        if (doctors.size() != 0 ) {
                            // mode comes from the launching intent; only "TRANSFER" gets the
                            // adapter whose rows create transfer groups.
                            if ("TRANSFER".equals(mode)) {
                                TransferDoctorAdapter adapter = new TransferDoctorAdapter();
                                listView.setAdapter(adapter);
                            } else {
                                FriendDoctorAdapter adapter = new FriendDoctorAdapter();
                                listView.setAdapter(adapter);
                            }
                            state = STATE_SUCCESS;
                            updateStateVisibility();
                        } else {
                            state = STATE_EMPTY;
                            updateStateVisibility();
                        }
                    } else {
                        loadingDialog.dismiss();
                        // A rejection whose detail is "illegalLogin" marks the user as logged out
                        // and opens the login screen; any other rejection just shows a toast, and
                        // state stays as it was.
                        if ("illegalLogin".equals(jsonObject.getString("detail"))) {
                            DoctorDataHelper.showToast(activity, "账号过期，请重新登录");
                            prefs.putBoolean("isLogin", false);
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

            @Override
            public void onError(boolean isFromCache, Call call, Response response, Exception e) {
                // Dismisses only if still showing, then switches to the error view, whose reload
                // button repeats the search.
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                state = STATE_ERROR;
                updateStateVisibility();
                DoctorDataHelper.showToast(activity, "网络连接错误，请检查您的网络设置");
            }
        });
    }
    private void startSearch() {
        // The check uses the untrimmed text, so input of only spaces passes and is sent as an
        // empty condition.
        if (!android.text.TextUtils.isEmpty(searchEdit.getText())) {
            requestSearch();
        } else {
            DoctorDataHelper.showToast(activity, "请输入搜索词");
        }
    }

    /**
     * Must run before addStateViews, because initListeners, reached through createSuccessView,
     * uses searchCancel and searchEdit, and the state views are added to contentFrame.
     */
    public void findViews() {
        searchEdit = (EditText) findViewById(R.id.edit_search);
        searchCancel = (TextView) findViewById(R.id.search_cancel);
        contentFrame = (FrameLayout) findViewById(R.id.framelayout_content);
        DoctorDataHelper.setStatusBarColor(activity);
    }

    /**
     * Each view is created and added only when its field is still null, so a repeat call adds
     * nothing. They are added in the order empty, error, success.
     */
    public void addStateViews() {
        if (emptyView == null) {
            emptyView = createEmptyView();
            contentFrame.addView(emptyView);
        }
        if (errorView == null) {
            errorView = createErrorView();
            contentFrame.addView(errorView);
        }
        if (successView == null) {
            successView = createSuccessView();
            contentFrame.addView(successView);
        }
        updateStateVisibility();
    }

    public View createEmptyView() {
        View emptyView = AppContextUtils.inflateView(R.layout.layout_empty_record);
        return emptyView;
    }

    public View createErrorView() {
        View errorView = AppContextUtils.inflateView(R.layout.layout_error);
        // The reload button uses this activity's onClick, which routes btn_reload to startSearch.
        reloadButton = (TextView) errorView.findViewById(R.id.btn_reload);
        reloadButton.setOnClickListener(this);
        return errorView;
    }

    public View createSuccessView() {
        View successView = AppContextUtils.inflateView(R.layout.layout_success);
        // listView and swipeLayout must be found before initData and initListeners run below,
        // since initListeners configures both.
        listView = (ListView) successView.findViewById(R.id.swipe_target);
        swipeLayout = (SwipeLayout) successView.findViewById(R.id.swipe_layout);
        // prefs, gson and the location request exist only after this point, so searches depend on
        // the success view having been built.
        initData();
        initListeners();
        return successView;
    }

    public void initData() {
        prefs = UserInfoPrefs.getInstance();
        gson = new Gson();
        avatarSize = DensityUtil.dip2px(activity, 36);
        //获取启动类型
        mode = getIntent().getStringExtra(ExtraKeys.searchTypeKey);
        if (!TextUtils.isEmpty(mode)) {
            patientName = getIntent().getStringExtra("patientname");
            transferHxid = getIntent().getStringExtra(ExtraKeys.hxAccountKey);
        }

        //获取位置信息
        locationClient = new AMapLocationClient(this);
        locationOption = new AMapLocationClientOption();
        //设置定位高精度模式
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //只获取一次定位
        locationOption.setOnceLocation(true);
        //显示地址信息
        locationOption.setNeedAddress(true);
        //设置定位参数
        locationClient.setLocationOption(locationOption);
        // 设置定位监听
        locationClient.setLocationListener(this);
        // 启动定位
        locationClient.startLocation();
    }
    public void initListeners() {
        searchCancel.setOnClickListener(this);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the keyboard's search action starts a search. Returning false leaves the
                // event to the default editor handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    startSearch();
                }
                return false;
            }
        });

        // Loading more is enabled and pull-to-refresh disabled; load-more calls go to onLoadMore.
        swipeLayout.setLoadMoreEnabled(true);
        swipeLayout.setRefreshEnabled(false);
        swipeLayout.setOnLoadMoreListener(this);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Opens the doctor's profile by chat account. Transfer mode adds the transfer
                // flag, patient name and transfer account; otherwise it passes the doctor's friend
                // status.
                Intent intent = new Intent(activity, DoctorProfileActivity.class);
                // position indexes the doctors field directly, the same list the adapters draw
                // from.
                SearchDoctor.DetailBean doctor = doctors.get(position);
                intent.putExtra(ExtraKeys.hxAccountKey, doctor.getHxAccount());
                if ("TRANSFER".equals(mode)) {
                    intent.putExtra(ExtraKeys.clickTypeKey, "transfer");
                    intent.putExtra("patientname", patientName);
                    intent.putExtra("transferHxid", transferHxid);
                } else {
                    intent.putExtra(ExtraKeys.isFriendKey, doctor.isFriendStatus());
                }
                startActivity(intent);
            }
        });
    }
    @Override
    public void onClick(View view) {
        // One handler serves both the cancel text, which closes the screen, and the reload button,
        // which retries the search.
        switch (view.getId()) {
            case R.id.search_cancel:
                finish();
                break;
            case R.id.btn_reload:
                startSearch();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_friend);
        ((MyApplication)getApplication()).addActivity(this);
        findViews();
        // Creates the state views and, through createSuccessView, loads data and attaches the
        // listeners.
        addStateViews();
    }


    /**
     * 加载更多
     */
    @Override
    public void onLoadMore() {

    }

    //声明AMapLocationClient类对象
    private AMapLocationClient locationClient;
    //声明mLocationOption对象
    public AMapLocationClientOption locationOption = null;
    /**
     * Only a result with error code 0 updates latitude and longitude; on failure the code and
     * message are logged and the previous coordinates stay.
     */
    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        if (amapLocation != null) {
            if (amapLocation.getErrorCode() == 0) {
                //可在其中解析amapLocation获取相应内容。
                amapLocation.getLocationType();//获取当前定位结果来源
                latitude = amapLocation.getLatitude();//获取纬度
                longitude = amapLocation.getLongitude();//获取经度
                amapLocation.getAccuracy();//获取精度信息
                amapLocation.getAddress();//地址
                amapLocation.getCountry();//国家信息
                amapLocation.getProvince();//省信息
                amapLocation.getCity();//城市信息
                amapLocation.getDistrict();//城区信息
                amapLocation.getStreet();//街道信息
                amapLocation.getStreetNum();//街道门牌号信息
                amapLocation.getCityCode();//城市编码
                amapLocation.getAdCode();//地区编码
                amapLocation.getAoiName();//获取当前定位点的AOI信息
                amapLocation.getBuildingId();//获取当前室内定位的建筑物Id
                amapLocation.getFloor();//获取当前室内定位的楼层
                //获取定位时间
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = new Date(amapLocation.getTime());
                df.format(date);
            } else {
                //定位失败,获取错误信息
                Log.e("AmapError","location Error, ErrCode:"
                        + amapLocation.getErrorCode() + ", errInfo:"
                        + amapLocation.getErrorInfo());
            }
        }
    }

    /**
     * Rows for transfer mode. Each row shows the doctor's details, and its transfer button creates
     * a private group containing the patient's account, that doctor and the current user.
     */
    class TransferDoctorAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Set as the adapter only after doctors has been filled, so the list is never null
            // here.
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
        public View getView(int position, View view, ViewGroup viewGroup) {
            // Each call inflates a new row and fills it from the doctor at this position.
            view = View.inflate(activity, R.layout.search_doctor_item, null);
            ImageView avatar = (ImageView) view.findViewById(R.id.contact_image);
            TextView name = (TextView) view.findViewById(R.id.contact_name);
            TextView hospital = (TextView) view.findViewById(R.id.contact_hospital);
            TextView dep = (TextView) view.findViewById(R.id.contact_department);
            TextView profession = (TextView) view.findViewById(R.id.contact_title);
            TextView transfer = (TextView) view.findViewById(R.id.doctor_transfer);
            final SearchDoctor.DetailBean doctor = doctors.get(position);

            Glide.with(activity)
                    .load(doctor.getDoctorImage())
                    .override(avatarSize, avatarSize)
                    .dontAnimate()
                    .into(avatar);
            // An empty or null field leaves the layout's own text in place.
            if (!TextUtils.isEmpty(doctor.getDoctorName())) {
                name.setText(doctor.getDoctorName());
            }
            if (!TextUtils.isEmpty(doctor.getHospitalName())) {
                hospital.setText(doctor.getHospitalName());
            }
            if (!TextUtils.isEmpty(doctor.getDepartment())) {
                dep.setText(doctor.getDepartment());
            }
            if (!TextUtils.isEmpty(doctor.getDoctorProfession())) {
                profession.setText(doctor.getDoctorProfession());
            }

            transfer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The loading dialog stays up until the group call returns on either path
                    // below.
                    final Dialog dialog = DialogUtils.showLoadingDialog(activity);
                    // The three members are the transfer account from the intent, this row's
                    // doctor and the logged-in chat user.
                    final String [] members = {transferHxid, doctor.getHxAccount(), EMClient.getInstance().getCurrentUser()};
                    // createGroup runs on ChatManager's executor, and dialog and view updates go
                    // back through runOnUiThread.
                    ChatManager.getInstance().getExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            EMGroupManager.EMGroupOptions option = new EMGroupManager.EMGroupOptions();
                            //群最大人数，私有群，只有群成员可以邀请
                            option.maxUsers = 200;
                            // The group allows up to 200 members, and its members can invite
                            // others.
                            option.style = EMGroupManager.EMGroupStyle.EMGroupStylePrivateMemberCanInvite;
                            try {
                                // The group name is built from the patient name passed in the
                                // launching intent.
                                final EMGroup group = EMClient.getInstance().groupManager()
                                        .createGroup("患者" + patientName + "的转诊群", "", members, "申请加入群", option);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.dismiss();
                                        DoctorDataHelper.showToast(activity, "创建群成功");
                                        // Opens the new group as a group chat (chatType 2) and
                                        // closes the search screen, so Back does not return here.
                                        Intent intent = new Intent(activity, ChatActivity.class);
                                        intent.putExtra("userId", group.getGroupId());
                                        intent.putExtra("chatType", 2);
                                        startActivity(intent);
                                        finish();
                                    }
                                });
                            } catch (HyphenateException e) {
                                e.printStackTrace();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.dismiss();
                                        DoctorDataHelper.showToast(activity, "创建群失败");
                                    }
                                });
                            }
                        }
                    });
                }
            });

            return view;
        }
    }

    /**
     * Rows for the normal friend search; each row either shows an add button or marks the doctor
     * as already a friend.
     */
    class FriendDoctorAdapter extends BaseAdapter {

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
        public View getView(int position, View view, ViewGroup viewGroup) {
            view = View.inflate(activity, R.layout.system_doctor_item, null);
            ImageView avatar = (ImageView) view.findViewById(R.id.contact_image);
            TextView name = (TextView) view.findViewById(R.id.contact_name);
            TextView hospital = (TextView) view.findViewById(R.id.contact_hospital);
            TextView dep = (TextView) view.findViewById(R.id.contact_department);
            TextView profession = (TextView) view.findViewById(R.id.contact_title);
            TextView add = (TextView) view.findViewById(R.id.phone_friend_add);
            TextView addSuccess = (TextView) view.findViewById(R.id.add_success);
            final SearchDoctor.DetailBean doctor = doctors.get(position);
            // Friend status from the search result decides which of the add button and the "added"
            // label is visible.
            if (doctor.isFriendStatus()) {
                add.setVisibility(View.GONE);
                addSuccess.setVisibility(View.VISIBLE);
            } else {
                add.setVisibility(View.VISIBLE);
                addSuccess.setVisibility(View.GONE);
            }
            Glide.with(activity)
                    .load(doctor.getDoctorImage())
                    .override(avatarSize, avatarSize)
                    .dontAnimate()
                    .into(avatar);
            if (!TextUtils.isEmpty(doctor.getDoctorName())) {
                name.setText(doctor.getDoctorName());
            }
            if (!TextUtils.isEmpty(doctor.getHospitalName())) {
                hospital.setText(doctor.getHospitalName());
            }
            if (!TextUtils.isEmpty(doctor.getDepartment())) {
                dep.setText(doctor.getDepartment());
            }
            if (!TextUtils.isEmpty(doctor.getDoctorProfession())) {
                profession.setText(doctor.getDoctorProfession());
            }


            add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(activity, FriendVerifyActivity.class);
                    intent.putExtra(ExtraKeys.addUsernameKey, doctor.getHxAccount());
                    // Opens friend verification for this doctor's chat account, started for a
                    // result with requestCode 1001.
                    startActivityForResult(intent, requestCode);
                }
            });

            return view;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Page statistics are reported in matching pause and resume pairs for this screen.
        com.analytics.agent.PageStatistics.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resume reporting pairs with the onPause call above.
        com.analytics.agent.PageStatistics.onResume(this);
    }
}
