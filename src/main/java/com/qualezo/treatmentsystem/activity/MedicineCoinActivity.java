/*
 * Shows the doctor's coin and money balances and starts the coin-to-money exchange. Each onResume
 * calls loadBalance, which posts the stored token, shows the returned coin and money, and caches
 * both in UserInfoPrefs so a later failure can show the last known values. The exchange button
 * runs requestExchange, which asks for bound accounts: if there is at least one it opens
 * PublicNumberActivity, otherwise showBindTypeDialog lets the user pick an account type and
 * startBindActivity moves on to VerifyPhoneActivity. prefs is assigned in initData during
 * onCreate, which runs before the first onResume and so before any request reads the token.
 */
package com.qualezo.treatmentsystem.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;
import com.lzy.okhttputils.request.BaseRequest;
import com.qualezo.treatmentsystem.R;
import com.qualezo.treatmentsystem.application.MyApplication;
import com.qualezo.treatmentsystem.config.ExtraKeys;
import com.qualezo.treatmentsystem.bean.BindAccount;
import com.qualezo.treatmentsystem.util.DialogUtils;
import com.qualezo.treatmentsystem.util.DoctorDataHelper;
import com.qualezo.treatmentsystem.util.UserInfoPrefs;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class MedicineCoinActivity extends AppCompatActivity implements
        OnClickListener {
	private UserInfoPrefs prefs;
	private TextView coinText, moneyText, recordText, aboutText, titleView, agreementText;
	private ImageView backButton,agreementChoice;
	private Button coinToMoneyButton;
	/**
	 * The anonymous listeners and callbacks below use self as the Context, because inside them
	 * this refers to the callback object.
	 */
	private MedicineCoinActivity self = this;
	/**
	 * Created in requestExchange's onBefore and dismissed by that request's response,
	 * parse-failure or error path.
	 */
	private Dialog loadingDialog;
	private Gson gson;

	/**
	 * Dismisses the chooser before starting VerifyPhoneActivity, so it is gone when the user
	 * returns. accountType ("BindAlipay" or "BindCard") is passed under ExtraKeys.accountTypeKey.
	 */
	private void startBindActivity(Dialog dialog, String accountType) {
		dialog.dismiss();
		Intent intent = new Intent(self, VerifyPhoneActivity.class);
		intent.putExtra(ExtraKeys.accountTypeKey, accountType);
		startActivity(intent);
	}

	/**
	 * Fetches the current balances; on a login failure it sends the user to LoginActivity, and on
	 * other failures it falls back to the values cached by an earlier success.
	 */
	private void loadBalance(){
		String url = "https://www.clinic-service.example:8443/api/doctor/getGoldAndCoin.do";
		OkHttpUtils.post(url).headers("token", prefs.getString("token"))
				.execute(new StringCallback() {
					@Override
					public void onResponse(boolean isFromCache, String s, Request request, Response response) {
						// A JSONException leaves both text views unchanged and shows no toast.
						try {
							JSONObject jsonObject = new JSONObject(s);
							if("success".equals(jsonObject.getString("result"))){
								// detail is read as a string and parsed again; getString also
								// returns the text of a nested object, so this works whether the
								// server nests detail as an object or as a JSON string.
								String detail = jsonObject.getString("detail");
								JSONObject detailObject = new JSONObject(detail);
								int coin = detailObject.getInt("coin");
								double money = detailObject.getDouble("money");
								// Values are cached as strings; for example, coin 120 and money
								// 35.5 are stored as "120" and "35.5" and shown the same way.
								prefs.putString(ExtraKeys.medicineCoinKey, coin+"");
								prefs.putString(ExtraKeys.incomeKey, money+"");
								coinText.setText(coin+"");
								moneyText.setText(money+"");
							}else if("illegalLogin".equals(jsonObject.getString("detail"))){
								DoctorDataHelper.showToast(self,"账号过期，请重新登录");
								prefs.putBoolean("isLogin", false);
								startActivity(new Intent(self,LoginActivity.class));
							}else{
								DoctorDataHelper.showToast(self, "服务器开小差去了，马上回来！");
								coinText.setText(prefs.getString(ExtraKeys.medicineCoinKey)+"");
								moneyText.setText(prefs.getString(ExtraKeys.incomeKey)+"");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onError(boolean isFromCache, Call call, Response response, Exception e) {
						coinText.setText(prefs.getString(ExtraKeys.medicineCoinKey)+"");
						moneyText.setText(prefs.getString(ExtraKeys.incomeKey)+"");
						DoctorDataHelper.showToast(self,"网络连接错误，请检查您的网络设置");
					}
				});
	}

	/**
	 * The dialog is final so the three listeners can capture it; each choice closes it, and the
	 * two account choices differ only in the type string they pass on.
	 */
	private void showBindTypeDialog() {
		final Dialog dialog = DialogUtils.showAccountTypeDialog(self);

		LinearLayout alipayLayout = (LinearLayout) dialog
				.findViewById(R.id.accountType_alipay);
		LinearLayout cardLayout = (LinearLayout) dialog
				.findViewById(R.id.accountType_card);
		TextView cancelText = (TextView) dialog.findViewById(R.id.cancel_text);

		alipayLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startBindActivity(dialog, "BindAlipay");
			}
		});
		cardLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startBindActivity(dialog, "BindCard");
			}
		});
		cancelText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Decides where the exchange goes next by whether the user has any bound payout account.
	 */
	private void requestExchange(){
		String url = "https://www.clinic-service.example:8443/api/doctor/getBindAccounts.do";
		OkHttpUtils.post(url).headers("token", prefs.getString("token"))
				.execute(new StringCallback() {
					@Override
					public void onResponse(boolean isFromCache, String s, Request request, Response response) {
						try {
							JSONObject jsonObject = new JSONObject(s);
							String result = jsonObject.getString("result");
							// Dismissing before the result check closes the loading dialog for
							// every response that parses, whatever its outcome.
							loadingDialog.dismiss();
							if("success".equals(result)){
								gson = new Gson();
								BindAccount bindAccount = gson.fromJson(s, BindAccount.class);
								// A non-empty detail list means at least one account is already
								// bound, so the user goes straight to PublicNumberActivity; an
								// empty list asks the user to bind one first.
								if(bindAccount.getDetail().size()!=0){
									Intent intent = new Intent(self, PublicNumberActivity.class);
									startActivity(intent);
								}else{
									showBindTypeDialog();
								}
							}else if("illegalLogin".equals(jsonObject.getString("detail"))){
								DoctorDataHelper.showToast(self,"账号过期，请重新登录");
								prefs.putBoolean("isLogin", false);
								startActivity(new Intent(self,LoginActivity.class));
							}else{
								DoctorDataHelper.showToast(self, "服务器开小差去了，马上回来！");
							}
						} catch (JSONException e) {
							e.printStackTrace();
							loadingDialog.dismiss();
							DoctorDataHelper.showToast(self, "服务器开小差去了，马上回来！");
						}
					}

					@Override
					public void onBefore(BaseRequest request) {
						// Runs before the request is sent, so the dialog is on screen while the
						// call is in flight.
						loadingDialog = DialogUtils.showLoadingDialogWithMessage(self,"正在操作");
					}

					@Override
					public void onError(boolean isFromCache, Call call, Response response, Exception e) {
						// The check skips dismissing when no dialog was created or it is already
						// closed.
						if(loadingDialog!=null&&loadingDialog.isShowing())
							loadingDialog.dismiss();
						DoctorDataHelper.showToast(self,"网络连接错误，请检查您的网络设置");
					}
				});
	}

	public void initViews() {
		coinToMoneyButton = (Button) findViewById(R.id.button_coinToMoney);
		titleView = (TextView) findViewById(R.id.page_title);
		backButton = (ImageView) findViewById(R.id.finish_back);
		coinText = (TextView) findViewById(R.id.medicine_coin);
		moneyText = (TextView) findViewById(R.id.money_number);
		recordText = (TextView) findViewById(R.id.medicine_record);
		aboutText = (TextView) findViewById(R.id.medicine_about);
		agreementText = (TextView)findViewById(R.id.agreement_info);
		agreementChoice = (ImageView)findViewById(R.id.agreement_choice);
		// Assumes setContentView has already run, because every lookup reads the inflated layout.
		DoctorDataHelper.setStatusBarColor(self);
	}

	public void initData() {
		titleView.setText("我的医币");
		prefs = UserInfoPrefs.getInstance();
		// The agreement starts checked, so the exchange button starts clickable.
		agreementChoice.setSelected(true);
	}

	public void bindListeners() {
		backButton.setOnClickListener(this);
		coinToMoneyButton.setOnClickListener(this);
		recordText.setOnClickListener(this);
		aboutText.setOnClickListener(this);
		agreementText.setOnClickListener(this);
		agreementChoice.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.finish_back:
			finish();
			break;
		case R.id.medicine_record:
			startActivity(new Intent(self, MedicineCoinRecordActivity.class));
			break;
		case R.id.medicine_about:
			startActivity(new Intent(self, ShowWebActivity.class).putExtra("htmltype","aboutMedicineCoin"));
			break;
		case R.id.button_coinToMoney:
			requestExchange();
			break;
		case R.id.agreement_choice:
			// Unchecking the agreement stops the exchange button from reacting to taps; checking
			// it again restores clickability and the button's selector background.
			if(agreementChoice.isSelected()){
				agreementChoice.setSelected(false);
				coinToMoneyButton.setClickable(false);
			}
			else{
				agreementChoice.setSelected(true);
				coinToMoneyButton.setClickable(true);
				coinToMoneyButton.setBackgroundResource(R.drawable.button_selector);
			}
			break;
		case R.id.agreement_info:
			startActivity(new Intent(self, ShowWebActivity.class).putExtra("htmltype","exchangeAggrement"));
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_medicine_coin);
		MyApplication myApplication = (MyApplication) getApplication();
		// Registers this activity with the application-wide list that MyApplication keeps.
		myApplication.addActivity(this);
		// initViews must come first, because initData and bindListeners use the views it finds.
		initViews();
		initData();
		bindListeners();
	}


	@Override public void onPause() {
		super.onPause();
		com.analytics.agent.PageStatistics.onPause(this);
	}

	@Override public void onResume() {
		super.onResume();
		// Reloading here refreshes the balances every time the page comes back to the foreground,
		// for example after returning from an exchange or from binding an account.
		loadBalance();
		com.analytics.agent.PageStatistics.onResume(this);
	}

}
