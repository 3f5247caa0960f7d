/*
 * Holds checkStatus strings, alias names for three of them, and the visit-count prefixes.
 */
package com.qualezo.treatmentsystem.config;

/**
 * 医生认证状态(服务器checkStatus的取值)
 */
public class VerifyStatus {
    public static String checking = "checking";
    public static String rejected = "rejected";
    public static String approved = "approved";
    public static String unverified = "unverified";

    /**
     * The aliases copy the string when the class loads, so reassigning checking later leaves
     * verifying unchanged.
     */
    public static String verifying = checking;
    public static String verifyFailed = rejected;
    public static String verified = approved;

    //第几诊,下标即次数
    public static String[] prefixes = {"", "初", "二", "三", "四", "五", "六", "七", "八", "九", "十",
            "十一", "十二", "十三", "十四", "十五", "十六", "十七", "十八", "十九", "二十"};
}
