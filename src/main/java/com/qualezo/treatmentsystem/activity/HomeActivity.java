/*
 * Hosts the app's main screen, where a bottom radio group switches between message, contact and
 * user fragments inside one frame container. onCreate sets the status-bar padding before inflating
 * the layout, then binds views and initializes the tabs. The default message tab is shown
 * directly, before the change listener is attached. Each fragment is created on its first
 * selection and after that is only hidden and shown, so the same instance is kept across switches.
 * The screen size is saved into UserInfoPrefs, and the Back key needs two presses within two
 * seconds to end the process.
 */
package com.qualezo.treatmentsystem.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.qualezo.treatmentsystem.R;
import com.qualezo.treatmentsystem.application.MyApplication;
import com.qualezo.treatmentsystem.fragment.ContactFragment;
import com.qualezo.treatmentsystem.fragment.MessageFragment;
import com.qualezo.treatmentsystem.fragment.UserPage;
import com.qualezo.treatmentsystem.util.DoctorDataHelper;
import com.qualezo.treatmentsystem.util.UserInfoPrefs;

/**
 * App主界面
 */
public class HomeActivity extends AppCompatActivity {
    /**
     * Reference to this activity, passed to helpers that need one, such as
     * DoctorDataHelper.setStatusBarColor.
     */
    private HomeActivity activity = this;
    /**
     * Set only inside the tab listener, so it stays null while the default message tab is showing
     * and no tab has been switched yet.
     */
    public Fragment currentFragment;          // fragment根据RadioButton切换，使用V4包里面的Fragment
    /**
     * The four badge views are public and assigned in bindViews; they are null until onCreate has
     * reached that call.
     */
    public TextView messageNewNumber;  // 消息未读数量
    public TextView contactNewNumber;  // 通讯录未读数量
    public View messageRedDot;         // 消息的红点
    public View contactRedDot;         // 通讯录的红点

    /**
     * Each fragment is null until its tab is first shown; showFragment and hideAllFragments use
     * null to choose between adding and showing or hiding.
     */
    private MessageFragment messageFragment;    // 消息界面
    private ContactFragment contactFragment;    // 通讯录界面
    private UserPage userPage;                  // 个人界面
    private RadioGroup bottomRadioGroup;        // 最下面的Tab
    private FrameLayout containerLayout;        // Fragment容器
    private UserInfoPrefs dataStore;            // 数据存储

    /**
     * Time in milliseconds of the last Back press that showed the exit hint. With 0 the first
     * press is always far outside the two-second window.
     */
    private long lastBackTime = 0;  //最后一次按下back的时间

    /**
     * 日志：查看屏幕信息
     */
    private void logScreenInfo() {
        int width = getWindowManager().getDefaultDisplay().getWidth();
        int height = getWindowManager().getDefaultDisplay().getHeight();
        DisplayMetrics dm = new DisplayMetrics();
        DisplayMetrics dm2 = getResources().getDisplayMetrics();

        // These values come from the resources' DisplayMetrics and are only written to the log.
        float density = dm2.density;           // 屏幕密度（0.75 / 1.0 / 1.5）
        int densityDPI = dm2.densityDpi;       // 屏幕密度DPI（120 / 160 / 240）
        float xdpi = dm2.xdpi;
        float ydpi = dm2.ydpi;
        int screenWidthDip = getResources().getConfiguration().smallestScreenWidthDp;                    // 屏幕宽（dp）

        Log.e("dev smallestScreenWidth", "=" + screenWidthDip);
        Log.e("DEV  DisplayMetrics", "xdpi=" + xdpi + "; ydpi=" + ydpi);
        Log.e("DEV  DisplayMetrics", "density=" + density + "; densityDPI=" + densityDPI);
    }

    /**
     * 绑定控件
     */
    private void bindViews() {
        bottomRadioGroup = (RadioGroup) findViewById(R.id.rg_fragment_bottom);
        containerLayout = (FrameLayout) findViewById(R.id.fl_container_fragment);
        // dataStore is assigned here, so initLayout, which writes the screen size through it, must
        // run after bindViews.
        dataStore = UserInfoPrefs.getInstance();
        messageRedDot = findViewById(R.id.message_new_reddot);
        messageNewNumber = (TextView) findViewById(R.id.message_new_numebr);
        contactNewNumber = (TextView) findViewById(R.id.contact_new_number);
        contactRedDot = findViewById(R.id.contact_new_reddot);
    }

    private void initLayout() {
        // The default tab is checked before the listener exists, so the check fires no callback
        // and showFragment runs once directly.
        checkDefaultTab();
        setTabListener();
        // Width and height are the default display's size in pixels, stored under the keys
        // screenWidth and screenHeight.
        int width = getWindowManager().getDefaultDisplay().getWidth();   // get the screen resolution
        int height = getWindowManager().getDefaultDisplay().getHeight();
        dataStore.putInt("screenWidth", width);
        dataStore.putInt("screenHeight", height);
    }

    /**
     * 默认选中消息
     */
    private void checkDefaultTab() {
        bottomRadioGroup.check(R.id.rb_fragment_message);
        showFragment(R.id.rb_fragment_message);
    }

    /**
     * Tab切换监听事件
     */
    private void setTabListener() {
        bottomRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // Each case shows its fragment first, so that fragment field is non-null when
                // currentFragment is assigned; ids matching no case are ignored.
                switch (checkedId) {
                    case R.id.rb_fragment_message:  // 消息界面
                        showFragment(R.id.rb_fragment_message);
                        currentFragment = messageFragment;
                        break;
                    case R.id.rb_fragment_contact:  // 通讯录界面
                        showFragment(R.id.rb_fragment_contact);
                        currentFragment = contactFragment;
                        break;
                    case R.id.rb_fragment_user:     // 个人界面
                        showFragment(R.id.rb_fragment_user);
                        currentFragment = userPage;
                        break;
                }
            }
        });
    }

    /**
     * 5.0以前：内容区域顶部留出状态栏的高度
     */
    private void applyStatusBarPadding() {
        // Below Lollipop the content view is padded down by the platform's status_bar_height
        // dimension. The window flags let the layout extend under the status bar, so the padding
        // keeps content from being covered.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {  //5.0以前
            ViewGroup contentView = (ViewGroup) findViewById(android.R.id.content);
            int id = this.getResources().getIdentifier("status_bar_height", "dimen", "android");
            int height = getResources().getDimensionPixelSize(id);
            contentView.setPadding(0, height, 0, 0);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN); // 布局占满整个屏幕
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS); // 允许布局超出屏幕范围
        }
    }

    /**
     * 根据选中的tab替换fragment
     *
     * @param id 被选中的Tab Id
     */
    public void showFragment(int id) {
        // All existing fragments are hidden in the same transaction before one is added or shown,
        // so exactly one is visible after commit. An id matching no case leaves all of them
        // hidden.
        FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();   // V4包中的
        hideAllFragments(ft);
        switch (id) {
            case R.id.rb_fragment_message:  // 消息界面
                // The first selection adds a new instance to the container; later selections only
                // show the existing one, so its views and state survive tab switches.
                if (messageFragment == null) {
                    messageFragment = new MessageFragment();
                    ft.add(R.id.fl_container_fragment, messageFragment);
                } else {
                    ft.show(messageFragment);
                }
                break;

            case R.id.rb_fragment_contact:  // 通讯录界面
                if (contactFragment == null) {
                    contactFragment = new ContactFragment();
                    ft.add(R.id.fl_container_fragment, contactFragment);
                } else {
                    ft.show(contactFragment);
                }
                break;

            case R.id.rb_fragment_user:     // 个人界面
                if (userPage == null) {
                    userPage = new UserPage();
                    ft.add(R.id.fl_container_fragment, userPage);
                } else {
                    ft.show(userPage);
                }
                break;
        }

        // commit schedules the transaction, and the hides plus the add or show take effect
        // together.
        ft.commit();
    }

    /**
     * 隐藏所有Fragment
     *
     * @param ft 当前的Fragment事务
     */
    public void hideAllFragments(FragmentTransaction ft) {
        // Null checks skip fragments whose tab was never shown, since those were never added to
        // the transaction's manager.
        if (messageFragment != null) {
            ft.hide(messageFragment);
        }

        if (contactFragment != null) {
            ft.hide(contactFragment);
        }

        if (userPage != null) {
            ft.hide(userPage);
        }
    }

    /**
     * 点击返回时回到桌面
     */
    @Override
    public void onBackPressed() {
        // Starting the home intent moves the app to the background instead of finishing this
        // activity.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }

    /**
     * 点击Back两次退出App
     *
     * @param keyCode 物理键Id
     * @param event   事件
     * @return 是否已处理该事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled on key down and returns true, so the default key handling does not run
        // for it.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // lastBackTime starts at 0, so the first press shows the hint and records the time,
            // e.g. 10,000. A press at 11,500 gives 1,500, which is not above 2000, so the app
            // exits; one at 12,500 would show the hint again. A gap of exactly 2000 also exits.
            if ((System.currentTimeMillis() - lastBackTime) > 2000) {
                Toast.makeText(this, "再按一次退出分级诊疗应用", Toast.LENGTH_SHORT).show();
                lastBackTime = System.currentTimeMillis();
            } else {  // 曾经按过Back键
                // finish closes this activity and System.exit then ends the whole process.
                finish();
                System.exit(0);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView so the padding and window flags are in place before the
        // layout is inflated into the content view.
        applyStatusBarPadding();  // 顶部留出状态栏高度
        setContentView(R.layout.activity_home);
        ((MyApplication) this.getApplication()).addActivity(this);  // 加入统一管理
        DoctorDataHelper.setStatusBarColor(activity);  // 设置状态栏颜色
        logScreenInfo();  // 日志输出：查看屏幕信息
        // bindViews must precede initLayout, which uses bottomRadioGroup and dataStore assigned
        // there.
        bindViews();      // 绑定控件
        initLayout();     // 布局初始化
    }

    @Override
    public void onResume() {
        super.onResume();
        // The page statistics calls are paired, onResume here and onPause below, for each period
        // the screen is visible.
        com.analytics.agent.PageStatistics.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        com.analytics.agent.PageStatistics.onPause(this);
    }

}
