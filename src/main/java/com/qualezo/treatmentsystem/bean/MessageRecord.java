/*
 * A list of message entries, each with a title, a body and a creation time held as a long.
 */
package com.qualezo.treatmentsystem.bean;

import java.util.List;

public class MessageRecord {

    private List<DetailBean> detail;

    public List<DetailBean> getDetail() {
        return detail;
    }

    public static class DetailBean {

        private String title;
        private String message;
        private long createTime;

        public String getTitle() {
            return title;
        }

        public String getMessage() {
            return message;
        }

        public long getCreateTime() {
            return createTime;
        }
    }
}
