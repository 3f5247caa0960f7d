/*
 * Holds a list of doctors, each with an hxAccount, a friendStatus flag and display fields: head
 * image, real name, hospital, department and profession. Every field is reached only through a
 * getter and none has a setter, so nothing in these classes changes a row after it has been
 * filled.
 */
package com.qualezo.treatmentsystem.bean;

import java.util.List;

public class SystemDoctor {

    private List<DetailBean> detail;

    public List<DetailBean> getDetail() {
        return detail;
    }

    public static class DetailBean {

        private String hxAccount;
        private boolean friendStatus;
        private String headImage;
        private String realname;
        private String hospital;
        private String department;
        private String profession;

        public String getHxAccount() {
            return hxAccount;
        }

        public boolean isFriendStatus() {
            return friendStatus;
        }

        public String getHeadImage() {
            return headImage;
        }

        public String getRealname() {
            return realname;
        }

        public String getHospital() {
            return hospital;
        }

        public String getDepartment() {
            return department;
        }

        public String getProfession() {
            return profession;
        }
    }
}
