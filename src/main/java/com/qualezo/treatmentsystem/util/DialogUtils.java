/*
 * Builds and shows the app's dialogs and returns them so the caller can find views in them or
 * dismiss them. Loading dialogs use the alert_dialog style with layout_progress at 120 by 60 dp
 * and stay open on outside touches. Both permission dialogs are AlertDialogs: one sends the user
 * to the app's system settings page, and the other steers a Dexter permission request through its
 * PermissionToken. The account type and contact service dialogs load their own layouts into the
 * same style at fixed sizes.
 */
package com.qualezo.treatmentsystem.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.karumi.dexter.PermissionToken;
import com.qualezo.treatmentsystem.R;

/**
 * 对话框的帮助类
 *
 */
public class DialogUtils {

    public static Dialog showLoadingDialog(Context context) {
        Dialog progressDialog = new Dialog(context, R.style.alert_dialog);
        progressDialog.setContentView(R.layout.layout_progress);
        Window window = progressDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Sizes go through DensityUtil.dpToPx, so 120 by 60 dp keeps the same physical size on any
        // screen density.
        lp.width = DensityUtil.dpToPx(context, 120);
        lp.height = DensityUtil.dpToPx(context, 60);
        window.setAttributes(lp);
        // Only outside touches are blocked; setCancelable is left at its default, so the back key
        // can still cancel.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        return progressDialog;
    }

    public static Dialog showLoadingDialogWithMessage(Context context, String message) {
        Dialog progressDialog = new Dialog(context, R.style.alert_dialog);
        progressDialog.setContentView(R.layout.layout_progress);
        Window window = progressDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = DensityUtil.dpToPx(context, 120);
        lp.height = DensityUtil.dpToPx(context, 60);
        window.setAttributes(lp);
        // layout_progress must contain a TextView with id progress_text, otherwise findViewById
        // returns null and setText fails.
        TextView msg = (TextView) progressDialog.findViewById(R.id.progress_text);
        msg.setText(message);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        return progressDialog;
    }

    /**
     * 提示跳转权限设置页
     */
    public static void showPermissionSettingsDialog(final Activity activity, String perMsg) {
        new AlertDialog.Builder(activity)
                .setTitle("权限申请")
                .setMessage(perMsg)
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 跳转到应用设置界面
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName()));
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                    }
                }).show();
    }

    /**
     * 权限申请的弹框
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static void showPermissionRationaleDialog(Context context, String perMsg, final PermissionToken token) {
        new AlertDialog.Builder(context)
                .setTitle("申请权限")
                .setMessage(perMsg)
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Cancelling the token ends the pending Dexter request without the system
                        // permission prompt.
                        token.cancelPermissionRequest();
                    }
                })
                .setPositiveButton("去开启", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Continuing the token resumes the pending request with the system
                        // permission prompt.
                        token.continuePermissionRequest();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Runs on any close, such as the back key, so closing the dialog without a
                        // button still cancels the token.
                        token.cancelPermissionRequest();
                    }
                })
                .show();

    }

    public static Dialog showAccountTypeDialog(Context context) {
        Dialog dialog = new Dialog(context, R.style.alert_dialog);
        dialog.setContentView(R.layout.account_type_layout);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = DensityUtil.dpToPx(context, 185);
        // Full width at the bottom of the screen and 185 dp high; outside touches and the back key
        // both cancel it.
        lp.gravity = Gravity.BOTTOM;
        window.setAttributes(lp);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();
        return dialog;
    }

    public static Dialog showContactServiceDialog(Context context){
        Dialog dialog = new Dialog(context, R.style.alert_dialog);
        dialog.setContentView(R.layout.dialog_contact_service);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = DensityUtil.dpToPx(context, 250);
        lp.height = DensityUtil.dpToPx(context, 120);
        window.setAttributes(lp);
        // Cancel behaviour is left at the Dialog defaults.
        dialog.show();
        return dialog;
    }
}
