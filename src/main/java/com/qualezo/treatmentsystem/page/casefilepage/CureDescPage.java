/*
 * Builds a scrolling page of a case file's treatment descriptions. It starts with a header holding
 * the symptom time, mixed text and image entries and a horizontal media strip, followed by one
 * block per description entry built the same way. The constructor runs createView,
 * bindDescriptions and bindImageClicks in that order, because each step reads views the previous
 * one made: bindDescriptions fills the header and the container, and bindImageClicks walks those
 * finished views to find images. A tapped image first enlarges in place, and a later tap opens a
 * full-screen PhotoPreview over the shared imageUrls list, using the image's position in
 * collection order as the index.
 */
package com.qualezo.treatmentsystem.page.casefilepage;

import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.qualezo.treatmentsystem.R;
import com.qualezo.treatmentsystem.adapter.MediaAdapter;
import com.qualezo.treatmentsystem.activity.CaseFileDetailActivity;
import com.qualezo.treatmentsystem.bean.CaseFile;
import com.qualezo.treatmentsystem.bean.Mediafile;
import com.qualezo.treatmentsystem.config.VerifyStatus;
import com.qualezo.treatmentsystem.page.BasePage2;
import com.qualezo.treatmentsystem.util.DensityUtil;
import com.qualezo.treatmentsystem.util.UrlListUtils;

import java.util.ArrayList;
import java.util.List;

import me.iwf.photopicker.PhotoPreview;

public class CureDescPage extends BasePage2 {
    private View rootView;
    private LinearLayout container;
    private CaseFileDetailActivity activity;
    private CaseFile.DetailBean detail;
    private View headerView;
    /**
     * Filled by bindProcessData, and scanned for ImageViews by bindImageClicks, which collects its
     * images ahead of any description block's.
     */
    private SortRichCureDesc headerDesc;
    /**
     * Horizontal margin in pixels for enlarged images, set from 10dp in bindDescriptions before
     * any click listener can read it.
     */
    private int imagePadding;
    /**
     * Screen size read from the activity's prefs under the keys screenWidth and screenHeight;
     * enlarged images are reloaded at this size.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Stays null when the treatment process list is null, and then bindImageClicks installs no
     * expand listener.
     */
    private View expandView;
    // Media clicks are accepted but trigger no action
    private void handleImageClick(String clickedUrl) {
    }

    /**
     * Fills the header from detail; it runs before the header is added to the container, so the
     * header is already complete when it becomes the container's first child.
     */
    private void bindProcessData() {
        String treatmentTime = detail.getDescpTime();
        // The label is written even when the time is empty, so the header always shows it.
        if (!TextUtils.isEmpty(treatmentTime)){
            headerDesc.timeView.setText("症状时间 : " + treatmentTime);
        }else {
            headerDesc.timeView.setText("症状时间 : " );
        }
        List<String> treatmentProcess_list = detail.getTreatmentProcess_list();
        if (treatmentProcess_list != null) {
            for (int i = 0; i < treatmentProcess_list.size(); i++) {
                String desc = treatmentProcess_list.get(i);
                // Passing the current child count as the index appends each entry, so the screen
                // order matches the list order.
                int child = headerDesc.displayLayout.getChildCount();
                // Entries starting with http become images and all others become text; for example
                // text, URL, text yields a TextView, an ImageView and a TextView in that order.
                if (desc.startsWith("http")) {
                    headerDesc.addImage(child, desc);
                } else {
                    headerDesc.addText(child, desc);
                }
            }
            // Added whenever the list is non-null, so an empty list still gets a flag view.
            expandView = headerDesc.addFlagView();
        }
        // A null media list leaves this empty, so the adapter always gets a list and never null.
        ArrayList<Mediafile> mediaFiles = new ArrayList<>();
        List<CaseFile.DetailBean.ProcessMultfileListBean> processMultfile_list = detail.getProcessMultfile_list();
        if (processMultfile_list != null) {
            for (int i = 0; i < processMultfile_list.size(); i++) {
                CaseFile.DetailBean.ProcessMultfileListBean mediafile = processMultfile_list.get(i);
                mediaFiles.add(new Mediafile(mediafile.getImagUrl(),
                        mediafile.getFileUrl(),
                        mediafile.getType(),mediafile.getMultfileTime()));
            }
        }
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        // Media files scroll sideways in a single row.
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        MediaAdapter adapter = new MediaAdapter(activity,mediaFiles);
        headerDesc.mediaRecycler.setLayoutManager(layoutManager);
        headerDesc.mediaRecycler.setAdapter(adapter);

        // Both the click and the action callbacks go to handleImageClick.
        adapter.setOnImageClickListener(new MediaAdapter.OnImageClickListener() {
            @Override
            public void onImageClick(String clickedUrl) {
                CureDescPage.this.handleImageClick(clickedUrl);
            }
        });

        adapter.setOnImageActionListener(new MediaAdapter.OnImageActionListener() {
            @Override
            public void onImageAction(String selectUrl) {
                CureDescPage.this.handleImageClick(selectUrl);
            }
        });
    }

    /**
     * The order matters: bindDescriptions needs the container and headerDesc from createView, and
     * bindImageClicks needs the views that bindDescriptions adds.
     */
    public CureDescPage(CaseFileDetailActivity activity, CaseFile.DetailBean detail) {
        this.activity = activity;
        this.detail = detail;
        view = createView();
        bindDescriptions();
        bindImageClicks();
    }

    /**
     * Inflates the page root and the header separately; the header is attached to the container
     * only later, in bindDescriptions, once it has been filled.
     */
    public View createView() {
        rootView = View.inflate(activity, R.layout.cureproofinfo_page, null);
        container = (LinearLayout) rootView.findViewById(R.id.cureproof_container);

        headerView = View.inflate(activity, R.layout.curedesc_header, null);
        headerDesc = (SortRichCureDesc) headerView.findViewById(R.id.curedesc_sortrich);

        return rootView;
    }

    /**
     * Holds header URLs first, then each description entry's URLs in list order. It is passed to
     * PhotoPreview together with a clicked position.
     */
    private ArrayList<String> imageUrls = new ArrayList<>();

    /**
     * The padding and screen size are read here, before bindImageClicks installs the listeners
     * that use them.
     */
    public void bindDescriptions() {
        imagePadding = DensityUtil.dpToPx(activity, 10);
        screenWidth = activity.prefs.getInt("screenWidth");
        screenHeight = activity.prefs.getInt("screenHeight");

        bindProcessData();
        container.addView(headerView);

        List<CaseFile.DetailBean.ProcessDescpListBean> descriptions = detail.getProcessDescp_list();
        // getProcessDescp_list is read without a null check here and in the URL pass below, so it
        // must be non-null.
        for (int i = 0; i < descriptions.size(); i++) {
            SortRichCureDesc  display = new SortRichCureDesc(activity);
            CaseFile.DetailBean.ProcessDescpListBean item = descriptions.get(i);

            String itemTime = item.getWriteTime();
            if (!TextUtils.isEmpty(itemTime)){
                // The prefix index is shifted by one: entry 0 reads prefixes[1] and entry 2 reads
                // prefixes[3], so the array needs at least size + 1 entries.
                display.timeView.setText(VerifyStatus.prefixes[i+1] + "诊治疗时间 : " + itemTime);
            }else {
                display.timeView.setText(VerifyStatus.prefixes[i+1] + "诊治疗时间 : ");
            }
            List<String> descp_list = item.getDescp_list();
            if (descp_list != null) {
                for (int j = 0; j < descp_list.size(); j++) {
                    String desc = descp_list.get(j);
                    int child = display.displayLayout.getChildCount();
                    if (desc.startsWith("http")) {
                        display.addImage(child, desc);
                    } else {
                        display.addText(child, desc);
                    }
                }
            }
            List<CaseFile.DetailBean.ProcessDescpListBean.MultFileListBean> mediafiles = item.getMultFile_list();
            ArrayList<Mediafile> medias = new ArrayList<>();
            // Each item's media list is iterated without a null check, so it must be non-null.
            for (int k = 0; k < mediafiles.size(); k++) {
                CaseFile.DetailBean.ProcessDescpListBean.MultFileListBean file = mediafiles.get(k);
                medias.add(new Mediafile(file.getImagUrl(),
                        file.getFileUrl(),
                        file.getType(),file.getMultfileTime()));
            }
            MediaAdapter adapter = new MediaAdapter(activity,medias);
            LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            display.mediaRecycler.setLayoutManager(layoutManager);
            display.mediaRecycler.setAdapter(adapter);
            // Each block is appended after the header, so the container holds the header first and
            // then the entries in list order.
            container.addView(display);

            adapter.setOnImageClickListener(new MediaAdapter.OnImageClickListener() {
                @Override
                public void onImageClick(String clickedUrl) {
                    CureDescPage.this.handleImageClick(clickedUrl);
                }
            });

            adapter.setOnImageActionListener(new MediaAdapter.OnImageActionListener() {
                @Override
                public void onImageAction(String selectUrl) {
                    CureDescPage.this.handleImageClick(selectUrl);
                }
            });
        }
        // A click position taken from imageViews indexes this list, so the two line up only while
        // both follow the same order: header first, then each entry in list order.
        ArrayList<String> headerUrls = UrlListUtils.toUrlList(this.detail.getTreatmentProcess_list());
        imageUrls.addAll(headerUrls);
        for (int i = 0; i < this.detail.getProcessDescp_list().size(); i++) {
            List<String> descp_list = this.detail.getProcessDescp_list().get(i).getDescp_list();
            ArrayList<String> descUrls = UrlListUtils.toUrlList(descp_list);
            imageUrls.addAll(descUrls);
        }
    }
    /**
     * Every tappable image in display order: header images first, then the images of each
     * description block.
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
        int childCount = headerDesc.displayLayout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = headerDesc.displayLayout.getChildAt(i);
            if (child instanceof ImageView) {
                imageViews.add((ImageView) child);
                headerImageViews.add((ImageView) child);
            }
        }

        // Only SortRichCureDesc children are searched, and these are the description blocks added
        // in bindDescriptions.
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof SortRichCureDesc) {
                SortRichCureDesc displayItemView = (SortRichCureDesc) child;
                for (int j = 0; j < displayItemView.displayLayout.getChildCount(); j++) {
                    View childAt = displayItemView.displayLayout.getChildAt(j);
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
            // Works in two stages. The first click switches the image to wrap-content size with
            // horizontal padding, reloads its tagged URL at screen size, and swaps in a second
            // listener. Only later clicks call PhotoPreview with imageUrls and this position.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    // These params replace the ones set when the image was added, so its vertical
                    // margins become 0.
                    params.setMargins(imagePadding, 0, imagePadding, 0);
                    imageView.setLayoutParams(params);
                    Object tag = imageView.getTag(R.id.image_url);
                    Glide.with(activity).load((String) tag).override(screenWidth,screenHeight).into(imageView);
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
                        Object o = imageView.getTag(R.id.image_url);
                        Glide.with(activity).load((String) o).override(screenWidth, screenHeight).into(imageView);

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
