/*
 * A list of entries, each holding only a name.
 */
package com.qualezo.treatmentsystem.bean;

import java.util.List;

public class DoctorTitle {

    private List<DetailBean> detail;

    public List<DetailBean> getDetail() {
        return detail;
    }

    public static class DetailBean {

        private String name;

        public String getName() {
            return name;
        }
    }
}
