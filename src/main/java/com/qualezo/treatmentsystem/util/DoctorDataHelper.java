/*
 * Loads the doctor department and professional-title lists from the server and lets the user pick
 * one in an OptionsPickerView, which writes the choice into the given TextView. Each load posts
 * with the token stored in UserInfoPrefs, shows a loading dialog in onBefore and dismisses it in
 * onResponse or onError. A successful reply is cached in UserInfoPrefs and the matching show
 * method builds the picker; departmentdata holds only the detail object, while titledata holds the
 * whole body. A non-success result or a network error falls back to that cache, and when nothing
 * is cached a toast is shown instead. Small helpers for JSON text, toasts and the status bar
 * colour sit alongside.
 */
package com.qualezo.treatmentsystem.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.pickerview.OptionsPickerView;
import com.google.gson.Gson;
import com.jaeger.library.StatusBarUtil;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;
import com.lzy.okhttputils.request.BaseRequest;
import com.qualezo.treatmentsystem.bean.DoctorTitle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DoctorDataHelper {

    /**
     * Holds the most recently built picker; each show method replaces it, so only the last one is
     * referenced here.
     */
    private static OptionsPickerView pickerView;

    /**
     * Builds a flat JSON object with every value as a string, e.g. {a=1} gives {"a":"1"}. Key
     * order follows the map. Keys and values are quoted and escaped as JSON strings. A null or
     * empty map returns the text "null".
     */
    public static String mapToJsonString(Map<String, String> map) {
        String jsonString = "null";
        if (null != map && !map.isEmpty()) {
            String str = "{";
            for (Object key : map.keySet()) {
                str += JSONObject.quote(String.valueOf(key)) + ":" + JSONObject.quote(String.valueOf(map.get(key))) + ",";
            }
            // The map is non-empty here, so the text ends in exactly one trailing comma, which
            // substring drops before the closing brace: {a=1,b=2} gives {"a":"1","b":"2"}.
            jsonString = str.substring(0, str.length() - 1) + "}";
        }
        return jsonString;
    }

    public static void setStatusBarColor(Activity activity) {
        // An opaque ARGB colour, the same value used for the picker's cancel and submit text.
        StatusBarUtil.setColor(activity, 0xFF03B5E5, 0);
    }

    /**
     * 加载科室选择器数据
     */
    public static void loadDepartments(final Context context, final TextView textView) {
        // New lists are made on each call and captured by the callback and the picker listener.
        // options2Items must stay index-aligned with options1Items, with one sub-list per top
        // department.
        final ArrayList<String> options1Items = new ArrayList<>();
        final ArrayList<ArrayList<String>> options2Items = new ArrayList<>();
        // The token header is read when the request is built; if none is stored, an empty string
        // is sent.
        OkHttpUtils.post("https://api.clinic.example:8443/app/doctor/common/getDepartments.do")
                .headers("token", UserInfoPrefs.getInstance().getString("token"))
                .execute(new StringCallback() {
                             private Dialog loadingDialog;

                             @Override
                             public void onBefore(BaseRequest request) {
                                 // onBefore runs before the request is sent, so loadingDialog is
                                 // already set when onResponse or onError dismisses it.
                                 loadingDialog = DialogUtils.showLoadingDialogWithMessage(context, "正在请求");
                             }

                             @Override
                             public void onResponse(boolean isFromCache, String s, Request request, Response response) {
                                 try {
                                     loadingDialog.dismiss();
                                     JSONObject jsonObject = new JSONObject(s);
                                     String result = jsonObject.getString("result");
                                     if ("success".equals(result)) {
                                         options1Items.clear();
                                         options2Items.clear();
                                         // Only the detail object is cached, because
                                         // showDepartmentPicker parses exactly that object; on
                                         // failure the cached value is passed back to it
                                         // unchanged.
                                         String detail = jsonObject.getString("detail");
                                         UserInfoPrefs.getInstance().putString("departmentdata", detail);
                                         showDepartmentPicker(detail, options1Items, options2Items, context, textView);
                                     } else {
                                         loadingDialog.dismiss();
                                         String depart = UserInfoPrefs.getInstance().getString("departmentdata");
                                         if (!TextUtils.isEmpty(depart)) {
                                             try {
                                                 showDepartmentPicker(depart, options1Items, options2Items, context, textView);
                                             } catch (JSONException e) {
                                                 e.printStackTrace();
                                             }
                                         } else {
                                             // The server reported failure and nothing is cached,
                                             // so a server-busy toast is shown and the TextView is
                                             // left unchanged.
                                             showToast(context, "服务器开小差去了，马上回来！");
                                         }
                                     }
                                 } catch (JSONException e) {
                                     // Ends here on a body that is not JSON, a missing result or
                                     // detail key, or a detail value that is not an object of
                                     // arrays: the dialog is already dismissed, and no picker or
                                     // toast appears.
                                     e.printStackTrace();
                                 }
                             }

                             @Override
                             public void onError(boolean isFromCache, Call call, Response response, Exception e) {
                                 // On a network or HTTP failure the cached department detail, if
                                 // any, is shown instead, so the picker still works after one
                                 // earlier successful load.
                                 loadingDialog.dismiss();
                                 String depart = UserInfoPrefs.getInstance().getString("departmentdata");
                                 if (!TextUtils.isEmpty(depart)) {
                                     try {
                                         showDepartmentPicker(depart, options1Items, options2Items, context, textView);
                                     } catch (JSONException e1) {
                                         e1.printStackTrace();
                                     }
                                 } else {
                                     showToast(context, "网络连接错误，请检查您的网络设置");
                                 }
                             }
                         }
                );
    }

    public static void showToast(Context context, String msg) {
        // Concatenating with "" turns a null msg into the text "null".
        Toast toast = Toast.makeText(context, "" + msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * 加载职称选择器数据
     */
    public static void loadProfessions(final Context context, final TextView textView) {
        final ArrayList<String> options1Items = new ArrayList<>();
        // Titles are parsed with Gson into DoctorTitle, not read as a detail object, so the
        // titledata cache key stores the whole response body.
        final Gson gson = new Gson();
        OkHttpUtils.post("https://api.clinic.example:8443/app/doctor/common/getProfessions.do")
                .headers("token", UserInfoPrefs.getInstance().getString("token"))
                .execute(new StringCallback() {
                             private Dialog loadingDialog;

                             @Override
                             public void onBefore(BaseRequest request) {
                                 loadingDialog = DialogUtils.showLoadingDialogWithMessage(context, "正在请求");
                             }

                             @Override
                             public void onResponse(boolean isFromCache, String s, Request request, Response response) {
                                 try {
                                     loadingDialog.dismiss();
                                     JSONObject jsonObject = new JSONObject(s);
                                     String result = jsonObject.getString("result");
                                     if ("success".equals(result)) {
                                         UserInfoPrefs.getInstance().putString("titledata", s);
                                         showTitlePicker(s, gson, options1Items, context, textView);
                                     } else {
                                         loadingDialog.dismiss();
                                         String titleData = UserInfoPrefs.getInstance().getString("titledata");
                                         if (!TextUtils.isEmpty(titleData)) {
                                             showTitlePicker(titleData, gson, options1Items, context, textView);
                                         } else {
                                             showToast(context, "服务器开小差去了，马上回来！");
                                         }
                                     }
                                 } catch (JSONException e) {
                                     // Ends here on a body that is not JSON or has no result key;
                                     // the dialog is dismissed and nothing else is shown.
                                     e.printStackTrace();
                                 }
                             }

                             @Override
                             public void onError(boolean isFromCache, Call call, Response response, Exception e) {
                                 // Falls back to the cached body from the last successful title
                                 // load; if there is none, a network-error toast is shown.
                                 loadingDialog.dismiss();
                                 String titleData = UserInfoPrefs.getInstance().getString("titledata");
                                 if (!TextUtils.isEmpty(titleData)) {
                                     showTitlePicker(titleData, gson, options1Items, context, textView);
                                 } else {
                                     showToast(context, "网络连接错误，请检查您的网络设置");
                                 }
                             }
                         }
                );
    }

    private static void showTitlePicker(String s, Gson gson, final ArrayList<String> options1Items, Context context, final TextView textView) {
        // s must be a whole response whose detail array holds entries with a name. Each name
        // becomes one row in array order, so the selected index maps straight back to it.
        DoctorTitle doctorTitleBean = gson.fromJson(s, DoctorTitle.class);
        List<DoctorTitle.DetailBean> detail = doctorTitleBean.getDetail();
        for (DoctorTitle.DetailBean detailBean : detail) {
            String name = detailBean.getName();
            options1Items.add(name);
        }
        pickerView = new OptionsPickerView.Builder(context, new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                // options1 is the selected row index; for example, 2 picks the third title name.
                String title = options1Items.get(options1);
                textView.setText(title);
            }
        }).setTitleText("职称选择").setContentTextSize(20).setDividerColor(Color.BLACK).setSelectOptions(0, 0).setBgColor(Color.WHITE)
                .setTitleBgColor(Color.GRAY).setTitleColor(Color.LTGRAY).setCancelColor(0xFF03B5E5).setSubmitColor(0xFF03B5E5)
                .setTextColorCenter(Color.LTGRAY).build();
        // A single list gives a one-level picker, and setSelectOptions(0, 0) opens it on the first
        // entry.
        pickerView.setPicker(options1Items);
        pickerView.show();
    }

    /**
     * s is a JSON object whose keys are top departments, each mapping to an array of strings:
     * {"Surgery":["Orthopedics","Neurosurgery"]} gives options1Items [Surgery] and options2Items
     * [[Orthopedics, Neurosurgery]]. Keys and sub-lists are appended in the same loop, so index i
     * of both lists describes the same department.
     */
    private static void showDepartmentPicker(String s, final ArrayList<String> options1Items, final ArrayList<ArrayList<String>> options2Items, Context context, final TextView textView) throws JSONException {
        JSONObject jsonObject = new JSONObject(s);
        Iterator keys = jsonObject.keys();
        while (keys.hasNext()) {
            String topDepartment = (String) keys.next();
            options1Items.add(topDepartment);
            JSONArray subDepartments = jsonObject.getJSONArray(topDepartment);
            if (subDepartments != null) {
                ArrayList<String> strings = new ArrayList<>();
                for (int i = 0; i < subDepartments.length(); i++) {
                    // Every array element must be a string for this cast.
                    String string = (String) subDepartments.get(i);
                    strings.add(string);
                }
                options2Items.add(strings);
            }
        }
        pickerView = new OptionsPickerView.Builder(context, new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                //返回的分别是三个级别的选中位置
                String subDepartment = options2Items.get(options1).get(option2);
                textView.setText(subDepartment);
            }
        }).setTitleText("科室选择").setContentTextSize(20).setDividerColor(Color.BLACK).setSelectOptions(0, 0).setBgColor(Color.WHITE)
                .setTitleBgColor(Color.GRAY).setTitleColor(Color.LTGRAY).setCancelColor(0xFF03B5E5).setSubmitColor(0xFF03B5E5)
                .setTextColorCenter(Color.LTGRAY).build();
        // Passing both lists gives a linked two-level picker whose second column follows the
        // selection in the first.
        pickerView.setPicker(options1Items, options2Items);
        pickerView.show();
    }
}
