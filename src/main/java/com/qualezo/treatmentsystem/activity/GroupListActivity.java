/*
 * Lists the chat groups the current user has joined and opens a group chat when one is tapped.
 * onCreate finds the title bar views and stacks loading, empty, error and success views in one
 * frame. Building the success view sets up the adapter and calls loadGroups. loadGroups asks the
 * server for joined groups on the ChatManager executor. Then, on the UI thread, it sets viewState
 * to pick the visible view and fills the adapter from the local group list, which refreshAdapter
 * also rereads on every resume.
 */
package com.qualezo.treatmentsystem.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.exceptions.HyphenateException;
import com.qualezo.treatmentsystem.R;
import com.qualezo.treatmentsystem.adapter.GroupListAdapter;
import com.qualezo.treatmentsystem.application.MyApplication;
import com.qualezo.treatmentsystem.chat.ChatManager;
import com.qualezo.treatmentsystem.refresh.SwipeLayout;
import com.qualezo.treatmentsystem.util.AppContextUtils;
import com.qualezo.treatmentsystem.util.DoctorDataHelper;

import java.util.List;

public class GroupListActivity extends AppCompatActivity implements View.OnClickListener {

    public FrameLayout contentLayout;
    public View successView;//加载成功界面
    public View loadingView; //加载等待界面
    public View errorView; //加载失败界面
    public View emptyView;//群组为空界面

    SwipeLayout swipeLayout;
    private TextView reloadButton;
    private ListView groupListView;
    private GroupListAdapter groupAdapter;
    private GroupListActivity self = this;
    private TextView titleView;
    private ImageView backButton;


    /**
     * States 0 and 1 both show the loading view; 2 is empty, 3 error and 4 success. The null
     * checks allow calls before every view exists.
     */
    private void updateStateVisibility() {
        if (loadingView != null) {
            loadingView.setVisibility(viewState == 1||viewState == 0 ? View.VISIBLE : View.GONE);
        }
        if (emptyView != null) {
            emptyView.setVisibility(viewState == 2 ? View.VISIBLE : View.GONE);
        }
        if (errorView != null) {
            errorView.setVisibility(viewState == 3 ? View.VISIBLE : View.GONE);
        }
        if (successView != null) {
            successView.setVisibility(viewState == 4 ? View.VISIBLE : View.GONE);
        }
    }



    private void loadGroups(){

        // Shows the loading view at once, including on a retry from the error view's reload
        // button.
        viewState = 1;
        updateStateVisibility();

        ChatManager.getInstance()
                .getExecutor()
                .execute(new Runnable() {
                    @Override
                    public void run() {

                        // The server call blocks, so it runs on the executor. Its list only
                        // chooses the state, while the rows come from getAllGroups in
                        // refreshAdapter.
                        try {List<EMGroup> groups = EMClient.getInstance().groupManager().getJoinedGroupsFromServer();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // A null list changes nothing, so the loading view stays
                                    // visible. For example, an empty list goes to state 2, and a
                                    // list of three groups goes to state 4.
                                    if (groups != null) {
                                        if(groups.size()!=0){
                                        viewState = 4;
                                        updateStateVisibility();
                                        refreshAdapter();}
                                        else
                                        {
                                            viewState = 2;
                                            updateStateVisibility();
                                        }
                                    }
                                }
                            });
                        } catch (HyphenateException e) {
                            e.printStackTrace();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DoctorDataHelper.showToast(self,"加载群信息失败");
                                    viewState = 3;
                                    updateStateVisibility();
                                }
                            });

                        }

                    }
                });
    }

    /**
     * Fills the adapter from the SDK's local group list. groupAdapter exists once addStateViews
     * has run in onCreate.
     */
    private void refreshAdapter(){
        groupAdapter.setGroups(EMClient.getInstance().groupManager().getAllGroups());
    }

    public void initViews() {
        titleView = (TextView) findViewById(R.id.page_title);
        backButton = (ImageView) findViewById(R.id.finish_back);
        contentLayout = (FrameLayout) findViewById(R.id.framelayout_content);
        DoctorDataHelper.setStatusBarColor(self);
    }

    public void addStateViews() {
        if (loadingView == null) {
            loadingView = createLoadingView();
            contentLayout.addView(loadingView);
        }

        if (emptyView == null) {
            emptyView = createEmptyView();
            contentLayout.addView(emptyView);
        }

        // The error view must be created before the success view, because bindListeners, run while
        // building the success view, sets a listener on the reloadButton found in createErrorView.
        if (errorView == null) {
            errorView = createErrorView();
            contentLayout.addView(errorView);
        }
        if (successView == null) {
            successView = createSuccessView();
            contentLayout.addView(successView);
        }
        updateStateVisibility();
    }

    /************************************ child view generator *********************************************/
    public View createLoadingView() {
        View view = AppContextUtils.inflateView(R.layout.layout_loading);
        return view;
    }

    public View createEmptyView() {
        View view = AppContextUtils.inflateView(R.layout.layout_empty_record);
        return view;
    }

    public View createErrorView() {
        View view = AppContextUtils.inflateView(R.layout.layout_error);
        reloadButton = (TextView) view.findViewById(R.id.btn_reload);
        reloadButton.setOnClickListener(this);
        return view;
    }

    public View createSuccessView() {
        // Assigns successView directly, and addStateViews assigns the same returned view again.
        successView = AppContextUtils.inflateView(R.layout.layout_success);
        groupListView = (ListView) successView.findViewById(R.id.swipe_target);
        swipeLayout = (SwipeLayout) successView.findViewById(R.id.swipe_layout);
        initContent();
        bindListeners();
        return successView;
    }

    public void initContent() {
        titleView.setText("我的群聊");
        groupAdapter = new GroupListAdapter(self);
        groupListView.setAdapter(groupAdapter);
        loadGroups();
    }

    /*********************************** 事件监听 *************************************************/
    public void bindListeners() {
        reloadButton.setOnClickListener(this);

        // Pull-to-refresh and load-more are both turned off, so the list reloads through
        // loadGroups, either on first build or from the reload button.
        swipeLayout.setRefreshEnabled(false);
        swipeLayout.setLoadMoreEnabled(false);

        backButton.setOnClickListener(this);
        groupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
              //跳转到群会话页面
                Intent intent = new Intent(self, ChatActivity.class);
                intent.putExtra("chatType", 2);
                // The tapped position indexes getAllGroups again, so it matches the row only while
                // that list keeps the order last given to the adapter.
                intent.putExtra("userId", EMClient.getInstance().groupManager().getAllGroups().get(position).getGroupId());
                startActivity(intent);
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.finish_back:
                finish();
                break;
            case R.id.btn_reload:
                loadGroups();
                break;
            default:
                break;
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_list);
        MyApplication myapp = (MyApplication) getApplication();
        myapp.addActivity(this);
        initViews();
        addStateViews();
    }
    // 0 初始，1 加载中，2 无群组，3 加载失败，4 加载成功
    public int viewState = 0;

    @Override
    public void onPause() {
        super.onPause();
        com.analytics.agent.PageStatistics.onPause(self);
    }

    @Override
    public void onResume() {
        super.onResume();
        com.analytics.agent.PageStatistics.onResume(self);
        // Rereads the local group list each time the screen returns, so changes in that list show
        // without a server call.
        refreshAdapter();
    }
}
