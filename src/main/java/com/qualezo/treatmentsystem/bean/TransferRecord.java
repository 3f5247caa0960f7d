/*
 * Holds a list of transfer records, each naming the recommending doctor, the patient and the
 * accepting doctor, with its creation time kept as a long. All fields are reached through getters
 * only.
 */
package com.qualezo.treatmentsystem.bean;

import java.util.List;

public class TransferRecord {

    private List<DetailBean> detail;

    public List<DetailBean> getDetail() {
        return detail;
    }

    public static class DetailBean {

        private long createTime;
        private String recomDoctorName;
        private String patientName;
        private String acceptDoctorName;

        public long getCreateTime() {
            return createTime;
        }

        public String getRecomDoctorName() {
            return recomDoctorName;
        }

        public String getPatientName() {
            return patientName;
        }

        public String getAcceptDoctorName() {
            return acceptDoctorName;
        }
    }
}
