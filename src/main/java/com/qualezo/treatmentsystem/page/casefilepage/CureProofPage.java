/*
 * Builds a scrolling page of a case file's diagnosis records. It starts with a header of patient
 * and visit details plus mixed text and image record entries, followed by one CureStateItemView
 * per return visit. createView fills the header and adds it to the container, bindContent appends
 * the return visits and builds the preview URL list, and bindImageClicks then collects the images
 * from those finished views, so the constructor must call them in that order. A tapped image first
 * enlarges in place, and a later tap opens PhotoPreview over imageUrls at the image's collection
 * position.
 */
package com.qualezo.treatmentsystem.page.casefilepage;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.qualezo.treatmentsystem.R;
import com.qualezo.treatmentsystem.activity.CaseFileDetailActivity;
import com.qualezo.treatmentsystem.bean.CaseFile;
import com.qualezo.treatmentsystem.config.VerifyStatus;
import com.qualezo.treatmentsystem.page.BasePage2;
import com.qualezo.treatmentsystem.util.DensityUtil;
import com.qualezo.treatmentsystem.util.UrlListUtils;

import java.util.ArrayList;
import java.util.List;

import me.iwf.photopicker.PhotoPreview;

public class CureProofPage extends BasePage2 {
    private CaseFileDetailActivity activity;
    private CaseFile.DetailBean detail;
    private ScrollView scrollView;
    private LinearLayout container;
    private View headerView;
    /**
     * Holds the record entries; bindImageClicks collects its images before any return visit's.
     */
    private SortRichDisplay headerDisplay;
    private TextView nameText;
    private TextView typeText;
    private TextView ageText;
    private TextView genderText;
    private TextView hospitalText;
    private TextView doctorText;
    private TextView statusText;
    /**
     * Assigned in bindContent and read by bindReturnVisit with the same indexes, so it must be set
     * before any visit is bound.
     */
    private List<CaseFile.DetailBean.ReturnVisitListBean> returnVisits;
    private int imagePadding;
    private int screenWidth;
    private int screenHeight;
    /**
     * Null when the record description list is null; bindImageClicks then installs no expand
     * listener.
     */
    private View expandView;
    private TextView departmentText;

    /**
     * Fills one visit block from returnVisits at position. Any text field whose value is empty
     * keeps whatever text the layout gives it.
     */
    private void bindReturnVisit(int position, CureStateItemView cureStateView) {
        CaseFile.DetailBean.ReturnVisitListBean returnVisitListBean = returnVisits.get(position);
        String treatmentTime = returnVisitListBean.getTreatmentTime();
        if (!TextUtils.isEmpty(treatmentTime)) {
            // The prefix index is shifted by two: visit 0 reads prefixes[2] and visit 1 reads
            // prefixes[3], so the array needs at least size + 2 entries.
            cureStateView.timeText.setText(VerifyStatus.prefixes[position + 2] + "诊时间 : " + treatmentTime);
        } else {
            cureStateView.timeText.setText(VerifyStatus.prefixes[position + 2] + "诊时间 : ");
        }
        // The state label is set every time, unlike the optional fields below.
        cureStateView.stateText.setText(VerifyStatus.prefixes[position + 2] + "诊诊断凭据");

        String name = returnVisitListBean.getName();
        if (!TextUtils.isEmpty(name)) {
            cureStateView.titleText.setText(name);
        }

        String type = returnVisitListBean.getType();
        if (!TextUtils.isEmpty(type)) {
            cureStateView.caseNameText.setText(type);
        }

        String cureStatus = returnVisitListBean.getCureStatus();
        if (!TextUtils.isEmpty(cureStatus)) {
            cureStateView.statusText.setText(cureStatus);
        }

        String doctor = returnVisitListBean.getDoctor();
        if (!TextUtils.isEmpty(doctor)) {
            cureStateView.doctorText.setText(doctor);
        }

        String department = returnVisitListBean.getDepartment();
        if (!TextUtils.isEmpty(department)) {
            cureStateView.departmentText.setText(department);
        }

        String hospital = returnVisitListBean.getHospital();
        if (!TextUtils.isEmpty(hospital)) {
            cureStateView.hospitalText.setText(hospital);
        }
        List<String> descp_list = returnVisitListBean.getDescp_list();
        if (descp_list != null) {
            for (int i = 0; i < descp_list.size(); i++) {
                String desc = descp_list.get(i);
                // Passing the current child count appends each entry, so the content keeps the
                // list order.
                int child = cureStateView.contentContainer.getChildCount();
                if (desc.startsWith("http")) {
                    cureStateView.addImage(child, desc);
                } else {
                    cureStateView.addText(child, desc);
                }
            }
        }
    }

    /**
     * createView already binds and attaches the header, so only the return visits and the click
     * wiring follow here. bindImageClicks must run last because it searches views added by the
     * earlier calls.
     */
    public CureProofPage(CaseFileDetailActivity activity, CaseFile.DetailBean detail) {
        this.activity = activity;
        this.detail = detail;
        view = createView();
        bindContent();
        bindImageClicks();
    }

    /**
     * Runs from createView before the header is attached, so its text and record entries are in
     * place when bindImageClicks later scans them.
     */
    private void bindRecordDescriptions() {
        bindHeaderInfo();

        List<String> recordDescp_list = this.detail.getRecordDescp_list();
        if (recordDescp_list != null) {
            for (int i = 0; i < recordDescp_list.size(); i++) {
                String desc = recordDescp_list.get(i);
                int child = headerDisplay.displayLayout.getChildCount();
                if (desc.startsWith("http")) {
                    headerDisplay.addImage(child, desc);
                } else {
                    headerDisplay.addText(child, desc);
                }
            }
            // Added whenever the list is non-null, so an empty list still gets a flag view.
            expandView = headerDisplay.addFlagView();
        }
    }

    private void bindHeaderInfo() {
        String treatmentTime = detail.getTreatmentTime();
        // When the time is empty, the header time keeps its layout text and no label is written.
        if (!TextUtils.isEmpty(treatmentTime)) {
            headerDisplay.timeView.setText("一诊时间 : " + treatmentTime);
        }
        String name = detail.getName();
        if (!TextUtils.isEmpty(name)) {
            nameText.setText("" + name);
        }
        String type = detail.getType();
        if (!TextUtils.isEmpty(type)) {
            typeText.setText("" + type);
        }
        int age = detail.getAge();
        // This check always passes, because an int joined to "" yields at least one digit; an age
        // of 0 is shown as "0".
        if (!TextUtils.isEmpty("" + age)) {
            ageText.setText("" + age);
        }
        String sex = detail.getSex();
        if (!TextUtils.isEmpty(sex)) {
            genderText.setText("" + sex);
        }
        String hospital = detail.getHospital();
        if (!TextUtils.isEmpty(hospital)) {
            hospitalText.setText("" + hospital);
        }
        String doctor = detail.getDoctor();
        if (!TextUtils.isEmpty(doctor)) {
            doctorText.setText("" + doctor);
        }
        String department = detail.getDepartment();
        if (!TextUtils.isEmpty(department)) {
            departmentText.setText(department);
        }
        String cureStatus = detail.getCureStatus();
        if (!TextUtils.isEmpty(cureStatus)) {
            statusText.setText("" + cureStatus);
        }
    }

    public View createView() {
        // The cast requires the page layout's root to be a ScrollView.
        scrollView = (ScrollView) View.inflate(activity, R.layout.cureproofinfo_page, null);
        container = (LinearLayout) scrollView.findViewById(R.id.cureproof_container);

        headerView = View.inflate(activity, R.layout.cureproof_header, null);
        nameText = (TextView) headerView.findViewById(R.id.sick_title);
        typeText = (TextView) headerView.findViewById(R.id.casename_type);
        doctorText = (TextView) headerView.findViewById(R.id.cure_doctor);
        departmentText = (TextView) headerView.findViewById(R.id.cure_department);
        hospitalText = (TextView) headerView.findViewById(R.id.cure_hospital);
        statusText = (TextView) headerView.findViewById(R.id.sick_status);
        genderText = (TextView) headerView.findViewById(R.id.sicker_gender);
        ageText = (TextView) headerView.findViewById(R.id.sicker_age);
        headerDisplay = (SortRichDisplay) headerView.findViewById(R.id.sortrich_header);
        // Bound before it is attached, and attached before bindContent runs, so the header is the
        // container's first child.
        bindRecordDescriptions();
        container.addView(headerView);

        return scrollView;
    }

    private ArrayList<String> imageUrls = new ArrayList<>();

    public void bindContent() {
        // Read here, before bindImageClicks installs the listeners that use them.
        imagePadding = DensityUtil.dpToPx(activity, 10);
        screenWidth = activity.prefs.getInt("screenWidth");
        screenHeight = activity.prefs.getInt("screenHeight");

        returnVisits = detail.getReturnVisit_list();
        // getReturnVisit_list is read without a null check, so it must be non-null.
        for (int i = 0; i < returnVisits.size(); i++) {
            CureStateItemView cureStateItemView = new CureStateItemView(activity);
            bindReturnVisit(i, cureStateItemView);
            container.addView(cureStateItemView);
        }
        // A click position taken from imageViews indexes this list, so both must follow the same
        // order: record entries first, then each visit in list order.
        ArrayList<String> headerUrls = UrlListUtils.toUrlList(detail.getRecordDescp_list());
        imageUrls.addAll(headerUrls);
        for (int i = 0; i < returnVisits.size(); i++) {
            List<String> descp_list = returnVisits.get(i).getDescp_list();
            ArrayList<String> visitUrls = UrlListUtils.toUrlList(descp_list);
            imageUrls.addAll(visitUrls);
        }
    }

    /**
     * Every tappable image in display order: header images first, then the images of each visit
     * block.
     */
    private ArrayList<ImageView> imageViews;
    /**
     * Header images only; each one's index here equals its index in imageViews, because the header
     * is collected first.
     */
    private ArrayList<ImageView> headerImageViews;

    public void bindImageClicks() {
        imageViews = new ArrayList<>();
        headerImageViews = new ArrayList<>();
        int childCount = headerDisplay.displayLayout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = headerDisplay.displayLayout.getChildAt(i);
            if (child instanceof ImageView) {
                imageViews.add((ImageView) child);
                headerImageViews.add((ImageView) child);
            }
        }

        // Only CureStateItemView children are searched, and these are the visit blocks added in
        // bindContent.
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof CureStateItemView) {
                CureStateItemView cureStateItemView = (CureStateItemView) child;
                for (int j = 0; j < cureStateItemView.contentContainer.getChildCount(); j++) {
                    View childAt = cureStateItemView.contentContainer.getChildAt(j);
                    if (childAt instanceof ImageView) {
                        imageViews.add((ImageView) childAt);
                    }
                }
            }
        }

        for (int i = 0; i < imageViews.size(); i++) {
            final ImageView imageView = imageViews.get(i);

            // Copied into a final local because the changing loop variable cannot be captured by
            // the listener.
            final int position = i;
            // The first click enlarges the image to its tagged URL at screen size and swaps in a
            // listener. Later clicks pass imageUrls and this position to PhotoPreview.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    // These params replace the ones set in addImage, so the vertical margins there
                    // become 0.
                    params.setMargins(imagePadding, 0, imagePadding, 0);
                    imageView.setLayoutParams(params);
                    Object tag = imageView.getTag(R.id.image_url);
                    Glide.with(activity).load((String) tag).override(screenWidth, screenHeight).into(imageView);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            PhotoPreview.builder()
                                    .setPhotos(imageUrls)
                                    .setShowDeleteButton(false)
                                    .setCurrentItem(position)
                                    .start(activity);
                        }
                    });
                }
            });
        }
        // The expand view enlarges every header image at once and then hides itself.
        if (expandView != null) {
            expandView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    for (int i = 0; i < headerImageViews.size(); i++) {
                        ImageView imageView = headerImageViews.get(i);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.setMargins(imagePadding, 0, imagePadding, 0);
                        imageView.setLayoutParams(params);
                        Object tag = imageView.getTag(R.id.image_url);
                        Glide.with(activity).load((String) tag).override(screenWidth, screenHeight).into(imageView);
                        // i is the index in headerImageViews, which matches the index in
                        // imageViews and imageUrls because header images come first.
                        final int position = i;
                        // This replaces the two-stage listener, so after an expand, a header image
                        // opens the preview on its first tap.
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                PhotoPreview.builder()
                                        .setPhotos(imageUrls)
                                        .setShowDeleteButton(false)
                                        .setCurrentItem(position)
                                        .start(activity);
                            }
                        });
                    }
                    // Hiding the flag stops the expand pass from being run again.
                    expandView.setVisibility(View.GONE);
                }
            });
        }
    }
}
