/*
 * Holds a list of doctors that can be picked for a transfer, each with a numeric doctorId, an
 * hxAccount, an image, a name, a hospital name, a doctor type and a department. All fields are
 * exposed through getters only, so nothing in these classes changes a row after it has been
 * filled.
 */
package com.qualezo.treatmentsystem.bean;

import java.util.List;

public class TransferDoctor {

    private List<DetailBean> detail;

    public List<DetailBean> getDetail() {
        return detail;
    }

    public static class DetailBean {

        private int doctorId;
        private String hxAccount;
        private String doctorImage;
        private String doctorName;
        private String hospitalName;
        private String doctorType;
        private String department;

        public int getDoctorId() {
            return doctorId;
        }

        public String getHxAccount() {
            return hxAccount;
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

        public String getDoctorType() {
            return doctorType;
        }

        public String getDepartment() {
            return department;
        }
    }
}
