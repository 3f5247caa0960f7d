/*
 * Lets the user pick contacts from four server-supplied lists and create a chat group with them.
 * onCreate stacks four state views in a FrameLayout. Building the content view runs initData,
 * which starts the contact request, and pageState with updateViewVisibility decides which view is
 * shown. Tapping a row toggles its account in selectedAccounts, which also sets the submit
 * button's label and clickability and the check mark the adapter draws. Submitting creates the
 * group on ChatManager's executor, then goes back to the UI thread to open ChatActivity for the
 * new group or report the failure.
 */
package com.qualezo.treatmentsystem.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMGroupManager;
import com.hyphenate.exceptions.HyphenateException;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;
import com.qualezo.treatmentsystem.R;
import com.qualezo.treatmentsystem.application.MyApplication;
import com.qualezo.treatmentsystem.bean.GroupContact;
import com.qualezo.treatmentsystem.chat.ChatManager;
import com.qualezo.treatmentsystem.util.AppContextUtils;
import com.qualezo.treatmentsystem.util.DensityUtil;
import com.qualezo.treatmentsystem.util.DialogUtils;
import com.qualezo.treatmentsystem.util.DoctorDataHelper;
import com.qualezo.treatmentsystem.util.UserInfoPrefs;

import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class StartGroupChatActivity extends AppCompatActivity implements View.OnClickListener, ExpandableListView.OnChildClickListener {
    /**
     * Holds this so the anonymous callbacks below can pass the activity as a Context without
     * qualifying it.
     */
    private StartGroupChatActivity activity = this;
    private ExpandableListView listView;
    private ArrayList<String> groupNames;
    private TextView cancelView;
    private TextView submitView;
    private TextView titleView;
    private TextView reloadButton;
    private Gson gson;
    private UserInfoPrefs preferences;
    /**
     * Pixel size of 36dp, passed to Glide's override so each avatar is decoded at row size rather
     * than full size.
     */
    private int avatarSize;
    /**
     * Stays null until a successful load; the adapter and onChildClick both read it, so neither
     * may run before loadPatients succeeds.
     */
    private GroupContact.DetailBean detail;
    /**
     * Account IDs of the picked contacts, in tap order; it is kept across reloads and is the only
     * record of the selection, since rows are rebuilt from it.
     */
    private ArrayList<String> selectedAccounts = new ArrayList<>();
    private PatientListAdapter adapter;
    private FrameLayout contentLayout;
    private static int defaultIndex = 0;
    /**
     * Created lazily in addStateViews and all added to the same FrameLayout, so visibility alone
     * decides which one shows.
     */
    public View loadingView, emptyView, errorView, contentView;
    /**
     * 0：初始化
     * 1：加载中
     * 2：空页面
     * 3：错误页面
     * 4：内容页面
     */
    public int pageState = 0;

    /**
     * 更新各个视图的可见性
     */
    private void updateViewVisibility() {
        // The null checks let this run before addStateViews has created every view. States 0 and 1
        // both show the loading view, so the first call shows the spinner while the request is
        // still out.
        if (loadingView != null) {
            loadingView.setVisibility((pageState == 1 || pageState == 0) ? View.VISIBLE : View.GONE);
        }
        if (emptyView != null) {
            emptyView.setVisibility((pageState == 2) ? View.VISIBLE : View.GONE);
        }
        if (errorView != null) {
            errorView.setVisibility((pageState == 3) ? View.VISIBLE : View.GONE);
        }
        if (contentView != null) {
            contentView.setVisibility((pageState == 4) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Fetches the related contacts. The adapter reads detail directly, so the list gets an adapter
     * only after detail is filled on success. Error replies and unreadable bodies set pageState to
     * 3 and show the error view.
     */
    private void loadPatients() {
        // Sends only the stored token header with no body parameters. The reply is read twice:
        // once as a JSONObject to check "result", then again as a whole through Gson, but only on
        // success.
        OkHttpUtils
                .post("https://api.example:8443/app/doctor/getRelatePatients.do")
                .headers("token", preferences.getString("token"))
                .execute(new StringCallback() {
                    @Override
                    public void onResponse(boolean isFromCache, String s, Request request, Response response) {
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            // A body without "result" makes getString throw, so it ends in the
                            // catch and the error view like any other bad reply.
                            String result = jsonObject.getString("result");
                            if ("success".equals(result)) {
                                GroupContact groupContact = gson.fromJson(s, GroupContact.class);
                                detail = groupContact.getDetail();
                                pageState = 4;
                                // Each successful load, including one started by reload, builds a
                                // new adapter over the new detail and replaces the old one.
                                adapter = new PatientListAdapter();
                                listView.setAdapter(adapter);
                                updateViewVisibility();
                            } else {
                                // getString throws here too if "detail" is missing, which also
                                // leads to the error view through the catch.
                                String detailResult = jsonObject.getString("detail");
                                pageState = 3;
                                updateViewVisibility();
                                // An expired login clears the isLogin flag and opens LoginActivity
                                // without finishing this screen. Detail values other than the two
                                // checked show the error view with no toast.
                                if ("illegalLogin".equals(detailResult)) {
                                    DoctorDataHelper.showToast(activity, "账号过期，请重新登录");
                                    preferences.putBoolean("isLogin", false);
                                    startActivity(new Intent(activity, LoginActivity.class));
                                } else if ("unknownError".equals(detailResult)) {
                                    DoctorDataHelper.showToast(activity, "服务器开小差去了，马上回来！");
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            pageState = 3;
                            updateViewVisibility();
                        }
                    }

                    @Override
                    public void onError(boolean isFromCache, Call call, Response response, Exception e) {
                        // Network failures switch to the error view, whose reload button sends the
                        // request again.
                        pageState = 3;
                        updateViewVisibility();
                        DoctorDataHelper.showToast(activity, "网络连接错误，请检查您的网络设置");
                    }
                });
    }

    private void createGroupChat() {
        // The dialog is shown on the UI thread before the work is handed to the executor, because
        // the SDK call below blocks.
        final Dialog progressDialog = DialogUtils.showLoadingDialogWithMessage(activity, "正在创建群聊");
        ChatManager.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                EMGroupManager.EMGroupOptions emGroupOptions = new EMGroupManager.EMGroupOptions();
                // The group allows at most 200 members and uses the public open-join style.
                emGroupOptions.maxUsers = 200;
                emGroupOptions.style = EMGroupManager.EMGroupStyle.EMGroupStylePublicOpenJoin;
                try {
                    // The name carries the member count: three picked accounts give "群聊(3)". The
                    // description is empty, and the picked accounts become the members. Failures
                    // arrive as HyphenateException.
                    final EMGroup group = EMClient.getInstance().groupManager().createGroup("群聊(" + selectedAccounts.size() + ")", "", selectedAccounts.toArray(new String[0]), "申请加入群", emGroupOptions);
                    // Views may only be touched on the main thread, so the dialog, toast and
                    // navigation are posted back to it.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            DoctorDataHelper.showToast(activity, "创建群成功");
                            Intent intent = new Intent(activity, ChatActivity.class);
                            // The new group's id goes under the "userId" key, together with
                            // chatType 2, for ChatActivity.
                            intent.putExtra("userId", group.getGroupId());
                            intent.putExtra("chatType", 2);
                            startActivity(intent);
                            // Finishing removes the picker, so going back from the chat does not
                            // return here.
                            finish();
                        }
                    });

                } catch (HyphenateException e) {
                    e.printStackTrace();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On failure the dialog closes and the screen stays open with the
                            // selection unchanged, so the user can submit again.
                            progressDialog.dismiss();
                            DoctorDataHelper.showToast(activity, "创建群失败");
                        }
                    });
                }
            }
        });
    }

    /**
     * 初始化视图
     */
    public void initViews() {
        contentLayout = (FrameLayout) findViewById(R.id.framelayout_content);
        titleView = (TextView) findViewById(R.id.page_title);
        cancelView = (TextView) findViewById(R.id.text_cancel);
        submitView = (TextView) findViewById(R.id.text_submit);
        // Half opacity makes the submit button look disabled until a contact is picked;
        // onChildClick restores full opacity.
        submitView.setAlpha(0.5f);
        DoctorDataHelper.setStatusBarColor(activity);
    }

    /**
     * 展示各个视图的人口
     */
    public void addStateViews() {
        // The order matters. errorView must exist before contentView, because createContentView
        // calls bindListeners, which sets a listener on reloadButton, and createErrorView is where
        // that button is assigned.
        if (loadingView == null) {
            loadingView = createLoadingView();
            contentLayout.addView(loadingView);
        }
        if (emptyView == null) {
            emptyView = createEmptyView();
            contentLayout.addView(emptyView);
        }
        if (errorView == null) {
            errorView = createErrorView();
            contentLayout.addView(errorView);
        }
        if (contentView == null) {
            contentView = createContentView();
            contentLayout.addView(contentView);
        }
        // loadPatients is asynchronous, so pageState is still 0 here and the loading view is what
        // shows first.
        updateViewVisibility();
    }

    public View createLoadingView() {
        return AppContextUtils.inflateView(R.layout.layout_loading);
    }

    public View createEmptyView() {
        return AppContextUtils.inflateView(R.layout.loading_layout_empty);
    }

    public View createErrorView() {
        View error = AppContextUtils.inflateView(R.layout.layout_error);
        // Kept in a field so bindListeners can attach the reload handler later.
        reloadButton = (TextView) error.findViewById(R.id.btn_reload);
        return error;
    }

    public View createContentView() {
        View content = AppContextUtils.inflateView(R.layout.start_group);
        // listView is assigned before initData starts the request whose success handler sets its
        // adapter.
        listView = (ExpandableListView) content.findViewById(R.id.listview);
        initData();
        bindListeners();
        return content;
    }

    public void initData() {
        // gson and preferences must be ready before loadPatients, which reads the token from
        // preferences and, on success, parses with gson. titleView comes from initViews, so that
        // must have run first.
        gson = new Gson();
        preferences = UserInfoPrefs.getInstance();
        avatarSize = DensityUtil.dipToPx(activity, 36);
        titleView.setText("选择联系人");
        groupNames = new ArrayList<>();
        // This order fixes the group indices. Index 0 maps to the sign list, 1 to the transfer
        // list, 2 to the re-exam list and 3 to the friends list, in both the adapter and
        // onChildClick.
        groupNames.add("签约患者");
        groupNames.add("转诊患者");
        groupNames.add("复诊患者");
        groupNames.add("医生列表");
        loadPatients();
    }

    /**
     * 绑定监听事件
     */
    public void bindListeners() {
        submitView.setOnClickListener(this);
        // 未选择联系人前不可发起
        submitView.setClickable(false);
        cancelView.setOnClickListener(this);
        // reloadButton is only non-null because createErrorView ran earlier in addStateViews.
        reloadButton.setOnClickListener(this);
        listView.setOnChildClickListener(this);
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
                // Returning true consumes group taps, so a tap cannot collapse a group. Together
                // with expandGroup in getGroupView, every group stays open.
                return true;
            }
        });
    }

    /**
     * Toggles one contact. The group index groupPosition picks which detail list to use, and
     * childPosition is the row in that list. Removal takes out the first matching account.
     */
    @Override
    public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
        // The check state is read from the circle image's selected flag, which getChildView sets
        // from selectedAccounts.
        ImageView imageView = (ImageView) view.findViewById(R.id.image_cicle);
        if (imageView.isSelected()) {
            imageView.setSelected(false);
            imageView.setTag(false);
            // Each index reads the same list the adapter uses for that group, so the childPosition
            // tapped matches the row drawn.
            if (groupPosition == 0) {
                selectedAccounts.remove(detail.getSignPatient().get(childPosition).getHxAccount());
            }
            if (groupPosition == 1) {
                selectedAccounts.remove(detail.getTranPatient().get(childPosition).getHxAccount());
            }
            if (groupPosition == 2) {
                selectedAccounts.remove(detail.getReExamPatient().get(childPosition).getHxAccount());
            }
            if (groupPosition == 3) {
                selectedAccounts.remove(detail.getFriends().get(childPosition).getHxAccount());
            }
        } else {
            imageView.setSelected(true);
            imageView.setTag(true);
            if (groupPosition == 0) {
                selectedAccounts.add(detail.getSignPatient().get(childPosition).getHxAccount());
            }
            if (groupPosition == 1) {
                selectedAccounts.add(detail.getTranPatient().get(childPosition).getHxAccount());
            }
            if (groupPosition == 2) {
                selectedAccounts.add(detail.getReExamPatient().get(childPosition).getHxAccount());
            }
            if (groupPosition == 3) {
                selectedAccounts.add(detail.getFriends().get(childPosition).getHxAccount());
            }
        }
        // After two picks the label reads "发起(2)" at full opacity and the button is clickable.
        // Dropping back to zero restores the plain label and the disabled look.
        if (selectedAccounts.size() == 0) {
            submitView.setText("发起");
            submitView.setAlpha(0.5f);
            submitView.setClickable(false);
        } else {
            submitView.setAlpha(1f);
            submitView.setText("发起" + "(" + selectedAccounts.size() + ")");
            submitView.setClickable(true);
        }
        // Returning false leaves the click unconsumed, so the list's default child-click handling
        // still runs.
        return false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.text_cancel:
                finish();
                break;
            case R.id.text_submit:
                createGroupChat();
                break;
            case R.id.btn_reload:
                // Switching to state 1 shows the loading view over the error view while the list
                // is fetched again.
                pageState = 1;
                updateViewVisibility();
                loadPatients();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews looks up views. initViews must run before
        // addStateViews, because building the content view uses titleView, submitView and
        // contentLayout.
        setContentView(R.layout.activity_start_group_chat);
        ((MyApplication) getApplication()).addActivity(this);
        initViews();
        addStateViews();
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

    /**
     * Reads everything straight from detail by group and child position. It must only be attached
     * once detail is set.
     */
    class PatientListAdapter extends BaseExpandableListAdapter {

        @Override
        public int getGroupCount() {
            // Always the four fixed names from initData.
            return groupNames.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            if (groupPosition == 0) {
                return detail.getSignPatient().size();
            } else if (groupPosition == 1) {
                return detail.getTranPatient().size();
            } else if (groupPosition == 2) {
                return detail.getReExamPatient().size();
            } else if (groupPosition == 3) {
                return detail.getFriends().size();
            }
            // Any index outside 0 to 3 has no children.
            return 0;
        }

        @Override
        public Object getGroup(int i) {
            // getChildView reads rows from detail by position rather than through getGroup or
            // getChild.
            return null;
        }

        @Override
        public Object getChild(int i, int i1) {
            return null;
        }

        @Override
        public long getGroupId(int i) {
            return 0;
        }

        @Override
        public long getChildId(int i, int i1) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {
            // A new view is inflated on every call and the recycled view passed in is ignored.
            view = View.inflate(activity, R.layout.start_group_parent, null);
            TextView textView = (TextView) view.findViewById(R.id.group_name);
            textView.setText(groupNames.get(groupPosition));
            // Each group is expanded as it is drawn, so all four lists show open at once.
            listView.expandGroup(groupPosition);
            return view;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup viewGroup) {
            // Rows are inflated fresh each time, so the check mark comes only from
            // selectedAccounts and not from any earlier view.
            view = View.inflate(activity, R.layout.start_group_child, null);
            ImageView image_avatar = (ImageView) view.findViewById(R.id.image_avatar);
            ImageView image_circle = (ImageView) view.findViewById(R.id.image_cicle);
            TextView text_name = (TextView) view.findViewById(R.id.text_name);
            TextView text_age = (TextView) view.findViewById(R.id.text_age);
            TextView text_gender = (TextView) view.findViewById(R.id.text_gender);
            if (groupPosition == 0) {
                GroupContact.DetailBean.SignPatientBean signPatientBean = detail.getSignPatient().get(childPosition);
                Glide.with(activity)
                        .load(signPatientBean.getImage())
                        .centerCrop()
                        .override(avatarSize, avatarSize)
                        .dontAnimate()
                        .placeholder(R.drawable.icon_patient_default_avatar)
                        .error(R.drawable.icon_patient_default_avatar)
                        .into(image_avatar);
                text_name.setText("" + signPatientBean.getName());
                // The check is shown whenever the row's account is in selectedAccounts, so an
                // account listed in two groups shows as picked in both.
                image_circle.setSelected(selectedAccounts.contains(signPatientBean.getHxAccount()));
                text_gender.setText("" + signPatientBean.getSex());
                text_age.setText(signPatientBean.getAge() + "岁");
            } else if (groupPosition == 1) {
                GroupContact.DetailBean.TranPatientBean tranPatientBean = detail.getTranPatient().get(childPosition);
                Glide.with(activity)
                        .load(tranPatientBean.getImage())
                        .centerCrop()
                        .override(avatarSize, avatarSize)
                        .dontAnimate()
                        .placeholder(R.drawable.icon_patient_default_avatar)
                        .error(R.drawable.icon_patient_default_avatar)
                        .into(image_avatar);
                text_name.setText("" + tranPatientBean.getName());
                image_circle.setSelected(selectedAccounts.contains(tranPatientBean.getHxAccount()));
                text_gender.setText("" + tranPatientBean.getSex());
                text_age.setText(tranPatientBean.getAge() + "岁");
            } else if (groupPosition == 2) {
                GroupContact.DetailBean.ReExamPatientBean reExamPatientBean = detail.getReExamPatient().get(childPosition);
                Glide.with(activity)
                        .load(reExamPatientBean.getImage())
                        .centerCrop()
                        .override(avatarSize, avatarSize)
                        .dontAnimate()
                        .placeholder(R.drawable.icon_patient_default_avatar)
                        .error(R.drawable.icon_patient_default_avatar)
                        .into(image_avatar);
                text_name.setText("" + reExamPatientBean.getName());
                image_circle.setSelected(selectedAccounts.contains(reExamPatientBean.getHxAccount()));
                text_gender.setText("" + reExamPatientBean.getSex());
                text_age.setText(reExamPatientBean.getAge() + "岁");
            } else if (groupPosition == 3) {
                // Friend rows use headImage and realname, put the hospital into the gender field,
                // and leave the age field as the layout has it.
                GroupContact.DetailBean.FriendsBean friendsBean = detail.getFriends().get(childPosition);
                Glide.with(activity)
                        .load(friendsBean.getHeadImage())
                        .centerCrop()
                        .override(avatarSize, avatarSize)
                        .dontAnimate()
                        .placeholder(R.drawable.icon_patient_default_avatar)
                        .error(R.drawable.icon_patient_default_avatar)
                        .into(image_avatar);
                text_name.setText("" + friendsBean.getRealname());
                image_circle.setSelected(selectedAccounts.contains(friendsBean.getHxAccount()));
                text_gender.setText("" + friendsBean.getHospital());
            }
            return view;
        }

        @Override
        public boolean isChildSelectable(int i, int i1) {
            // Children must be selectable, or onChildClick would not be called.
            return true;
        }
    }
}
