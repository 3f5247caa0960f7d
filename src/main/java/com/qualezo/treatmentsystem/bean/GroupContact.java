/*
 * Unlike the other response beans here, detail is one object rather than a list. It holds four
 * lists: three patient groups and friends.
 */
package com.qualezo.treatmentsystem.bean;

import java.util.List;

public class GroupContact {

    private DetailBean detail;

    public DetailBean getDetail() {
        return detail;
    }

    public static class DetailBean {

        /**
         * Sign, transfer and re-exam patients each have their own list but share one field set
         * through SignPatientBean.
         */
        private List<SignPatientBean> signPatient;
        private List<TranPatientBean> tranPatient;
        private List<ReExamPatientBean> reExamPatient;
        /**
         * Friends use a separate class whose field names differ from the patient ones.
         */
        private List<FriendsBean> friends;

        public List<SignPatientBean> getSignPatient() {
            return signPatient;
        }

        public List<TranPatientBean> getTranPatient() {
            return tranPatient;
        }

        public List<ReExamPatientBean> getReExamPatient() {
            return reExamPatient;
        }

        public List<FriendsBean> getFriends() {
            return friends;
        }

        /**
         * Five fields with getters only; age is an int, so it cannot be null.
         */
        public static class SignPatientBean {

            private String hxAccount;
            private String image;
            private String name;
            private String sex;
            private int age;

            public String getHxAccount() {
                return hxAccount;
            }

            public String getImage() {
                return image;
            }

            public String getName() {
                return name;
            }

            public String getSex() {
                return sex;
            }

            public int getAge() {
                return age;
            }
        }

        /**
         * Adds nothing to SignPatientBean, so its entries read exactly like sign patients.
         */
        public static class TranPatientBean extends SignPatientBean {
        }

        /**
         * The same applies here: this is just another name for the SignPatientBean fields.
         */
        public static class ReExamPatientBean extends SignPatientBean {
        }

        /**
         * Uses headImage and realname where the patient classes use image and name, and it adds
         * hospital.
         */
        public static class FriendsBean {

            private String hxAccount;
            private String headImage;
            private String realname;
            private String hospital;

            public String getHxAccount() {
                return hxAccount;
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
        }
    }
}
