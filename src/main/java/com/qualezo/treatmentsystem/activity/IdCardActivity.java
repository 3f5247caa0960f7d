/*
 * Collects the front and back photos of an identity card plus its number. Tapping an image opens
 * PhotoPicker for one photo, with a request code that onActivityResult uses to choose the target
 * view and store key. Each chosen path is saved to UserInfoPrefs at once, while the number is
 * saved only when Save passes all checks. onResume reloads the saved paths and number every time
 * the screen becomes visible. imageSize must be set by setupTitle during onCreate before any Glide
 * load uses it.
 */
package com.qualezo.treatmentsystem.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.qualezo.treatmentsystem.R;
import com.qualezo.treatmentsystem.application.MyApplication;
import com.qualezo.treatmentsystem.util.DensityUtil;
import com.qualezo.treatmentsystem.util.DoctorDataHelper;
import com.qualezo.treatmentsystem.util.UserInfoPrefs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 身份证照片
 */
public class IdCardActivity extends AppCompatActivity implements View.OnClickListener {
    private IdCardActivity activity = this;
    private TextView titleView;      //标题
    private TextView submitView;     //确定
    private ImageView backButton;    //返回
    private ImageView frontImageView;  //身份证正面图
    private ImageView backImageView;  //身份证反面图
    private EditText idNumEdit;       //填写身份证号码的区域
    /**
     * Holds the keys idcardone, idcardtwo and idcardnum, which this screen both reads and writes.
     */
    private UserInfoPrefs dataStore = UserInfoPrefs.getInstance();  //存储
    private List<String> stringItems = new ArrayList<>();    //存储列表
    private List<File> imageFiles = new ArrayList<>();      //存储列表
    /**
     * Thumbnail size in pixels, taken from DensityUtil.dp2px for 56 dp; it stays 0 until
     * setupTitle runs.
     */
    private int imageSize;              //图片大小

    public void initViews() {
        titleView = (TextView) findViewById(R.id.page_title);
        backButton = (ImageView) findViewById(R.id.finish_back);
        frontImageView = (ImageView) findViewById(R.id.idcard_one);
        backImageView = (ImageView) findViewById(R.id.idcard_two);
        idNumEdit = (EditText) findViewById(R.id.text_idNum);
        submitView = (TextView) findViewById(R.id.text_submit);
        submitView.setVisibility(View.VISIBLE);
        submitView.setText("保存");
        DoctorDataHelper.setStatusBarColor(activity);  // 设置状态栏颜色
    }

    /**
     * 标题
     */
    public void setupTitle() {
        titleView.setText("身份证认证");
        imageSize = DensityUtil.dp2px(activity, 56.0F);
    }

    /**
     * 设置监听事件
     */
    public void setListeners() {
        backButton.setOnClickListener(this);
        frontImageView.setOnClickListener(this);
        backImageView.setOnClickListener(this);
        submitView.setOnClickListener(this);
    }

    /**
     * 初始化界面控件的显示数据，加载之后的图片，身份证号码
     */
    private void loadSavedImages() {
        // The paths written by onActivityResult are read back here, so a picked photo still
        // appears after leaving and reopening the screen.
        String imageUrl1 = dataStore.getString("idcardone");// 根据key获取图片路径
        String imageUrl2 = dataStore.getString("idcardtwo");
        String idCardNum = dataStore.getString("idcardnum");
        //判断用户选择的第一张图片路径，如果不为空，加载图片
        if (!TextUtils.isEmpty(imageUrl1)) {
            // override loads both images at an imageSize square, and dontAnimate skips the
            // transition on each reload at resume.
            Glide.with(activity)
                    .load(imageUrl1)
                    .override(imageSize, imageSize)
                    .dontAnimate()
                    .into(frontImageView);
        }
        //判断用户选择的第二张图片路径，如果不为空，加载图片
        if (!TextUtils.isEmpty(imageUrl2)) {
            Glide.with(activity)
                    .load(imageUrl2)
                    .override(imageSize, imageSize)
                    .dontAnimate()
                    .into(backImageView);
        }
        //判断身份证号码，不为空且输入框为空时加载号码，不覆盖用户未保存的输入
        if (!TextUtils.isEmpty(idCardNum) && TextUtils.isEmpty(idNumEdit.getText())) {
            idNumEdit.setText(idCardNum);
        }
    }

    /**
     * 返回到选择图片的结果
     *
     * @param requestCode 请求码
     * @param resultCode  结果码
     * @param data        返回的数据
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker or a null intent leaves both the views and the stored paths
        // unchanged.
        super.onActivityResult(requestCode, resultCode, data);
        // 判断结果码和意图
        if (resultCode == RESULT_OK && data != null) {
            // The picker was started with setPhotoCount(1), so only the first entry is used.
            List<String> photos = data.getStringArrayListExtra("SELECTED_PHOTOS");
            // 1000 and 1001 match the codes passed by pickFrontPhoto and pickBackPhoto; any other
            // code is ignored.
            if (requestCode == 1000) {           //第一张照片
                Glide.with(activity)
                        .load(photos.get(0))
                        .override(imageSize, imageSize)
                        .dontAnimate()
                        .into(frontImageView);
                // The path is stored before Save is pressed, so it stays stored even if the user
                // leaves without saving.
                dataStore.putString("idcardone", photos.get(0));
            } else if (requestCode == 1001) {    //第二张照片
                Glide.with(activity)
                        .load(photos.get(0))
                        .override(imageSize, imageSize)
                        .dontAnimate()
                        .into(backImageView);
                dataStore.putString("idcardtwo", photos.get(0));
            }
        }
    }

    /**
     * 判断点击事件
     *
     * @param v 被点击的控件
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.finish_back:
                finish();        //返回键，结束
                break;
            case R.id.idcard_one:    //第一张图片
                pickFrontPhoto();
                break;
            case R.id.idcard_two:    //第二张图片
                pickBackPhoto();
                break;
            case R.id.text_submit:   //提交事件
                submitIdCard();
                break;
        }
    }

    /**
     * 点击提交事件
     */
    private void submitIdCard() {
        // Checks run in the order number, front photo, back photo, and only the first missing item
        // is reported. The number is stored exactly as typed.
        if (!TextUtils.isEmpty(idNumEdit.getText())) {   //身份证号码不为空
            // The photo checks read the stored paths, not the image views, so a photo picked in an
            // earlier visit counts.
            if (!TextUtils.isEmpty(dataStore.getString("idcardone"))) {   //第一张图不为空
                if (!TextUtils.isEmpty(dataStore.getString("idcardtwo"))) {    //第二张图不为空
                    dataStore.putString("idcardnum", idNumEdit.getText().toString());    //存储
                    DoctorDataHelper.showToast(activity, "保存成功");
                    finish();    //then finish
                } else {
                    DoctorDataHelper.showToast(activity, "请按照示例上传身份证反面");   //第二张图没选择
                }
            } else {
                DoctorDataHelper.showToast(activity, "请按照示例上传身份证正面");  //第一张图没选择
            }
        } else {   //身份证号码没填写
            DoctorDataHelper.showToast(activity, "请填写身份证号码");
        }
    }

    /**
     * 选择身份证反面照片
     */
    private void pickBackPhoto() {
        // Request code 1001 routes the result to the back image and the idcardtwo key.
        me.iwf.photopicker.PhotoPicker.builder()
                .setPhotoCount(1)
                .setGridColumnCount(4)
                .start(this, 1001);
    }

    /**
     * 选择身份证正面照片
     */
    private void pickFrontPhoto() {
        // Request code 1000 routes the result to the front image and the idcardone key.
        me.iwf.photopicker.PhotoPicker.builder()
                .setPhotoCount(1)
                .setGridColumnCount(4)
                .start(this, 1000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_id_card);
        ((MyApplication) this.getApplication()).addActivity(this);// 加入统一管理
        initViews();
        // setupTitle sets imageSize, which loadSavedImages needs; onCreate always completes before
        // the first onResume.
        setupTitle();
        setListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
        com.analytics.agent.PageStatistics.onResume(this);
        // Reloading on every resume also refreshes the views after the picker returns, since
        // onActivityResult runs before onResume.
        loadSavedImages();
    }

    @Override
    public void onPause() {
        super.onPause();
        com.analytics.agent.PageStatistics.onPause(this);
    }

}
