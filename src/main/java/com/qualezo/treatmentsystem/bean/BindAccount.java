/*
 * Holds a detail list; the DetailBean fields have no accessors in this class.
 */
package com.qualezo.treatmentsystem.bean;

import java.util.List;

public class BindAccount {

    private List<DetailBean> detail;

    public List<DetailBean> getDetail() {
        return detail;
    }

    public static class DetailBean {

        private String type;
        private String account;
        private String realName;
        private String bankName;
    }
}
