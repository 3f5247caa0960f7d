/*
 * Holds the detail of a reply: a token and a doctor profile. The profile groups account and chat
 * fields, gold and coin values, sign and transfer counts, an appraisal rate, verification data,
 * and a hospital with coordinates. Only skill and introduction have setters, so they are the only
 * fields callers can change on a loaded profile.
 */
package com.qualezo.treatmentsystem.bean;

import java.util.List;

public class UserInfoAPP {

    private DetailBean detail;

    public DetailBean getDetail() {
        return detail;
    }

    public static class DetailBean {

        /**
         * The token sits beside the doctor object, not inside it, so it is read with
         * getDetail().getToken().
         */
        private String token;
        private DoctorBean doctor;

        public String getToken() {
            return token;
        }

        public DoctorBean getDoctor() {
            return doctor;
        }

        public static class DoctorBean {

            /**
             * The numeric fields use Integer, so a missing value stays null rather than 0.
             * Unboxing a null one into an int throws NullPointerException.
             */
            private Integer id;
            private String account;
            private String telephone;
            private String hxAccount;
            private String hxPassword;
            private Integer gold;
            private Integer coin;
            private String inviteCode;
            private String headImage;
            private String realname;
            private String nickname;
            private String sex;
            private String department;
            private String skill;
            private String introduction;
            /**
             * checkStatus is a String whose values are listed in VerifyStatus. Comparisons need
             * equals, since == compares references.
             */
            private String checkStatus;
            private Integer signAmount;
            private Integer transAmount;
            private Integer appraiseRate;
            private String idNumber;
            /**
             * idFiles and licenseFiles have the same types as the lists in UpdateInfo.DetailBean.
             */
            private List<String> idFiles;
            private List<String> licenseFiles;
            /**
             * hospital is a plain name, separate from hospitalDetail; either can be null without
             * the other.
             */
            private String hospital;
            private HospitalDetailBean hospitalDetail;
            private String profession;

            public Integer getId() {
                return id;
            }

            public String getAccount() {
                return account;
            }

            public String getTelephone() {
                return telephone;
            }

            public String getHxAccount() {
                return hxAccount;
            }

            public String getHxPassword() {
                return hxPassword;
            }

            public Integer getGold() {
                return gold;
            }

            public Integer getCoin() {
                return coin;
            }

            public String getInviteCode() {
                return inviteCode;
            }

            public String getHeadImage() {
                return headImage;
            }

            public String getRealname() {
                return realname;
            }

            public String getNickname() {
                return nickname;
            }

            public String getSex() {
                return sex;
            }

            public String getDepartment() {
                return department;
            }

            public String getSkill() {
                return skill;
            }

            /**
             * Changes only this object; nothing in this class stores or sends the new value
             * elsewhere.
             */
            public void setSkill(String skill) {
                this.skill = skill;
            }

            public String getIntroduction() {
                return introduction;
            }

            public void setIntroduction(String introduction) {
                this.introduction = introduction;
            }

            public String getCheckStatus() {
                return checkStatus;
            }

            public Integer getSignAmount() {
                return signAmount;
            }

            public Integer getTransAmount() {
                return transAmount;
            }

            public Integer getAppraiseRate() {
                return appraiseRate;
            }

            public String getIdNumber() {
                return idNumber;
            }

            public List<String> getIdFiles() {
                return idFiles;
            }

            public List<String> getLicenseFiles() {
                return licenseFiles;
            }

            public String getHospital() {
                return hospital;
            }

            public HospitalDetailBean getHospitalDetail() {
                return hospitalDetail;
            }

            public String getProfession() {
                return profession;
            }

            public static class HospitalDetailBean {

                /**
                 * The coordinates are strings, so numeric use needs parsing, for example with
                 * Double.parseDouble, which throws NumberFormatException on text that is not a
                 * number.
                 */
                private String longitude;
                private String latitude;

                public String getLongitude() {
                    return longitude;
                }

                public String getLatitude() {
                    return latitude;
                }
            }
        }
    }
}
