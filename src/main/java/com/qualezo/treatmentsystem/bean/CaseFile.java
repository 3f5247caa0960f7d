/*
 * Nested data holders for a case record. The outer class has no fields, and DetailBean holds a
 * single record. Every getter returns its held field or list directly.
 */
package com.qualezo.treatmentsystem.bean;

import java.util.List;

public class CaseFile {

    /**
     * One record: the patient and treatment fields, plus lists of text lines, return visits, media
     * files and described steps.
     */
    public static class DetailBean {

        private int id;
        private String name;
        private String type;
        private String sex;
        private String hospital;
        private String doctor;
        private String department;
        private String cureStatus;
        private String treatmentTime;
        private String descpTime;
        private int age;
        /**
         * Plain string lists, returned as held, so changing a returned list changes this bean.
         */
        private List<String> recordDescp_list;
        private List<String> treatmentProcess_list;
        /**
         * Each return visit repeats most of the record's fields, without id, sex and age, and has
         * its own text list.
         */
        private List<ReturnVisitListBean> returnVisit_list;
        /**
         * The entries have the same four fields as Mediafile, which MediaAdapter displays.
         */
        private List<ProcessMultfileListBean> processMultfile_list;
        private List<ProcessDescpListBean> processDescp_list;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public String getSex() {
            return sex;
        }

        public String getHospital() {
            return hospital;
        }

        public String getDoctor() {
            return doctor;
        }

        public String getDepartment() {
            return department;
        }

        public String getCureStatus() {
            return cureStatus;
        }

        public String getTreatmentTime() {
            return treatmentTime;
        }

        public String getDescpTime() {
            return descpTime;
        }

        public int getAge() {
            return age;
        }

        public List<String> getRecordDescp_list() {
            return recordDescp_list;
        }

        public List<String> getTreatmentProcess_list() {
            return treatmentProcess_list;
        }

        public List<ReturnVisitListBean> getReturnVisit_list() {
            return returnVisit_list;
        }

        public List<ProcessMultfileListBean> getProcessMultfile_list() {
            return processMultfile_list;
        }

        public List<ProcessDescpListBean> getProcessDescp_list() {
            return processDescp_list;
        }

        /**
         * Has only getters, so its values come from outside Java construction; no setter or
         * constructor here fills them.
         */
        public static class ReturnVisitListBean {

            private String treatmentTime;
            private String name;
            private String type;
            private String cureStatus;
            private String doctor;
            private String department;
            private String hospital;
            private List<String> descp_list;

            public String getTreatmentTime() {
                return treatmentTime;
            }

            public String getName() {
                return name;
            }

            public String getType() {
                return type;
            }

            public String getCureStatus() {
                return cureStatus;
            }

            public String getDoctor() {
                return doctor;
            }

            public String getDepartment() {
                return department;
            }

            public String getHospital() {
                return hospital;
            }

            public List<String> getDescp_list() {
                return descp_list;
            }
        }

        public static class ProcessMultfileListBean {

            private String imagUrl;
            private String fileUrl;
            private String type;
            private String multfileTime;

            public String getImagUrl() {
                return imagUrl;
            }

            public String getFileUrl() {
                return fileUrl;
            }

            public String getType() {
                return type;
            }

            public String getMultfileTime() {
                return multfileTime;
            }
        }

        /**
         * One dated step with its text lines and its own media files.
         */
        public static class ProcessDescpListBean {

            private String writeTime;
            private List<String> descp_list;
            private List<MultFileListBean> multFile_list;

            public String getWriteTime() {
                return writeTime;
            }

            public List<String> getDescp_list() {
                return descp_list;
            }

            public List<MultFileListBean> getMultFile_list() {
                return multFile_list;
            }

            /**
             * Adds nothing to ProcessMultfileListBean, so it has the same four fields and getters.
             */
            public static class MultFileListBean extends ProcessMultfileListBean {
            }
        }
    }
}
