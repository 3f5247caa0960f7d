/*
 * Checks form fields in a fixed order. The first failing check shows a centred toast through
 * DoctorDataHelper.showToast and returns false; true means every check passed.
 */
package com.qualezo.treatmentsystem.util;

import android.content.Context;
import android.text.TextUtils;

public class FormValidator {

    public static boolean validatePhoneAndCode(Context context, String phone, String code) {
        // Only emptiness is checked here; unlike validateRegisterForm, the phone format is not
        // validated.
        if (TextUtils.isEmpty(phone)) {
            DoctorDataHelper.showToast(context, "手机号不能为空");
            return false;
        } else if (TextUtils.isEmpty(code)) {
            DoctorDataHelper.showToast(context, "验证码不能为空");
            return false;
        } else {
            return true;
        }
    }

    public static boolean validateRegisterForm(Context context, String phone, String pwd, String code) {
        if (TextUtils.isEmpty(phone)) {
            DoctorDataHelper.showToast(context, "手机号不能为空");
            return false;
        } else if (!PhoneUtils.isValidPhone(phone)) {
            DoctorDataHelper.showToast(context, "手机号码格式不正确");
            return false;
        } else if (TextUtils.isEmpty(code)) {
            DoctorDataHelper.showToast(context, "请输入验证码");
            return false;
        } else if ( pwd.length() < 6 || pwd.length() > 20 || TextUtils.isEmpty(pwd)) {
            DoctorDataHelper.showToast(context, "请输入6-20位密码");
            return false;
        } else {
            return true;
        }
    }

    public static boolean validateAlipayAccount(Context context, String aliAccount, String name) {
        if (TextUtils.isEmpty(aliAccount)) {
            DoctorDataHelper.showToast(context, "支付宝账号不能为空");
            return false;
        } else if (TextUtils.isEmpty(name)) {
            DoctorDataHelper.showToast(context, "真实姓名不能为空");
            return false;
        } else {
            return true;
        }
    }

    public static boolean validateBankCard(Context context, String name, String bankAccount, String bankName) {
        // Stays false unless all three checks pass; the card number is checked first, then the
        // holder name, then the bank name.
        boolean flag = false;
        // The card field groups digits in fours, so 19 characters hold 16 digits: shorter card
        // numbers fail. There is no upper limit.
        if (TextUtils.isEmpty(bankAccount) || bankAccount.length() < 19) {
            DoctorDataHelper.showToast(context, "银行卡号格式不正确");
        } else if (TextUtils.isEmpty(name)) {
            DoctorDataHelper.showToast(context, "请输入持卡人姓名");
        } else if (TextUtils.isEmpty(bankName)) {
            DoctorDataHelper.showToast(context, "请输入银行类型");
        } else {
            flag = true;
        }
        return flag;
    }
}
