/*
 * Shows the invite-a-friend page with a share button and a rules link. The share button builds a
 * ShareSDK OnekeyShare dialog whose links all use the fixed shareUrl. The dialog's title carries
 * the stored invite code when there is one. The rules link opens ShowWebActivity with htmltype set
 * to ruledetail. onCreate binds the views, sets the title and attaches one click listener that
 * serves all three controls.
 */
package com.qualezo.treatmentsystem.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.qualezo.treatmentsystem.R;
import com.qualezo.treatmentsystem.application.MyApplication;
import com.qualezo.treatmentsystem.util.DoctorDataHelper;
import com.qualezo.treatmentsystem.util.UserInfoPrefs;

/***
 * 邀请好友界面
 */
public class InviteFriendActivity extends AppCompatActivity implements View.OnClickListener {
    private InviteFriendActivity activity = this;
    private TextView titleView;
    private ImageView backButton;
    private Button shareButton;
    private View ruleDetailView;
    /**
     * Read only to fetch inviteCode when the share dialog is built.
     */
    private UserInfoPrefs dataStore = UserInfoPrefs.getInstance();
    /**
     * Used as the title link, content link, comment and site link of every share.
     */
    private final String shareUrl = "http://a.app.qq.com/o/simple.jsp?pkgname=com.qualezo.treatmentsystem";    //分享链接

    public void initViews() {
        titleView = (TextView) findViewById(R.id.page_title);
        backButton = (ImageView) findViewById(R.id.finish_back);
        shareButton = (Button) findViewById(R.id.button_share);
        ruleDetailView = findViewById(R.id.rule_detail);
        DoctorDataHelper.setStatusBarColor(activity);  // 设置状态栏颜色
    }

    public void setupTitle() {
        titleView.setText("邀请好友");
    }

    public void setListeners() {
        shareButton.setOnClickListener(this);
        ruleDetailView.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.finish_back:
                finish();
                break;
            case R.id.button_share:
                showShareDialog();
                break;
            case R.id.rule_detail:
                Intent intent = new Intent(activity, ShowWebActivity.class);
                // The value ruledetail is passed to ShowWebActivity under the htmltype key.
                intent.putExtra("htmltype", "ruledetail");
                startActivity(intent);
                break;
        }
    }

    /***
     * 显示分享的对话框
     */
    private void showShareDialog() {
        // The SDK is initialized on each tap, before the share object is built.
        ShareSDK.initSDK(this);
        // A new OnekeyShare is configured on each tap, so a changed invite code appears in the
        // next share.
        OnekeyShare oks = new OnekeyShare();
        //关闭sso授权
        oks.disableSSOWhenAuthorize();
        // title标题，有邀请码时带上邀请码
        if (!TextUtils.isEmpty(dataStore.getString("inviteCode"))) {
            // inviteCode is read again here; when it is absent or empty the else branch drops the
            // invite prefix from the title.
            oks.setTitle("邀请码" + dataStore.getString("inviteCode") + "双向转诊，私人医生，同行交流");
        } else {
            oks.setTitle("双向转诊，私人医生，同行交流");
        }
        // 标题链接
        oks.setTitleUrl(shareUrl);
        // text是分享文本
        oks.setText("分级诊疗系统”是作为分级诊疗，协作患者更便捷地实现就医，日常健康管理的专业分级诊疗APP");
        // 分享的图片地址
        oks.setImageUrl("http://www.sharehost.example/commonPic/android_banner1.jpg");
        // 分享的链接
        oks.setUrl(shareUrl);
        // 分享的评论
        oks.setComment(shareUrl);
        // 分享此内容的网站名称
        oks.setSite(getString(R.string.app_name));
        // 分享此内容的网站地址
        oks.setSiteUrl(shareUrl);
        // 启动分享GUI
        oks.show(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_friend);
        ((MyApplication) this.getApplication()).addActivity(this);// 加入统一管理
        initViews();
        setupTitle();
        setListeners();
    }

    /**
     * The page statistics start in onResume and stop in onPause, matching the other screens.
     */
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
}
