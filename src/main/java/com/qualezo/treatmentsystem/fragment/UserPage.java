/*
 * Shows the logged-in doctor's profile page: name, avatar, verification tip and counters, all read
 * from UserInfoPrefs, plus entry rows that open other screens. onCreateView binds the views
 * through ButterKnife, registers a local receiver for "VERIFY_SUCCESS" and then attaches the click
 * listeners. Binding must come first, because the listeners are attached to bound fields.
 * refreshUserInfo runs on every onResume, so values stored elsewhere appear when the page is shown
 * again. Most rows that need a session send a logged-out user to LoginActivity, with a "source"
 * extra naming the entry point.
 */
package com.qualezo.treatmentsystem.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.qualezo.treatmentsystem.R;
import com.qualezo.treatmentsystem.activity.ChargeSettingActivity;
import com.qualezo.treatmentsystem.activity.DoctorInfoActivity;
import com.qualezo.treatmentsystem.activity.DoctorVerifyActivity;
import com.qualezo.treatmentsystem.activity.HomeActivity;
import com.qualezo.treatmentsystem.activity.InviteFriendActivity;
import com.qualezo.treatmentsystem.activity.LoginActivity;
import com.qualezo.treatmentsystem.activity.MedicineCoinActivity;
import com.qualezo.treatmentsystem.activity.MedicineTicketActivity;
import com.qualezo.treatmentsystem.activity.PatientJudgeActivity;
import com.qualezo.treatmentsystem.activity.SettingActivity;
import com.qualezo.treatmentsystem.activity.ShowWebActivity;
import com.qualezo.treatmentsystem.config.ExtraKeys;
import com.qualezo.treatmentsystem.config.VerifyStatus;
import com.qualezo.treatmentsystem.util.DoctorDataHelper;
import com.qualezo.treatmentsystem.util.UserInfoPrefs;

import de.hdodenhof.circleimageview.CircleImageView;

public class UserPage extends Fragment implements View.OnClickListener{
	/**
	 * The bound fields are filled by UserPage_ViewBinding when ButterKnife.bind runs and are set
	 * to null again by unbind.
	 */
	@BindView(R.id.user_edit)
    ImageView userEdit;
	@BindView(R.id.user_avator)
	CircleImageView userAvator;
	@BindView(R.id.user_name)
	TextView userName;
	@BindView(R.id.sign_number)
	TextView signNumber;
	@BindView(R.id.appraise_rate)
	TextView appraiseRate;
	@BindView(R.id.patient_judge)
	LinearLayout patientJudge;
	@BindView(R.id.transfer_number)
	TextView transferNumber;
	@BindView(R.id.medicine_coin)
	TextView medicineCoin;
	@BindView(R.id.view_medicine_coin)
	LinearLayout viewMedicineCoin;
	@BindView(R.id.medicine_ticket)
	TextView medicineTicket;
	@BindView(R.id.view_medicine_ticket)
	LinearLayout viewMedicineTicket;
	@BindView(R.id.verify_tip)
	TextView verifyTip;
	@BindView(R.id.doctor_verify)
	RelativeLayout doctorVerify;
	@BindView(R.id.charge_setting)
	RelativeLayout chargeSetting;
	@BindView(R.id.doctor_invite)
	RelativeLayout doctorInvite;
	@BindView(R.id.doctor_help)
	RelativeLayout doctorHelp;
	@BindView(R.id.about_us)
	RelativeLayout aboutUs;
	@BindView(R.id.doctor_setting)
	RelativeLayout doctorSetting;

	/**
	 * Returned by ButterKnife.bind in onCreateView and released in onDestroyView.
	 */
	Unbinder unbinder;
	/**
	 * Shared by the onClick cases and reassigned in each case that builds an extra.
	 */
	private Intent intent;
	private HomeActivity activity;
	private UserInfoPrefs userSession;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Holds the last status that refreshUserInfo read.
	 */
	private String verifyStatus;
	private Gson gson;
		
	/**
	 * Checks the "verifycontent" text for the failure phrase first, then the success phrase. It
	 * stores the matching status so that the next refreshUserInfo shows the same tip; text
	 * matching neither phrase changes nothing.
	 */
	private BroadcastReceiver verifyResultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String verifyCause = intent.getStringExtra("verifycontent");
			if(verifyCause.contains("认证审核不成功")){
				userSession.putString(ExtraKeys.checkStatusKey,VerifyStatus.verifyFailed);
				verifyTip.setText("审核未通过，请重新提交");
			} else if(verifyCause.contains("认证审核通过")){
				userSession.putString(ExtraKeys.checkStatusKey, VerifyStatus.verified);
				verifyTip.setText("已认证");
			}
		}
	};
	
	/**
	 * Maps the stored status to tip text; a status matching none of the four keeps the previous
	 * text. The avatar loads through Glide with the default icon as placeholder and on error. The
	 * real name is preferred over the nickname. Counters get units appended, so a rate of "98"
	 * shows "98%". When logged out, only the name and avatar are reset.
	 */
	private void refreshUserInfo(){
		if(userSession.getBoolean("isLogin")){
			verifyStatus = userSession.getString(ExtraKeys.checkStatusKey);
			if(VerifyStatus.verifying.equals(verifyStatus)){
				verifyTip.setText("审核中");
			} else if(VerifyStatus.verifyFailed.equals(verifyStatus)){
				verifyTip.setText("审核未通过，请重新提交");
			} else if(VerifyStatus.verified.equals(verifyStatus)){
				verifyTip.setText("已认证");
			} else if(VerifyStatus.unverified.equals(verifyStatus)){
				verifyTip.setText("立即认证");
			}
			Glide.with(activity.getApplicationContext()).load(userSession.getString("image")).error(R.drawable.icon_doctor_avatar_default)
					.placeholder(R.drawable.icon_doctor_avatar_default).centerCrop().into(userAvator);
			if(!TextUtils.isEmpty(userSession.getString(ExtraKeys.realnameKey))){
				userName.setText(userSession.getString(ExtraKeys.realnameKey));
			} else {
				userName.setText(userSession.getString(ExtraKeys.nicknameKey));
			}
			signNumber.setText(userSession.getString(ExtraKeys.signAmountKey)+"人");
			transferNumber.setText(userSession.getString(ExtraKeys.transAmountKey)+"人");
			appraiseRate.setText(userSession.getString(ExtraKeys.appraiseRateKey)+"%");
			medicineCoin.setText("医币 ("+userSession.getString(ExtraKeys.medicineCoinKey)+")");
			medicineTicket.setText("医票 ("+userSession.getString("goldNum")+")");
		} else {
			userName.setText("请先登录");
			userAvator.setImageResource(R.drawable.icon_doctor_avatar_default);
		}
	}
	
	/**
	 * Runs on every onCreateView, so each new view registers the receiver once, paired with the
	 * unregister in onDestroyView.
	 */
	private void initData() {
		activity = ((HomeActivity)getActivity());		
		userSession = UserInfoPrefs.getInstance();
		gson = new Gson();
		
		//注册验证返回状态的通知
		localBroadcastManager = LocalBroadcastManager.getInstance(activity);
		localBroadcastManager.registerReceiver(verifyResultReceiver, new IntentFilter("VERIFY_SUCCESS"));
	}
	
	/**
	 * The eleven views all route to onClick; they are non-null only after ButterKnife.bind.
	 */
	private void initClickListeners() {
		userAvator.setOnClickListener(this);
		userEdit.setOnClickListener(this);
		doctorVerify.setOnClickListener(this);
		doctorInvite.setOnClickListener(this);
		doctorHelp.setOnClickListener(this);
		aboutUs.setOnClickListener(this);
		doctorSetting.setOnClickListener(this);
		viewMedicineCoin.setOnClickListener(this);
		viewMedicineTicket.setOnClickListener(this);
		patientJudge.setOnClickListener(this);
		chargeSetting.setOnClickListener(this);
	}

	/**
	 * user_edit and user_avator share one case. about_us and doctor_help open ShowWebActivity with
	 * an "htmltype" extra and need no login. patient_judge opens without a login check.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.user_edit:
			case R.id.user_avator:
				if(userSession.getBoolean("isLogin")){
					startActivity(new Intent(activity,DoctorInfoActivity.class));
				} else {
					intent = new Intent(activity,LoginActivity.class);
					intent.putExtra("source", "avator");
					startActivity(intent);
				}
				break;
			// While the status is verifying, a toast is shown and the verification screen is not
			// opened.
			case R.id.doctor_verify:
				if(userSession.getBoolean("isLogin")){
					String state = userSession.getString(ExtraKeys.checkStatusKey);
					if(VerifyStatus.verifying.equals(state)){
						DoctorDataHelper.showToast(activity, "资料正在审核中");
						return;
					}
					startActivity(new Intent(activity,DoctorVerifyActivity.class));
					return;
				}
				intent = new Intent(activity,LoginActivity.class);
				intent.putExtra("source", "avator");
				startActivity(intent);
				break;
			case R.id.charge_setting:
				if(userSession.getBoolean("isLogin")){
					startActivity(new Intent(activity,ChargeSettingActivity.class));
					return;
				}
				intent = new Intent(activity,LoginActivity.class);
				intent.putExtra("source", "avator");				
				startActivity(intent);
				break;
			case R.id.doctor_invite:
				if(userSession.getBoolean("isLogin")){
					startActivity(new Intent(activity,InviteFriendActivity.class));
					return;
				}
				intent = new Intent(activity,LoginActivity.class);
				intent.putExtra("source", "avator");
				startActivity(intent);
				break;
			case R.id.about_us:
				intent = new Intent(activity,ShowWebActivity.class);
				intent.putExtra("htmltype", "aboutus");
				startActivity(intent);
				break;
			case R.id.doctor_setting:
				if(userSession.getBoolean("isLogin")){
					startActivity(new Intent(activity,SettingActivity.class));
					return;
				}
				intent = new Intent(activity,LoginActivity.class);
				intent.putExtra("source", "avator");
				startActivity(intent);
				break;
			case R.id.doctor_help:
				intent = new Intent(activity,ShowWebActivity.class);
				intent.putExtra("htmltype", "help");
				startActivity(intent);
				break;
			case R.id.patient_judge:
					startActivity(new Intent(activity,PatientJudgeActivity.class));
					return;
			case R.id.view_medicine_coin:
				if(userSession.getBoolean("isLogin")){
					intent = new Intent(activity,MedicineCoinActivity.class);
					startActivity(intent);
					return;
				}
				intent = new Intent(activity,LoginActivity.class);
				intent.putExtra("source", "medicinecoin");
				startActivity(intent);
				break;
			case R.id.view_medicine_ticket:
				if(userSession.getBoolean("isLogin")){
					intent = new Intent(activity,MedicineTicketActivity.class);
					startActivity(intent);
					return;
				}
				intent = new Intent(activity,LoginActivity.class);
				intent.putExtra("source", "medicineticket");
				startActivity(intent);
				break;
			default:
				break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with no parent container; the views are bound before initData and
		// initClickListeners use them.
		View view = inflater.inflate(R.layout.userpage, null);
		unbinder = ButterKnife.bind(this, view);
		initData();
		initClickListeners();
		return view;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		unbinder.unbind();
		// Pairs with the register in initData, which runs with every new view.
		localBroadcastManager.unregisterReceiver(verifyResultReceiver);
	}
	
	/**
	 * Rereads the preferences each time, so changes made in other screens show up here.
	 */
	@Override
	public void onResume() {
		super.onResume();
		refreshUserInfo();
	}

}
