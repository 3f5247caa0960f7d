/*
 * Holds a server reply for appraisals: a result string plus a DetailBean that carries a list of
 * single appraisals and four integer counters. Each class is a plain holder with a default
 * constructor and a getter and setter per field. Nothing checks values or keeps the counters in
 * step with the list, and getDetail or getAppraises return null when nothing was set.
 */
package com.qualezo.treatmentsystem.bean;

import java.util.List;

public class AppraiseData {

    private DetailBean detail;
    private String result;


    public DetailBean getDetail() {
        return detail;
    }

    public String getResult() {
        return result;
    }

    public void setDetail(DetailBean detail) {
        this.detail = detail;
    }

    public void setResult(String result) {
        this.result = result;
    }

    /**
     * count0 through count3 are separate ints that default to 0. No code here derives them from
     * appraises, so a list of three entries can sit beside counts that add up to any number.
     */
    public static class DetailBean {

        private List<AppraisesBean> appraises;
        private int count0;
        private int count1;
        private int count2;
        private int count3;


        public List<AppraisesBean> getAppraises() {
            return appraises;
        }

        public int getCount0() {
            return count0;
        }

        public int getCount1() {
            return count1;
        }

        public int getCount2() {
            return count2;
        }

        public int getCount3() {
            return count3;
        }

        public void setAppraises(List<AppraisesBean> appraises) {
            this.appraises = appraises;
        }

        public void setCount0(int count0) {
            this.count0 = count0;
        }

        public void setCount1(int count1) {
            this.count1 = count1;
        }

        public void setCount2(int count2) {
            this.count2 = count2;
        }

        public void setCount3(int count3) {
            this.count3 = count3;
        }

        public static class AppraisesBean {

            /**
             * The time stays a String as received; nothing here parses or orders it.
             */
            private String appraiseTime;
            private String describes;
            private String headImage;
            private String patientName;
            /**
             * Defaults to 0 when unset; no code in this class gives its values a meaning.
             */
            private int status;

            public String getAppraiseTime() {
                return appraiseTime;
            }

            public String getDescribes() {
                return describes;
            }

            public String getHeadImage() {
                return headImage;
            }

            public String getPatientName() {
                return patientName;
            }

            public int getStatus() {
                return status;
            }

            public void setAppraiseTime(String appraiseTime) {
                this.appraiseTime = appraiseTime;
            }

            public void setDescribes(String describes) {
                this.describes = describes;
            }

            public void setHeadImage(String headImage) {
                this.headImage = headImage;
            }

            public void setPatientName(String patientName) {
                this.patientName = patientName;
            }

            public void setStatus(int status) {
                this.status = status;
            }
        }
    }
}
