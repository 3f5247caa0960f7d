/*
 * Keeps server endpoint URLs as public static non-final Strings that any code can read or
 * reassign.
 */
package com.qualezo.treatmentsystem.config;

public class ApiUrls {
    // 获取验证码
    public static String verifyCodeUrl = "https://www.clinic-service.example:8443/app/common/verifyCode.do";
    // 按医生id查询评价列表
    public static String appraiseUrl = "https://www.clinic-service.example:8443/app/doctor/findAppraiseByDoctorId.do";
}
