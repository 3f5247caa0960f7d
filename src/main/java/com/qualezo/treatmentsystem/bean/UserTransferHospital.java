package com.qualezo.treatmentsystem.bean;

/** The same reply as the referral hospitals that UpTransferActivity reads. */
public class UserTransferHospital extends TransferHospital {
}
