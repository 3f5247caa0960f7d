/*
 * Holds a list of visit records, each with the patient's name, the doctor's name, the disease name
 * and a creation time kept as a long. All fields are reached through getters only.
 */
package com.qualezo.treatmentsystem.bean;

import java.util.List;

public class VisitRecord {

    private List<DetailBean> detail;

    public List<DetailBean> getDetail() {
        return detail;
    }

    public static class DetailBean {

        private String patientName;
        private String doctorName;
        private String diseaseName;
        private long createTime;

        public String getPatientName() {
            return patientName;
        }

        public String getDoctorName() {
            return doctorName;
        }

        public String getDiseaseName() {
            return diseaseName;
        }

        public long getCreateTime() {
            return createTime;
        }
    }
}
