/*
 * Wraps a detail list of rows; each row adds a read-only remainDays count to every field inherited
 * from ReturnPatient.DetailBean.
 */
package com.qualezo.treatmentsystem.bean;

import java.util.List;

public class SignPatient {

    private List<DetailBean> detail;

    public List<DetailBean> getDetail() {
        return detail;
    }

    /** A return-visit patient's row with the days left of the signing. */
    public static class DetailBean extends ReturnPatient.DetailBean {

        private int remainDays;

        public int getRemainDays() {
            return remainDays;
        }
    }
}
