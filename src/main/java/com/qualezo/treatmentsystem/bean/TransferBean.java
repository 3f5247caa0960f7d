package com.qualezo.treatmentsystem.bean;

public class TransferBean {

    private int customerId;
    private int userId;
    private int toDoctorId;
    private int type;
    private String desc;

    public TransferBean(int customerId, int userId, int toDoctorId, int type, String desc) {
        this.customerId = customerId;
        this.userId = userId;
        this.toDoctorId = toDoctorId;
        this.type = type;
        this.desc = desc;
    }
}
