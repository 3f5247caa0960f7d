package com.qualezo.treatmentsystem.bean;

import java.util.List;

public class TransferPatient {

    private List<DetailBean> detail;

    public List<DetailBean> getDetail() {
        return detail;
    }

    public static class DetailBean {

        private String hxAccount;
        private String image;
        private String name;
        private String sex;
        private String mark;
        private int age;

        public String getHxAccount() {
            return hxAccount;
        }

        public String getImage() {
            return image;
        }

        public String getName() {
            return name;
        }

        public String getSex() {
            return sex;
        }

        public String getMark() {
            return mark;
        }

        public int getAge() {
            return age;
        }
    }
}
