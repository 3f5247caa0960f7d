/*
 * Shows a doctor's sign conditions in a list and lets each one be switched on or off on the
 * server. On create, the screen is set up and one POST with the stored token fetches the
 * conditions; a successful reply is parsed into signDetails and a new adapter is set on the list.
 * Each row's switch calls setSignStatus, which posts the period, gold and new status, and keeps
 * bean.status, the tip text and the switch in step with the server's answer. A reply whose detail
 * is illegalLogin clears the login flag and opens the login screen.
 */
package com.qualezo.treatmentsystem.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.kyleduo.switchbutton.SwitchButton;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;
import com.lzy.okhttputils.request.BaseRequest;
import com.lzy.okhttputils.request.PostRequest;
import com.qualezo.treatmentsystem.R;
import com.qualezo.treatmentsystem.application.MyApplication;
import com.qualezo.treatmentsystem.bean.SignChoice;
import com.qualezo.treatmentsystem.util.UserInfoPrefs;
import com.qualezo.treatmentsystem.util.DoctorDataHelper;

import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SignSettingActivity extends AppCompatActivity {
    @BindView(R.id.finish_back)
    ImageView finishBack;
    @BindView(R.id.page_title)
    TextView pageTitle;
    @BindView(R.id.text_submit)
    TextView textSubmit;
    @BindView(R.id.listview)
    ListView mListview;
    private UserInfoPrefs prefs;
    /**
     * Filled only by a successful fetch and null until then, which the adapter reports as zero
     * rows. Rows use these beans directly, so setSignStatus changes them in place.
     */
    private List<SignChoice.DetailBean> signDetails;
    private Gson gson;
    /**
     * Lets the anonymous callbacks and listeners below pass the activity as a Context.
     */
    private SignSettingActivity activity = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_setting);
        MyApplication myApplication = (MyApplication) getApplication();
        myApplication.addActivity(this);
        // Binding must come before initView, which writes to pageTitle; until then the bound
        // fields are null.
        ButterKnife.bind(this);
        initView();
        initData();
    }

    public void initView() {
        pageTitle.setText("签约设置");
        DoctorDataHelper.setStatusBarColor(activity);

    }

    public void initData() {
        // gson and prefs must be set before the fetch starts, because the request header reads
        // prefs at once and the callback uses gson later.
        gson=new Gson();
        prefs = UserInfoPrefs.getInstance();
        loadSignConditions();
    }

    private void loadSignConditions() {
        // The token from prefs goes in a header; the reply is a JSON body with a result field and,
        // when it is not success, a detail field.
        PostRequest request= OkHttpUtils
                .post("https://www.treatment.example:8443/app/doctor/findSignCondition.do")
                .headers("token",prefs.getString("token"));
        request.execute(new StringCallback() {
            @Override
            public void onError(boolean isFromCache, Call call, Response response, Exception e) {
                DoctorDataHelper.showToast(activity,"网络连接错误，请检查您的网络设置");

            }

            @Override
            public void onResponse(boolean isFromCache, String s, Request request, Response response) {
                parseResponse(isFromCache, s, request, response);
            }

            private void parseResponse(boolean isFromCache, String body, Request request, Response response) {
                try {
                    JSONObject jsonObject=new JSONObject(body);
                    String result=jsonObject.getString("result");
                    // Only on success is the whole body mapped with Gson to SignChoice; a fresh
                    // adapter replaces any earlier one, so the list redraws from the new
                    // signDetails.
                    if ("success".equals(result)){
                        SignChoice signChoice=gson.fromJson(body,SignChoice.class);
                        signDetails = signChoice.getDetail();
                        SigndetaiAdapter signAdapter = new SigndetaiAdapter();
                        mListview.setAdapter(signAdapter);

                    }else {
                        // getString throws JSONException when detail is missing, which the catch
                        // below only prints. Details other than illegalLogin and unknownError show
                        // nothing.
                        String detail=jsonObject.getString("detail");
                        if ("illegalLogin".equals(detail)){
                            DoctorDataHelper.showToast(activity,"账号过期，请重新登录");
                            prefs.putBoolean("isLogin",false);
                            startActivity(new Intent(activity,LoginActivity.class));

                        }else if ("unknownError".equals(detail)){
                            DoctorDataHelper.showToast(activity,"服务器开小差去了，马上回来！");

                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Builds each row from signDetails by position. A row shows period and gold, so period 3 and
     * gold 200 give "3个月/200医票", sets tip and switch from bean.status, then hooks the switch to
     * setSignStatus.
     */
    class SigndetaiAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return signDetails==null?0:signDetails.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call inflates a fresh row and holder, so no switch state or listener from an
            // earlier row carries over.
            View view=View.inflate(activity,R.layout.sign_item,null);
            ViewHolder holder=new ViewHolder(view);
            SignChoice.DetailBean bean=signDetails.get(position);
            holder.signContent.setText(bean.getPeriod()+"个月/"+bean.getGold()+"医票");
            if (bean.isStatus()){
                holder.statusTip.setText("左滑关闭");
                // The initial state is set before the listener below is attached, so filling the
                // row does not send a request.
                holder.swithBtn.setCheckedImmediately(true);
            }else {
                holder.statusTip.setText("右滑开通");
                holder.swithBtn.setCheckedImmediately(false);
            }
            holder.swithBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // bean and holder are captured from this call, so the request and its reply
                    // act on the exact row that was toggled.
                    setSignStatus(bean,isChecked,holder.swithBtn,holder.statusTip);

                }
            });
            return view;
        }

         /**
          * Holds the three views of one row, bound through ButterKnife in its constructor.
          */
         class ViewHolder{
            @BindView(R.id.sign_content)
            TextView signContent;
            @BindView(R.id.status_tip)
            TextView statusTip;
            @BindView(R.id.swith_btn)
            SwitchButton swithBtn;
            ViewHolder(View view) {
                ButterKnife.bind(this,view);
            }

        }
    }

    // Sends the new on/off state of a sign condition and updates its tip once the server accepts it
    private void setSignStatus(SignChoice.DetailBean bean, boolean isChecked, SwitchButton switchButton, TextView statusTip) {
        // The server gets status as "1" for on and "0" for off, with period and gold from the bean
        // sent as decimal strings.
        String status=isChecked?"1":"0";
        PostRequest request=OkHttpUtils
                .post("https://www.treatment.example:8443/app/doctor/enableSignCondition.do")
                .headers("token",prefs.getString("token"))
                .params("period",bean.getPeriod()+"")
                .params("gold",bean.getGold()+"")
                .params("status",status);
        request.execute(new StringCallback() {
            @Override
            public void onBefore(BaseRequest request) {

            }

            @Override
            public void onError(boolean isFromCache, Call call, Response response, Exception e) {
                // The NoEvent setter puts the switch back without firing onCheckedChanged, so
                // reverting sends no second request; bean.status keeps its old value.
                switchButton.setCheckedImmediatelyNoEvent(!isChecked);
                DoctorDataHelper.showToast(activity,"网络连接错误，请检查您的网络设置");

            }

            @Override
            public void onResponse(boolean isFromCache, String s, Request request, Response response) {
                parseResponse(isFromCache, s, request, response);
            }
            private void parseResponse(boolean isFromCache, String body, Request request, Response response) {
                try {
                    JSONObject jsonObject=new JSONObject(body);
                    String result=jsonObject.getString("result");
                    // A successful reply updates the tip and bean.status, so a redrawn row keeps
                    // the new state. Any other reply turns the switch back.
                    if ("success".equals(result)){
                        bean.setStatus(isChecked);
                        if (isChecked){
                           statusTip.setText("左滑关闭");
                        }else {
                            statusTip.setText("右滑开通");
                        }
                    }else {
                        // The switch is reverted before detail is read, so it is restored even
                        // when detail is missing and getString throws.
                        switchButton.setCheckedImmediatelyNoEvent(!isChecked);
                        String detail=jsonObject.getString("detail");
                        if ("illegalLogin".equals(detail)){
                            DoctorDataHelper.showToast(activity,"账号过期，请重新登录");
                            prefs.putBoolean("isLogin",false);
                            startActivity(new Intent(activity,LoginActivity.class));
                        }else {
                            DoctorDataHelper.showToast(activity,"服务器开小差去了，马上回来！");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A body that is not valid JSON or lacks result also puts the switch back to
                    // its state before the tap.
                    switchButton.setCheckedImmediatelyNoEvent(!isChecked);
                }

            }
        });
    }
}
