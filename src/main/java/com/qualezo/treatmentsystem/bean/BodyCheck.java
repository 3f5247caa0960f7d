/*
 * Holds a reply with a result string and a list of DetailBean records, each with ids, an upload
 * timestamp, an examine time, a title, content and images. Only DetailBean implements Parcelable,
 * so single records, not the whole reply, can pass through a Parcel. writeToParcel writes the
 * fields in one fixed order, and the Parcel constructor, reached through CREATOR, reads them back
 * in that same order.
 */
package com.qualezo.treatmentsystem.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class BodyCheck {

    private List<DetailBean> detail;
    private String result;

    public List<DetailBean> getDetail() {
        return detail;
    }

    public String getResult() {
        return result;
    }

    public void setDetail(List<DetailBean> detail) {
        this.detail = detail;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public static class DetailBean implements Parcelable {

        private int id;
        private int userId;
        /**
         * uploadTime is a long while examineTime is kept as a String; neither is converted here.
         */
        private long uploadTime;
        private String examineTime;
        private String title;
        private String content;
        /**
         * images and imagesList are set separately, and no code keeps one derived from the other.
         */
        private String images;
        private List<String> imagesList;

        public DetailBean() {
        }

        protected DetailBean(Parcel in) {
            id = in.readInt();
            userId = in.readInt();
            uploadTime = in.readLong();
            examineTime = in.readString();
            title = in.readString();
            content = in.readString();
            images = in.readString();
            // writeStringList writes a null list as length -1, so createStringArrayList returns
            // null again rather than an empty list.
            imagesList = in.createStringArrayList();
        }

        public static final Creator<DetailBean> CREATOR = new Creator<DetailBean>() {
            @Override
            public DetailBean createFromParcel(Parcel in) {
                return new DetailBean(in);
            }

            @Override
            public DetailBean[] newArray(int size) {
                return new DetailBean[size];
            }
        };

        public String getContent() {
            return content;
        }

        public String getExamineTime() {
            return examineTime;
        }

        public int getId() {
            return id;
        }

        public String getImages() {
            return images;
        }

        public List<String> getImagesList() {
            return imagesList;
        }

        public String getTitle() {
            return title;
        }

        public long getUploadTime() {
            return uploadTime;
        }

        public int getUserId() {
            return userId;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public void setExamineTime(String examineTime) {
            this.examineTime = examineTime;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setImages(String images) {
            this.images = images;
        }

        public void setImagesList(List<String> imagesList) {
            this.imagesList = imagesList;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setUploadTime(long uploadTime) {
            this.uploadTime = uploadTime;
        }

        public void setUserId(int userId) {
            this.userId = userId;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The order is int id, int userId, long uploadTime, then the four Strings, then the list.
         * Adding or moving a field here without the same change in the Parcel constructor shifts
         * every later read, for example reading a long where an int was written.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(id);
            dest.writeInt(userId);
            dest.writeLong(uploadTime);
            dest.writeString(examineTime);
            dest.writeString(title);
            dest.writeString(content);
            dest.writeString(images);
            dest.writeStringList(imagesList);
        }
    }
}
