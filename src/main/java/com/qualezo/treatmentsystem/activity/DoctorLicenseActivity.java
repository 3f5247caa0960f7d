/*
 * Collects two license photos, the practising licence and a photo holding a work badge, for the
 * doctor's verification. Each image slot opens a one-photo picker with its own request code, 100
 * or 101; onActivityResult draws the picked file into that slot and stores its local path under
 * "licenseone" or "licensetwo". onResume redraws both slots from those stored paths, so picks
 * survive leaving the page. The save button only checks that both paths are stored and then
 * closes; nothing is sent to a server here.
 */
package com.qualezo.treatmentsystem.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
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
 * 执业证页面
 */

public class DoctorLicenseActivity extends AppCompatActivity implements View.OnClickListener{

    private DoctorLicenseActivity activity = this;
    private TextView titleView;

    private ImageView backButton;
    private TextView submitView;

    private ImageView licenseOneView;
    private ImageView licenseTwoView;

    /**
     * Set at construction, so onResume and the click handlers can use it without any init step.
     */
    private UserInfoPrefs userPrefs = UserInfoPrefs.getInstance();

    private List<String> photoPaths = new ArrayList<>();
    /**
     * Slot image size from 56dp, set in initData before the first onResume draws stored images.
     */
    private int imageSize;

    private List<File> photoFiles = new ArrayList<>();

    /**
     * 检查执业证有证件是否上传
     */
    private void checkLicenseUploaded () {

        // Checked in order: with both paths empty, only the practising licence prompt shows; once
        // it is set, the badge photo prompt shows until that one is set too.
        if (!TextUtils.isEmpty(userPrefs.getString("licenseone"))) {
            if (!TextUtils.isEmpty(userPrefs.getString("licensetwo"))) {
                DoctorDataHelper.showToast(activity, "保存成功");
                finish();
            } else {
                DoctorDataHelper.showToast(activity, "请按照示例上传手持工牌照");
            }
        } else {
            DoctorDataHelper.showToast(activity, "请按照示例上传执业照");
        }
    }

    /**
     * 打开图片选择器
     */
    private void openLicenseOnePicker () {
        // Request code 100 routes the result to the first slot and the "licenseone" key.
        me.iwf.photopicker.PhotoPicker.builder().setPhotoCount(1).setGridColumnCount(4).start(activity, 100);
    }

    /**
     * 打开手持工牌照选择器
     */
    private void openLicenseTwoPicker () {
        // Request code 101 routes the result to the second slot and the "licensetwo" key.
        me.iwf.photopicker.PhotoPicker.builder().setPhotoCount(1).setGridColumnCount(4).start(activity, 101);
    }

    public void initViews() {

        titleView = (TextView) findViewById(R.id.page_title);

        backButton = (ImageView) findViewById(R.id.finish_back);

        licenseOneView = (ImageView) findViewById(R.id.license_one);

        licenseTwoView = (ImageView) findViewById(R.id.license_two);

        submitView = (TextView) findViewById(R.id.text_submit);
        submitView.setVisibility(View.VISIBLE);
        submitView.setText("保存");

        DoctorDataHelper.setStatusBarColor(activity);

    }

    public void initData() {

        titleView.setText("执业证认证");

        imageSize = DensityUtil.dpToPx(activity, 56);
    }

    public void setListeners() {

        backButton.setOnClickListener(this);
        submitView.setOnClickListener(this);

        licenseOneView.setOnClickListener(this);
        licenseTwoView.setOnClickListener(this);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data); 

        // A cancelled pick leaves the slot and the stored path unchanged; codes other than 100 and
        // 101 are ignored.
        if (resultCode == RESULT_OK) {
            if (data != null) {
                List<String> selectedPhotos = data.getStringArrayListExtra("SELECTED_PHOTOS");
                if (requestCode == 100) {
                    Glide.with(activity)
                            .load(selectedPhotos.get(0))
                            .override(imageSize, imageSize)
                            .dontAnimate()
                            .into(licenseOneView);
                    // The local path is stored, not an upload result, so the later save check only
                    // confirms that a photo was chosen.
                    userPrefs.putString("licenseone", selectedPhotos.get(0));
                } else if (requestCode == 101) {
                    Glide.with(activity)
                            .load(selectedPhotos.get(0))
                            .override(imageSize, imageSize)
                            .dontAnimate()
                            .into(licenseTwoView);
                    userPrefs.putString("licensetwo", selectedPhotos.get(0));
                }
            }
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.finish_back:
                finish();
                break;

            case R.id.text_submit:
                checkLicenseUploaded();
                break;

            case R.id.license_one:
                openLicenseOnePicker();
                break;

            case R.id.license_two:
                openLicenseTwoPicker();
                break;

            default:
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_doctor_license);

        ((MyApplication) getApplication()).addActivity(this);

        initViews();

        initData();

        setListeners();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Empty or missing paths leave that slot showing its layout default image.
        String licenseOne = userPrefs.getString("licenseone");
        String licenseTwo = userPrefs.getString("licensetwo");

        if (!TextUtils.isEmpty(licenseOne)) {
            Glide.with(activity)
                    .load(licenseOne)
                    .override(imageSize, imageSize)
                    .dontAnimate()
                    .into(licenseOneView);
        }

        if (!TextUtils.isEmpty(licenseTwo)) {
            Glide.with(activity)
                    .load(licenseTwo)
                    .override(imageSize, imageSize)
                    .dontAnimate()
                    .into(licenseTwoView);
        }

        // Pairs with the onPause call so the statistics agent records this page's visible time.
        com.analytics.agent.PageStatistics.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        com.analytics.agent.PageStatistics.onPause(this);
    }
}
