/*
 * A list of contacts, each with an account, a friend flag, a head image and three name or hospital
 * strings, all read through getters.
 */
package com.qualezo.treatmentsystem.bean;

import java.util.List;

public class PhoneFriend {

    private List<DetailBean> detail;

    public List<DetailBean> getDetail() {
        return detail;
    }

    public static class DetailBean {

        private String hxAccount;
        /**
         * A boolean, so it is either true or false and never missing; it is read through
         * isFriendStatus.
         */
        private boolean friendStatus;
        private String headImage;
        private String nickname;
        private String realname;
        private String hospital;

        public String getHxAccount() {
            return hxAccount;
        }

        public boolean isFriendStatus() {
            return friendStatus;
        }

        public String getHeadImage() {
            return headImage;
        }

        public String getNickname() {
            return nickname;
        }

        public String getRealname() {
            return realname;
        }

        public String getHospital() {
            return hospital;
        }
    }
}
