/*
 * Holds one detail object with a doctor's verification record: checkStatus, real name, ID number,
 * hospital, department, profession, and the file lists idFiles and licenseFiles. checkStatus is a
 * plain String, and VerifyStatus holds the values checking, rejected, approved and unverified for
 * it.
 */
package com.qualezo.treatmentsystem.bean;

import java.util.List;

public class UpdateInfo {

    private DetailBean detail;

    public DetailBean getDetail() {
        return detail;
    }

    public static class DetailBean {

        private String checkStatus;
        private String realname;
        private String idNumber;
        private String hospital;
        private String department;
        private String profession;
        /**
         * Both file lists hold one string per file.
         */
        private List<String> idFiles;
        private List<String> licenseFiles;

        public String getCheckStatus() {
            return checkStatus;
        }

        public String getRealname() {
            return realname;
        }

        public String getIdNumber() {
            return idNumber;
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

        public List<String> getIdFiles() {
            return idFiles;
        }

        public List<String> getLicenseFiles() {
            return licenseFiles;
        }
    }
}
