// Stand-in for donglua PhotoPicker's PhotoPreview (not served): the builder that opens the photo preview.
package me.iwf.photopicker;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;

public class PhotoPreview {
    static final String EXTRA_PHOTOS = "photos";
    static final String EXTRA_CURRENT_ITEM = "current_item";

    public static PhotoPreviewBuilder builder() {
        return new PhotoPreviewBuilder();
    }

    public static class PhotoPreviewBuilder {
        private ArrayList<String> photos = new ArrayList<String>();
        private int currentItem;

        public PhotoPreviewBuilder setPhotos(ArrayList<String> photos) {
            this.photos = photos;
            return this;
        }

        // The preview has no delete button.
        public PhotoPreviewBuilder setShowDeleteButton(boolean show) {
            return this;
        }

        public PhotoPreviewBuilder setCurrentItem(int currentItem) {
            this.currentItem = currentItem;
            return this;
        }

        public void start(Activity activity) {
            activity.startActivity(new Intent(activity, PhotoPagerActivity.class)
                    .putStringArrayListExtra(EXTRA_PHOTOS, photos).putExtra(EXTRA_CURRENT_ITEM, currentItem));
        }
    }
}
