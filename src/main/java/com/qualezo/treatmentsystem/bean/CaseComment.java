/*
 * Holds a reply with a result string and a list of DetailBean comment records. Each record carries
 * ids, praise and reply counts, a time, content and the author's name and image. A DetailBean can
 * be built empty, from content, recordId and parentId, or from a Parcel through CREATOR.
 * writeToParcel and the Parcel constructor share one field order that differs from the declaration
 * order, so both must change together.
 */
package com.qualezo.treatmentsystem.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class CaseComment {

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

    /**
     * Every numeric field is a long, so each one must go through readLong and writeLong in the
     * Parcel code.
     */
    public static class DetailBean implements Parcelable{

        private long id;
        private long parentId;
        private long praiseAmount;
        private long time;
        private String content;
        private boolean isPraise;
        private long recordId;
        private long replyAmount;
        private long userId;
        private String userImage;
        private String userName;

        public DetailBean() {
        }

        /**
         * Sets only three fields. id, time, userId and both amounts stay 0, isPraise stays false,
         * and userImage and userName stay null until set.
         */
        public DetailBean(String content, long recordId, long parentId) {
            this.content = content;
            this.recordId = recordId;
            this.parentId = parentId;
        }

        protected DetailBean(Parcel in) {
            // The boolean travels as one byte: writeToParcel stores 1 or 0, and any nonzero byte
            // reads back as true.
            isPraise = in.readByte() != 0;
            id = in.readLong();
            parentId = in.readLong();
            praiseAmount = in.readLong();
            recordId = in.readLong();
            userId = in.readLong();
            time = in.readLong();
            // In the stream, content sits between time and replyAmount, unlike the declaration
            // order, so a reader must follow writeToParcel and not the field list.
            content = in.readString();
            replyAmount = in.readLong();
            userImage = in.readString();
            userName = in.readString();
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

        public long getId() {
            return id;
        }

        public long getParentId() {
            return parentId;
        }

        public long getPraiseAmount() {
            return praiseAmount;
        }

        public long getRecordId() {
            return recordId;
        }

        public long getReplyAmount() {
            return replyAmount;
        }

        public long getTime() {
            return time;
        }

        public long getUserId() {
            return userId;
        }

        public String getUserImage() {
            return userImage;
        }

        public String getUserName() {
            return userName;
        }

        public boolean isPraise() {
            return isPraise;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public void setId(long id) {
            this.id = id;
        }

        public void setParentId(long parentId) {
            this.parentId = parentId;
        }

        public void setPraise(boolean praise) {
            isPraise = praise;
        }

        public void setPraiseAmount(long praiseAmount) {
            this.praiseAmount = praiseAmount;
        }

        public void setRecordId(long recordId) {
            this.recordId = recordId;
        }

        public void setReplyAmount(long replyAmount) {
            this.replyAmount = replyAmount;
        }

        public void setTime(long time) {
            this.time = time;
        }

        public void setUserId(long userId) {
            this.userId = userId;
        }

        public void setUserImage(String userImage) {
            this.userImage = userImage;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        /**
         * Returns 0 because no field is a file descriptor.
         */
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order is the isPraise byte, six longs from id to time, content,
            // replyAmount, then userImage and userName. A field added on one side only misaligns
            // every value after it; for example, replyAmount would then be read from content's
            // bytes.
            dest.writeByte((byte) (isPraise ? 1 : 0));
            dest.writeLong(id);
            dest.writeLong(parentId);
            dest.writeLong(praiseAmount);
            dest.writeLong(recordId);
            dest.writeLong(userId);
            dest.writeLong(time);
            dest.writeString(content);
            dest.writeLong(replyAmount);
            dest.writeString(userImage);
            dest.writeString(userName);
        }
    }
}
