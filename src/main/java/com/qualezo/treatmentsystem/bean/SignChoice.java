/*
 * Holds a detail list of options, each with a period, a gold amount and a status flag. Status is
 * the only field with a setter, so it is the only one callers can change once an object exists.
 */
package com.qualezo.treatmentsystem.bean;

import java.util.List;

public class SignChoice {

    private List<DetailBean> detail;

    public List<DetailBean> getDetail() {
        return detail;
    }

    public static class DetailBean {

        private int period;
        private int gold;
        private boolean status;

        public int getPeriod() {
            return period;
        }

        public int getGold() {
            return gold;
        }

        public boolean isStatus() {
            return status;
        }

        public void setStatus(boolean status) {
            this.status = status;
        }
    }
}
