/*
 * Holds one detail object, not a list, carrying two hospital lists, upHos and downHos, whose
 * entries hold only a name. The two entry classes have the same shape but are distinct types, so a
 * list of one cannot be assigned to the other.
 */
package com.qualezo.treatmentsystem.bean;

import java.util.List;

public class TransferHospital {

    private DetailBean detail;

    public DetailBean getDetail() {
        return detail;
    }

    public static class DetailBean {

        private List<UpHosBean> upHos;
        private List<DownHosBean> downHos;

        public List<UpHosBean> getUpHos() {
            return upHos;
        }

        public List<DownHosBean> getDownHos() {
            return downHos;
        }

        public static class UpHosBean {

            private String name;

            public String getName() {
                return name;
            }
        }

        public static class DownHosBean {

            private String name;

            public String getName() {
                return name;
            }
        }
    }
}
