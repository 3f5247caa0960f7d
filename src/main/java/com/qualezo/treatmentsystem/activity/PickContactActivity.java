/*
 * Lets the user choose contacts to add to a chat group and returns their hxid values to the
 * caller. The content frame holds four stacked views (loading, empty, error and the list), and
 * viewState picks which one updateViewVisibility shows. Building the list view starts
 * loadGroupMembers. On a background executor it fetches the group's current members and the local
 * contacts, then on the main thread either installs PickContactAdapter and shows the list or, if
 * the server call throws, shows the error view. Taps toggle contacts not already in the group, and
 * submit finishes with the selected ids.
 */
package com.qualezo.treatmentsystem.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.hyphenate.exceptions.HyphenateException;
import com.qualezo.treatmentsystem.R;
import com.qualezo.treatmentsystem.application.MyApplication;
import com.qualezo.treatmentsystem.chat.ChatManager;
import com.qualezo.treatmentsystem.data.model.ContactItem;
import com.qualezo.treatmentsystem.data.model.UserInfo;
import com.qualezo.treatmentsystem.util.AppContextUtils;
import com.qualezo.treatmentsystem.util.DoctorDataHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description 选择添加群成员的界面
 */

public class PickContactActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private TextView pageTitle;
    private TextView cancelText;
    private TextView submitText;
    private ListView listView;

    private PickContactActivity activity = this;
    private List<ContactItem> contacts;
    /**
     * Hxid values in the order they were ticked; the returned array keeps this order.
     */
    private List<String> selectedMembers = new ArrayList<>();
    /**
     * Hxid values already in the group, assigned on the background thread before the adapter is
     * created and replaced by an empty list when the group or its member list is null.
     */
    private List<String> existingMembers;
    private PickContactAdapter adapter;

    public FrameLayout contentFrame;
    public View loadingView;
    public View emptyView;
    public View errorView;
    public View pickView;
    // 1 加载中，2 空数据，3 出错，4 显示列表
    public int viewState = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_contact);
        MyApplication application = (MyApplication) getApplication();
        application.addActivity(this);

        initViews();
        addStateViews();
    }

    public void initViews() {
        contentFrame = (FrameLayout) findViewById(R.id.framelayout_content);
        pageTitle = (TextView) findViewById(R.id.page_title);
        cancelText = (TextView) findViewById(R.id.text_cancel);
        submitText = (TextView) findViewById(R.id.text_submit);
        submitText.setText("确定");
        // Half alpha marks submit as inactive until onItemClick sees at least one selection.
        submitText.setAlpha(0.5f);
        DoctorDataHelper.setStatusBarColor(activity);
    }
    /**
     * Each view is created and added once, guarded by its null check, so a second call only
     * refreshes visibility. Creating pickView also starts the load and binds listeners, so
     * listView exists before any listener is attached.
     */
    public void addStateViews(){
        if (loadingView == null){
            loadingView = createLoadingView();
            contentFrame.addView(loadingView);
        }

        if (emptyView == null){
            emptyView = createEmptyView();
            contentFrame.addView(emptyView);
        }

        if (errorView == null){
            errorView = createErrorView();
            contentFrame.addView(errorView);
        }

        if (pickView == null){
            pickView = createListView();
            contentFrame.addView(pickView);
        }
        // Runs on the main thread before the background load's posted update can run, so the
        // loading view shows first and the later update switches to the list or error view.
        updateViewVisibility();
    }

    public View createLoadingView(){
        return AppContextUtils.inflateView(R.layout.layout_loading);
    }

    public View createEmptyView(){
        return AppContextUtils.inflateView(R.layout.loading_layout_empty);
    }

    public View createErrorView(){
        return AppContextUtils.inflateView(R.layout.layout_error);
    }

    /**
     * Assigns listView before initContent and bindListeners, since both rely on it.
     */
    public View createListView(){
        View view = AppContextUtils.inflateView(R.layout.pick_add_group);
        listView = (ListView) view.findViewById(R.id.lv_pick);
        initContent();
        bindListeners();
        return view;
    }

    public void initContent() {
        pageTitle.setText("选择联系人");
        loadGroupMembers();
    }



    /**
     * Shows only the view whose number matches viewState and hides the rest; a state outside 1 to
     * 4 hides all four.
     */
    private void updateViewVisibility() {
        if (loadingView != null){
            loadingView.setVisibility(viewState == 1 ? View.VISIBLE : View.GONE);
        }
        if (emptyView != null){
            emptyView.setVisibility(viewState == 2 ? View.VISIBLE : View.GONE);
        }
        if (errorView != null){
            errorView.setVisibility(viewState == 3 ? View.VISIBLE : View.GONE);
        }
        if (pickView != null){
            pickView.setVisibility(viewState == 4 ? View.VISIBLE : View.GONE);
        }
    }

    public void bindListeners() {
        listView.setOnItemClickListener(this);
        submitText.setOnClickListener(this);
        cancelText.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.text_cancel:
                finish();
                break;
            case R.id.text_submit:
                submitSelection();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The check icon on the tapped row shows the selection, and selectedMembers is updated to
        // match it.
        ImageView checkView = (ImageView) view.findViewById(R.id.image_cicle);
        ContactItem contactItem = contacts.get(position);
        // Rows flagged as contact, which getView does for current group members, cannot be
        // toggled; the button state below is still refreshed.
        if (!contactItem.isContact()){
            checkView.setSelected(!checkView.isSelected());
            if (checkView.isSelected()){
                selectedMembers.add(contactItem.getUser().getHxid());
            }else{
                selectedMembers.remove(contactItem.getUser().getHxid());
            }
        }
        // The button label carries the count, e.g. two picks show 确定(2); dropping back to zero
        // restores the dim plain label and makes the button unclickable.
        if (selectedMembers.size() != 0){
            submitText.setClickable(true);
            submitText.setAlpha(1.0f);
            submitText.setText("确定("+selectedMembers.size()+")");
        }else{
            submitText.setAlpha(0.5f);
            submitText.setText("确定");
            submitText.setClickable(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        com.analytics.agent.PageStatistics.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        com.analytics.agent.PageStatistics.onPause(this);
    }

    /**
     * Draws rows from contacts and reads existingMembers, which loadGroupMembers fills before it
     * creates this adapter.
     */
    class PickContactAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            return contacts == null ? 0 : contacts.size();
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
            View view = View.inflate(activity, R.layout.item_pick, null);
            ImageView imageView = (ImageView) view.findViewById(R.id.image_cicle);
            TextView textView = (TextView) view.findViewById(R.id.tv_pick_name);
            ImageView avatarView = (ImageView) view.findViewById(R.id.user_avator);
            ContactItem contactItem = contacts.get(position);
            EaseUserUtils.setUserAvatarName(activity, contactItem.getUser().getHxid(), avatarView, textView);
            // Re-applies the tick from selectedMembers, since each call inflates a new row without
            // earlier state.
            imageView.setSelected(selectedMembers.contains(contactItem.getUser().getHxid()));
            // Current group members get the selected circle, lose clickability and are flagged so
            // onItemClick skips them.
            if (existingMembers.contains(contactItem.getUser().getHxid())){
                imageView.setBackgroundResource(R.drawable.icon_circle_selected);
                imageView.setClickable(false);
                contactItem.setContact(true);
            }
            return view;
        }
    }

    private void loadGroupMembers(){
        // A missing group_id skips the server lookup and treats the group as having no members.
        final String groupId = getIntent().getStringExtra("group_id");
        {
            // Server and database work run on the chat executor, and every view change is posted
            // back with runOnUiThread.
            ChatManager.getInstance().getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // getGroupFromServer may throw HyphenateException, which sends the screen
                        // to the error state instead of the list.
                        EMGroup group = groupId == null ? null : EMClient.getInstance().groupManager().getGroupFromServer(groupId);
                        existingMembers = group == null ? null : group.getMembers();
                        if (existingMembers == null){
                            existingMembers = new ArrayList<>();
                        }
                        List<UserInfo> list = ChatManager.getInstance().getDatabaseManager().getContactDao().getAllContacts();
                        contacts = new ArrayList<>();
                        if (list != null && list.size() >= 0){
                            for (UserInfo info : list){
                                // Every contact starts unflagged; getView flags the ones already
                                // in the group when their row is drawn.
                                ContactItem contactItem = new ContactItem(info, false);
                                contacts.add(contactItem);
                            }
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter = new PickContactAdapter();
                                listView.setAdapter(adapter);
                                viewState = 4;
                                updateViewVisibility();
                            }
                        });
                    } catch (HyphenateException e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                viewState = 3;
                                updateViewVisibility();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * 提交选择的结果
     */
    private void submitSelection(){
        // The result carries the selected hxid values under members as a String array with
        // RESULT_OK; an empty selection yields an empty array.
        Intent intent = new Intent();
        intent.putExtra("members", selectedMembers.toArray(new String[0]));
        setResult(RESULT_OK, intent);
        finish();
    }

}
