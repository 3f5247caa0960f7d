/*
 * A list of doctor results, each with an account, a friend flag, and image, name, hospital,
 * department and profession strings, all read-only.
 */
package com.qualezo.treatmentsystem.bean;

import java.util.List;

public class SearchDoctor {

    private List<DetailBean> detail;

    public List<DetailBean> getDetail() {
        return detail;
    }

    public static class DetailBean {

        private String hxAccount;
        /**
         * A boolean read through isFriendStatus.
         */
        private boolean friendStatus;
        /**
         * The doctor fields use a "doctor" prefix, unlike the hxAccount and department fields.
         */
        private String doctorImage;
        private String doctorName;
        private String hospitalName;
        private String department;
        private String doctorProfession;

        public String getHxAccount() {
            return hxAccount;
        }

        public boolean isFriendStatus() {
            return friendStatus;
        }

        public String getDoctorImage() {
            return doctorImage;
        }

        public String getDoctorName() {
            return doctorName;
        }

        public String getHospitalName() {
            return hospitalName;
        }

        public String getDepartment() {
            return department;
        }

        public String getDoctorProfession() {
            return doctorProfession;
        }
    }
}
