/*
 * Shows a list of doctors a patient can be referred to, upward or downward depending on the
 * "transfertype" intent extra, and lets the user filter it by hospital and department through two
 * drop-down popups. onCreate runs bindViews, initData and setListeners in that order: initData
 * needs the bound title view and starts the first doctor load, and setListeners needs the popup
 * list views. Every request posts the stored token with OkHttpUtils and parses a JSON reply whose
 * "result" field decides success, while the shared progressDialog field holds whichever loading
 * dialog the latest request opened. Tapping a row's transfer view runs a chain of calls: look up
 * the patient's customer record, create a transfer record, then create a private chat group for
 * the two accounts and open it.
 */
package com.qualezo.treatmentsystem.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.analytics.agent.PageStatistics;
import com.aspsine.swipetoloadlayout.OnLoadMoreListener;
import com.aspsine.swipetoloadlayout.OnRefreshListener;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMGroupManager.EMGroupOptions;
import com.hyphenate.chat.EMGroupManager.EMGroupStyle;
import com.hyphenate.exceptions.HyphenateException;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;
import com.lzy.okhttputils.request.BaseRequest;
import com.qualezo.treatmentsystem.R;
import com.qualezo.treatmentsystem.application.MyApplication;
import com.qualezo.treatmentsystem.bean.TransferBean;
import com.qualezo.treatmentsystem.bean.TransferDoctor;
import com.qualezo.treatmentsystem.bean.TransferDoctor.DetailBean;
import com.qualezo.treatmentsystem.bean.TransferHospital;
import com.qualezo.treatmentsystem.chat.ChatManager;
import com.qualezo.treatmentsystem.config.ExtraKeys;
import com.qualezo.treatmentsystem.refresh.SwipeLayout;
import com.qualezo.treatmentsystem.util.AppContextUtils;
import com.qualezo.treatmentsystem.util.DensityUtil;
import com.qualezo.treatmentsystem.util.DialogUtils;
import com.qualezo.treatmentsystem.util.DoctorDataHelper;
import com.qualezo.treatmentsystem.util.UserInfoPrefs;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the header views and as the refresh and load-more listener
 * for the SwipeLayout; the fields below hold views, the current filter choice and the lists behind
 * the popups.
 */
public class UpTransferActivity extends AppCompatActivity implements OnClickListener, OnLoadMoreListener, OnRefreshListener {

	private ImageView finishBackButton;
	private TextView titleView;
	private ImageView rightImageView;
	private View chooseHospitalView;
	private View chooseDepartmentView;
	private ListView doctorListView;
	/**
	 * Alias of this for use inside anonymous inner classes, where plain this would be the listener
	 * object rather than the activity Context.
	 */
	private UpTransferActivity self = this;
	/**
	 * Supplies the "token" header sent with every request, the user id used in createTransfer, and
	 * the isLogin flag cleared on an expired login.
	 */
	private UserInfoPrefs preferences = UserInfoPrefs.getInstance();
	/**
	 * Reassigned in each request's onBefore and dismissed through this field by that request's
	 * callbacks.
	 */
	private Dialog progressDialog;
	private DoctorAdapter doctorAdapter;
	/**
	 * Backing list for DoctorAdapter and the doctor item click handler; each doctor load replaces
	 * it with the parsed detail list rather than appending to it.
	 */
	private List<DetailBean> doctors;
	/**
	 * 36dp converted to pixels by DensityUtil once in initData, then passed to Glide's override so
	 * each avatar is sized to the row.
	 */
	private int avatarSize;
	private Gson gson;
	/**
	 * Built in initData; Dexter calls it after the fine-location check started from the right
	 * image view.
	 */
	private PermissionListener permissionListener;
	private View departmentPopupView;
	private ListView parentListView;// 第一级科室名
	private ListView sonListView;// 第一级对应的科室
	private PopupWindow departmentPopup;
	private ArrayList<String> departmentNames = new ArrayList<>();// 科室集合
	private ArrayList<String> hospitalNames = new ArrayList<>();// 转诊医院集合
	/**
	 * Kept parallel to departmentNames: entry i holds the second-level names under
	 * departmentNames.get(i), and loadDepartments clears and refills both together so the indexes
	 * stay aligned.
	 */
	private ArrayList<ArrayList<String>> subDepartments = new ArrayList<>();// 每个一级科室下的二级科室集合
	/**
	 * Adapter of the second-level list; parent clicks swap its data through setData instead of
	 * creating a new adapter.
	 */
	private TextAdapter sonAdapter;
	private View lineView;// 弹窗出现顶部参考的那条线
	/**
	 * Row view currently marked selected in the first-level list, kept so the next click can clear
	 * its selected state.
	 */
	private View selectedDepartmentView;

	private View hospitalPopupView;
	private PopupWindow hospitalPopup;
	private ListView hospitalListView;
	/**
	 * Current filter values, both null until chosen; callers append "" before sending, so a filter
	 * not yet chosen is sent as the text null.
	 */
	private String departmentName;
	private String hospitalName;
	SwipeLayout swipeLayout;
	/**
	 * Sent as the "page" parameter of the initial and refresh loads; being static, its value is
	 * shared by every instance of this activity.
	 */
	private static int pageIndex = 0;// 当前的页码
	/**
	 * Compared in onActivityResult, where a RESULT_OK result carrying this code closes the
	 * activity.
	 */
	private final int requestCode = 1001;// 请求码

	private String hxAccount;
	private String patientName;
	/**
	 * Exactly "UP" selects the upward title, endpoints and transfer type 1; any other value, null
	 * included, is treated as downward everywhere except loadHospitals, which fills the hospital
	 * list only for "UP" or "DOWN".
	 */
	private String transferType;// 分为上转诊和下转诊

	/**
	 * Looks up every view used later; the two popup layouts are inflated once here and reused by
	 * each PopupWindow that loadHospitals and loadDepartments build. Must run before initData and
	 * setListeners.
	 */
	public void bindViews() {
		titleView = (TextView) findViewById(R.id.page_title);
		finishBackButton = (ImageView) findViewById(R.id.finish_back);// 返回按钮
		rightImageView = (ImageView) findViewById(R.id.right_image);
		chooseHospitalView = findViewById(R.id.choose_hospital);
		chooseDepartmentView = findViewById(R.id.choose_department);
		doctorListView = (ListView) findViewById(R.id.swipe_target);
		swipeLayout = (SwipeLayout) findViewById(R.id.swipe_layout);

		// 初始化自定义科室选择弹窗布局
		departmentPopupView = AppContextUtils.inflateView(R.layout.choose_department);
		parentListView = (ListView) departmentPopupView.findViewById(R.id.listview_parent);
		sonListView = (ListView) departmentPopupView.findViewById(R.id.listview_son);

		// Anchor under which both popups drop down through showAsDropDown.
		lineView = findViewById(R.id.line);

		// 初始化自定义医院选择弹窗布局
		hospitalPopupView = AppContextUtils.inflateView(R.layout.choose_hospital);
		hospitalListView = (ListView) hospitalPopupView.findViewById(R.id.list_hospital);

		DoctorDataHelper.setStatusBarColor(self);
	}

	/**
	 * Reads the three intent extras, sets the title from the transfer type, prepares Gson and the
	 * avatar size, builds the permission callback, and only then starts the first doctor load so
	 * its callback finds gson and transferType already set.
	 */
	public void initData() {
		hxAccount = this.getIntent().getStringExtra(ExtraKeys.hxAccountKey);
		patientName = this.getIntent().getStringExtra("patientname");
		transferType = this.getIntent().getStringExtra("transfertype");//获取转诊类型，分为上转诊和下转诊
		if("UP".equals(transferType)) {
			titleView.setText("上转诊");
		} else {
			titleView.setText("下转诊");
		}
		gson = new Gson();
		avatarSize = DensityUtil.dip2px(self, 36);
		// 初始化权限申请回调方法
		permissionListener = new PermissionListener() {

			@Override
			public void onPermissionDenied(PermissionDeniedResponse response) {
				// Only a permanent denial opens the settings dialog; an ordinary denial does
				// nothing, and the user can tap again to be asked again.
				if (response.isPermanentlyDenied()) {
					DialogUtils.showPermissionSettingsDialog(self, "在设置-应用-诊疗通-权限中开启定位权限，以正常使用分级诊疗功能");
				}
			}

			@Override
			public void onPermissionGranted(PermissionGrantedResponse response) {
				// The location grant is what opens the search screen, with search type TRANSFER
				// plus the patient name and chat account forwarded from this screen's own extras.
				Intent intent = new Intent(self, SearchFriendActivity.class);
				intent.putExtra(ExtraKeys.searchTypeKey, "TRANSFER");
				intent.putExtra("patientname", patientName);
				intent.putExtra(ExtraKeys.hxAccountKey, hxAccount);
				startActivity(intent);
			}

			@Override
			public void onPermissionRationaleShouldBeShown(PermissionRequest request, PermissionToken token) {
				DialogUtils.showPermissionRationaleDialog(self, "请您开启定位的权限，以正常使用分级诊疗功能", token);
			}

		};
		
		// Runs last in initData because the response callback uses gson, and the endpoint is
		// chosen from transferType.
		loadUpTransferDoctors();// 加载首页的医生数据
	}

	/**
	 * Sends header clicks to onClick, enables pull-to-refresh while load-more stays off, and
	 * attaches item handlers to the doctor list and both popup lists.
	 */
	public void setListeners() {
		chooseHospitalView.setOnClickListener(this);
		chooseDepartmentView.setOnClickListener(this);
		rightImageView.setOnClickListener(this);
		finishBackButton.setOnClickListener(this);
		swipeLayout.setLoadMoreEnabled(false);
		swipeLayout.setRefreshEnabled(true);
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setOnLoadMoreListener(this);

		doctorListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes doctors directly, which holds because DoctorAdapter draws
				// exactly one row per element of that same list.
				DetailBean detailBean = doctors.get(position);
				Intent intent = new Intent(self, DoctorProfileActivity.class);
				intent.putExtra(ExtraKeys.hxAccountKey, detailBean.getHxAccount());
				startActivity(intent);
			}
		});

		// 获取医院科室信息的列表点击事件
		parentListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Clicking the row that is already selected skips the selection swap but still
				// reloads its sub-departments below.
				if (view != selectedDepartmentView) {
					if (selectedDepartmentView != null) {
						selectedDepartmentView.setSelected(false);
					}
					selectedDepartmentView = view;
					view.setSelected(true);
				}
				// subDepartments is indexed in step with departmentNames, so the clicked
				// parent position picks its sub-departments.
				sonAdapter.setData(subDepartments.get(position));
			}
		});

		// 获取医生列表
		sonListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The name is read back from the row's text view, which TextAdapter filled from
				// its current list.
				TextView chosenDepartmentView = (TextView) view.findViewById(R.id.text);
				// Stored in the field so a later hospital choice is sent together with this
				// department.
				departmentName = chosenDepartmentView.getText().toString();
				if ("UP".equals(transferType)) {
					// Department and hospital are always sent together, so each choice filters by
					// the new value plus whatever the other popup last set.
					loadTransferDoctors("https://api.example:8443/app/doctor/transfer/getUpTranDoctors.do", departmentName + "", hospitalName + "", hxAccount);
				} else {
					loadTransferDoctors("https://api.example:8443/app/doctor/transfer/getDownTranDoctors.do", departmentName + "", hospitalName + "", hxAccount);
				}
				departmentPopup.dismiss();
			}
		});

		hospitalListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TextView hospitalNameView = (TextView) view.findViewById(R.id.text);
				// Mirrors the department handler: the new hospital is combined with the department
				// chosen earlier, or the text null if none was.
				hospitalName = hospitalNameView.getText().toString();
				if ("UP".equals(transferType)) {
					loadTransferDoctors("https://api.example:8443/app/doctor/transfer/getUpTranDoctors.do", departmentName + "", hospitalName + "", hxAccount);
				} else {
					loadTransferDoctors("https://api.example:8443/app/doctor/transfer/getDownTranDoctors.do", departmentName + "", hospitalName + "", hxAccount);
				}
				hospitalPopup.dismiss();
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == this.requestCode) {
				finish();
			}
		}
	}

	@Override
	public void onClick(View view) {
		// Hospital and department choices fetch fresh data on every click and open their popup
		// only when the load succeeds; the right image asks for fine location, and the outcome
		// arrives in permissionListener.
		switch (view.getId()) {
		case R.id.finish_back:
			finish();
			break;

		case R.id.right_image:
			Dexter.checkPermission(permissionListener, Manifest.permission.ACCESS_FINE_LOCATION);
			break;
		case R.id.choose_hospital:
			loadHospitals();
			break;
		case R.id.choose_department:
			loadDepartments();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_up_transfer);
		((MyApplication) getApplication()).addActivity(this);
		// Order matters: initData writes to titleView found here, and setListeners uses
		// swipeLayout and the popup list views bound here.
		bindViews();
		initData();
		setListeners();
	}

	/**
	 * Load-more is switched off in setListeners, so the SwipeLayout does not trigger this.
	 */
	@Override
	public void onLoadMore() {

	}

	@Override
	public void onPause() {
		super.onPause();
		PageStatistics.onPause(this);
	}

	@Override
	public void onRefresh() {
		loadUpTransferDoctors();
	}

	/**
	 * Loads the unfiltered doctor list from the up or down endpoint picked by transferType,
	 * sending only the page number. On success a non-empty list gets a fresh DoctorAdapter; on
	 * failure it stops the refresh spinner, dismisses the dialog and shows a toast, and an
	 * "illegalLogin" detail also clears isLogin and opens LoginActivity.
	 */
	private void loadUpTransferDoctors() {
		OkHttpUtils.post("https://api.example:8443/app/doctor/transfer/" + ("UP".equals(transferType) ? "getUpTranDoctors.do" : "getDownTranDoctors.do")).headers("token", preferences.getString("token"))
				.params("page", String.valueOf(pageIndex)).execute(new StringCallback() {
					@Override
					public void onBefore(BaseRequest request) {
						progressDialog = DialogUtils.showLoadingDialog(self);
					}

					@Override
					public void onResponse(boolean isFromCache, String s, Request request, Response response) {
						try {
							JSONObject jsonObject = new JSONObject(s);
							String result = jsonObject.getString("result");
							if ("success".equals(result)) {
								swipeLayout.setRefreshing(false);
								// Gson maps the whole reply, and the doctor array comes from its
								// detail field through getDetail.
								TransferDoctor transferDoctor = gson.fromJson(s, TransferDoctor.class);
								doctors = transferDoctor.getDetail();
								// An empty result empties the list already shown, if any, and
								// shows a toast.
								if (doctors.size() != 0) {
									progressDialog.dismiss();
									// A new adapter is created on each non-empty load; because it
									// reads the doctors field, it shows the list just assigned.
									doctorAdapter = new DoctorAdapter();
									doctorListView.setAdapter(doctorAdapter);
								} else {
									progressDialog.dismiss();
									if (doctorAdapter != null) {
										doctorAdapter.notifyDataSetChanged();
									}
									DoctorDataHelper.showToast(self, "请填写您的转诊医院");
								}
							} else {
								swipeLayout.setRefreshing(false);
								progressDialog.dismiss();
								// Only reached when result is not success; if detail is absent,
								// getString throws JSONException and control moves to the catch
								// below, which also stops the spinner and dismisses the dialog.
								String detail = jsonObject.getString("detail");
								if ("illegalLogin".equals(detail)) {
									DoctorDataHelper.showToast(self, "账号过期，请重新登录");
									preferences.putBoolean("isLogin", false);
									startActivity(new Intent(UpTransferActivity.this, LoginActivity.class));
								} else {
									DoctorDataHelper.showToast(self, "服务器开小差去了，马上回来！");
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							swipeLayout.setRefreshing(false);
							progressDialog.dismiss();
							DoctorDataHelper.showToast(self, "服务器开小差去了，马上回来！");
						}
					}

					@Override
					public void onError(boolean isFromCache, Call call, Response response, Exception e) {
						swipeLayout.setRefreshing(false);
						// The dialog is dismissed only while still showing, so this path works
						// whether or not something closed it first.
						if (progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						DoctorDataHelper.showToast(self, "网络连接错误，请检查您的网络设置");
					}
				});
	}

	/**
	 * 根据科室医院加载医生信息
	 * 
	 * @param departmentName
	 * @param hospitalName
	 */
	private void loadTransferDoctors(String transferDoctorsUrl, String departmentName, String hospitalName, String hxAccount) {
		// Sends department, hospital and the chat account as form parameters to the given up or
		// down endpoint, with no page parameter. Only onError stops the refresh spinner here; the
		// success and reply-error paths leave it alone.
		OkHttpUtils.post(transferDoctorsUrl).headers("token", preferences.getString("token"))
				.params("department", departmentName).params("hospital", hospitalName).params("hxAccount", hxAccount).execute(new StringCallback() {

					@Override
					public void onBefore(BaseRequest request) {
						progressDialog = DialogUtils.showLoadingDialog(self);
					}

					@Override
					public void onResponse(boolean isFromCache, String s, Request request, Response response) {

						try {
							JSONObject jsonObject = new JSONObject(s);
							String result = jsonObject.getString("result");
							if ("success".equals(result)) {
								TransferDoctor transferDoctor = gson.fromJson(s, TransferDoctor.class);
								doctors = transferDoctor.getDetail();
								// DoctorAdapter reads the doctors field directly, so replacing the
								// list and notifying is enough to redraw, an empty result included.
								// The adapter is set here if the first load found no doctors.
								if (doctorAdapter == null) {
									doctorAdapter = new DoctorAdapter();
									doctorListView.setAdapter(doctorAdapter);
								}
								doctorAdapter.notifyDataSetChanged();
								// Both branches dismiss the dialog; only an empty result adds the
								// no-doctors toast.
								if (doctors.size() != 0) {
									progressDialog.dismiss();
								} else {
									progressDialog.dismiss();
									DoctorDataHelper.showToast(self, "没有搜索到相关的医生！");
								}
							} else {
								progressDialog.dismiss();
								String detail = jsonObject.getString("detail");
								if ("illegalLogin".equals(detail)) {
									DoctorDataHelper.showToast(self, "账号过期，请重新登录");
									preferences.putBoolean("isLogin", false);
									startActivity(new Intent(self, LoginActivity.class));
								} else {
									DoctorDataHelper.showToast(self, "服务器开小差去了，马上回来！");
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							progressDialog.dismiss();
							DoctorDataHelper.showToast(self, "服务器开小差去了，马上回来！");
						}

					}

					@Override
					public void onError(boolean isFromCache, Call call, Response response, Exception e) {
						swipeLayout.setRefreshing(false);
						if (progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						DoctorDataHelper.showToast(self, "网络连接错误，请检查您的网络设置");
					}

				});
	}

	/**
	 * Draws one row per element of the activity's doctors field; it keeps no list of its own, so
	 * reassigning that field and notifying changes what it shows. getView inflates a new row on
	 * each call without reusing convertView.
	 */
	class DoctorAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return doctors.size();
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
			View view = View.inflate(self, R.layout.transfer_item, null);
			ImageView doctorImageView = (ImageView) view.findViewById(R.id.contact_image);
			TextView doctorNameView = (TextView) view.findViewById(R.id.contact_name);
			TextView hospitalNameView = (TextView) view.findViewById(R.id.contact_hospital);
			TextView departmentNameView = (TextView) view.findViewById(R.id.contact_department);
			TextView doctorTypeView = (TextView) view.findViewById(R.id.contact_type);
			TextView doctorTransferView = (TextView) view.findViewById(R.id.phone_friend_add);

			final DetailBean doctor = doctors.get(position);

			// Glide loads the avatar at avatarSize in both dimensions, and dontAnimate turns off
			// the fade into the view.
			Glide.with(self).load(doctor.getDoctorImage()).override(avatarSize, avatarSize).dontAnimate().into(doctorImageView);
			// Each text is set only when non-empty, leaving the layout's default text for a
			// missing field.
			if (!TextUtils.isEmpty(doctor.getDoctorName())) {
				doctorNameView.setText(doctor.getDoctorName());
			}
			if (!TextUtils.isEmpty(doctor.getHospitalName())) {
				hospitalNameView.setText(doctor.getHospitalName());
			}
			if (!TextUtils.isEmpty(doctor.getDoctorType())) {
				doctorTypeView.setText(doctor.getDoctorType());
			}
			if (!TextUtils.isEmpty(doctor.getDepartment())) {
				departmentNameView.setText(doctor.getDepartment());
			}
			// doctor is final, so this listener keeps the doctor of its own row; the button starts
			// the transfer chain with type 1 for UP and 2 otherwise.
			doctorTransferView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if("UP".equals(transferType)) {
						createTransfer(doctor.getHxAccount(), doctor.getDoctorId(), 1);// 判断是上转诊还是下转诊
					} else {
						createTransfer(doctor.getHxAccount(), doctor.getDoctorId(), 2);
					}
				}
			});
			return view;
		}
	}

	/**
	 * 创建转诊群组
	 * 
	 * @param doctorId
	 * @param createType
	 *           1:上转诊;2:下转诊
	 */
	private void createTransfer(String doctorHxAccount, final int doctorId, final int createType) {
		// Three steps run in sequence, each only after the previous one succeeds: look up the
		// customer id for the patient's chat account, post a TransferBean as JSON to create the
		// transfer record, then create the chat group on ChatManager's executor. The one loading
		// dialog opened here stays up across all three and is dismissed by whichever step ends the
		// chain.
		OkHttpUtils.post("https://api.example:8443/app/doctor/findCustomerByHxAccount.do").headers("token", preferences.getString("token")).params("hxAccount", hxAccount)
				.execute(new StringCallback() {

					@Override
					public void onBefore(BaseRequest request) {
						progressDialog = DialogUtils.showLoadingDialogWithMessage(self, "正在转诊");
					}

					@Override
					public void onResponse(boolean isFromCache, String s, Request request, Response response) {
						try {
							JSONObject jsonObject = new JSONObject(s);
							String result = jsonObject.getString("result");
							// detail is read before result is checked, so a reply without detail
							// goes to the catch even when result is not success.
							String detail = jsonObject.getString("detail");
							if ("success".equals(result)) {
								// On success detail is itself a JSON string, parsed a second time
								// to read customerId.
								JSONObject detailObject = new JSONObject(detail);
								int customerId = detailObject.getInt("customerId");
								// The bean carries the customer id, the current user id parsed
								// from preferences, the chosen doctor id, the create type and an
								// empty string; parseInt needs the stored user id to be a decimal
								// number.
								final TransferBean transferBean = new TransferBean(customerId,
										Integer.parseInt(preferences.getString(ExtraKeys.userIdKey)), doctorId, createType, "");
								String json = gson.toJson(transferBean);
								OkHttpUtils.post("https://api.example:8443/app/doctor/transfer/createTranRecord.do").headers("token", preferences.getString("token"))
										.params("json", json).execute(new StringCallback() {
									@Override
									public void onResponse(boolean isFromCache, String s, Request request, Response response) {
										try {
											JSONObject jsonObject = new JSONObject(s);
											String result = jsonObject.getString("result");
											if ("success".equals(result)) {
												// 创建转诊群组
												String[] members = new String[] {
														hxAccount, doctorHxAccount };
												// createGroup is a synchronous SDK call that throws
												// HyphenateException, so it runs on the ChatManager
												// executor, and each UI step afterwards goes back
												// through runOnUiThread.
												ChatManager.getInstance().getExecutor().execute(new Runnable() {
													@Override
													public void run() {
														EMGroupOptions groupOptions = new EMGroupOptions();
														groupOptions.maxUsers = 200;// 群组人数上限
														groupOptions.style = EMGroupStyle.EMGroupStylePrivateMemberCanInvite;// 群类型为私有群，只有群成员可以邀请
														try {
															// The group name is built from patientName as read
															// from the intent in initData.
															final EMGroup group = EMClient.getInstance().groupManager().createGroup("患者" + patientName + "的转诊群", "",
																	members, "申请加入群", groupOptions);
															runOnUiThread(new Runnable() {
																public void run() {
																	progressDialog.dismiss();
																	DoctorDataHelper.showToast(self, "转诊成功");
																	Intent intent = new Intent(self, ChatActivity.class);
																	// ChatActivity gets the new group id under userId
																	// with chatType 2; finish then closes this screen so
																	// that going back leaves out the doctor list.
																	intent.putExtra("userId", group.getGroupId());
																	intent.putExtra("chatType", 2);
																	startActivity(intent);
																	finish();
																}
															});
														} catch (final HyphenateException e) {
															e.printStackTrace();
															runOnUiThread(new Runnable() {
																@Override
																public void run() {
																	progressDialog.dismiss();
																	// The exception's text is appended to the failure
																	// toast.
																	DoctorDataHelper.showToast(self, "转诊失败" + e.toString());
																}
															});
														}
													}
												});
											} else {
												progressDialog.dismiss();
												String detail = jsonObject.getString("detail");
												if ("illegalLogin".equals(detail)) {
													DoctorDataHelper.showToast(self, "账号过期，请重新登录");
													preferences.putBoolean("isLogin", false);
													startActivity(new Intent(self, LoginActivity.class));
												} else {
													DoctorDataHelper.showToast(self, "服务器开小差去了，马上回来！");
												}
											}
										} catch (JSONException e) {
											e.printStackTrace();
											progressDialog.dismiss();
											DoctorDataHelper.showToast(self, "服务器开小差去了，马上回来！");
										}

									}

									@Override
									public void onError(boolean isFromCache, Call call, Response response, Exception e) {
										if (progressDialog.isShowing()) {
											progressDialog.dismiss();
										}
										DoctorDataHelper.showToast(self, "网络连接错误，请检查您的网络设置");
									}
								});
							} else {
								// A failed customer lookup ends the chain here: the dialog closes
								// and the network toast is shown.
								if (progressDialog != null && progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
								DoctorDataHelper.showToast(self, "网络连接错误，请检查您的网络设置");
							}
						} catch (JSONException e) {
							e.printStackTrace();
							progressDialog.dismiss();
							DoctorDataHelper.showToast(self, "服务器开小差去了，马上回来！");
						}
					}

					@Override
					public void onError(boolean isFromCache, Call call, Response response, Exception e) {

						progressDialog.dismiss();
						DoctorDataHelper.showToast(self, "网络连接错误，请检查您的网络设置");
					}
				});
	}

	/**
	 * 加载医院
	 */
	private void loadHospitals() {
		// Fetches the referral hospital lists, keeps the up or down list that matches
		// transferType, and shows it in a full-width drop-down under lineView. A new PopupWindow
		// is built on each success around the single hospitalPopupView; being focusable and having
		// a background drawable set lets a touch outside close it.
		OkHttpUtils.post("https://api.example:8443/app/doctor/transfer/getTranHospitals.do").headers("token", preferences.getString("token")).execute(new StringCallback() {
			@Override
			public void onBefore(BaseRequest request) {
				progressDialog = DialogUtils.showLoadingDialogWithMessage(self, "正在操作");
			}

			@Override
			public void onResponse(boolean isFromCache, String s, Request request, Response response) {
				try {
					// The dialog closes before parsing, so the JSON error path below has no
					// dismiss of its own.
					progressDialog.dismiss();
					JSONObject jsonObject = new JSONObject(s);
					String result = jsonObject.getString("result");
					if ("success".equals(result)) {
						// Cleared before refilling so repeated opens do not stack names; the
						// TextAdapter built below holds this same list object.
						hospitalNames.clear();
						TransferHospital hospital = gson.fromJson(s, TransferHospital.class);
						TransferHospital.DetailBean detailBean = hospital.getDetail();
						if ("UP".equals(transferType)) {
							List<TransferHospital.DetailBean.UpHosBean> upHosBeans = detailBean.getUpHos();
							for (int i = 0; i < upHosBeans.size(); i++) {
								hospitalNames.add(upHosBeans.get(i).getName());
							}
						} else if ("DOWN".equals(transferType)) {
							List<TransferHospital.DetailBean.DownHosBean> downHosBeans = detailBean.getDownHos();
							for (int i = 0; i < downHosBeans.size(); i++) {
								hospitalNames.add(downHosBeans.get(i).getName());
							}
						}
						// An empty list, which includes any transferType other than UP or DOWN,
						// shows a toast instead of the popup.
						if (hospitalNames.size() == 0) {
							DoctorDataHelper.showToast(self, "您还没有填写转诊医院");
						} else {
							hospitalListView.setAdapter(new TextAdapter(hospitalNames));
							hospitalPopup = new PopupWindow(hospitalPopupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
							hospitalPopup.setOutsideTouchable(true);
							hospitalPopup.setBackgroundDrawable(new BitmapDrawable());
							hospitalPopup.setFocusable(true);
							hospitalPopup.showAsDropDown(lineView);
						}
					} else {
						progressDialog.dismiss();
						String detail = jsonObject.getString("detail");
						// Only illegalLogin and unknownError produce a reaction; any other detail
						// value closes the dialog silently.
						if ("illegalLogin".equals(detail)) {
							DoctorDataHelper.showToast(self, "账号过期，请重新登录");
							preferences.putBoolean("isLogin", false);
							startActivity(new Intent(self, LoginActivity.class));
						} else if ("unknownError".equals(detail)) {
							DoctorDataHelper.showToast(self, "服务器开小差去了，马上回来！");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onError(boolean isFromCache, Call call, Response response, Exception e) {
				progressDialog.dismiss();
				DoctorDataHelper.showToast(self, "网络连接错误，请检查您的网络设置");
				swipeLayout.setRefreshing(false);
			}
		});
	}

	/**
	 * 加载所有科室
	 */
	private void loadDepartments() {
		// Fetches the department tree, where detail is a JSON object string whose keys are
		// first-level names and whose values are arrays of second-level names. Each key goes into
		// departmentNames in the order JSONObject.keys returns it, and its array goes into
		// subDepartments at the same index; for example, keys A and B give departmentNames [A, B]
		// and subDepartments [A's names, B's names].
		OkHttpUtils.post("https://api.example:8443/app/doctor/common/getDepartments.do").headers("token", preferences.getString("token")).execute(new StringCallback() {
			@Override
			public void onBefore(BaseRequest request) {
				progressDialog = DialogUtils.showLoadingDialogWithMessage(self, "正在操作");
			}

			@Override
			public void onResponse(boolean isFromCache, String s, Request request, Response response) {
				try {
					progressDialog.dismiss();
					JSONObject jsonObject = new JSONObject(s);
					String result = jsonObject.getString("result");
					if ("success".equals(result)) {
						departmentNames.clear();
						subDepartments.clear();
						String detail = jsonObject.getString("detail");
						JSONObject departments = new JSONObject(detail);
						Iterator<String> keys = departments.keys();
						while (keys.hasNext()) {
							String departmentName = keys.next();
							departmentNames.add(departmentName);
							// getJSONArray throws JSONException when a value is not an array, so
							// that reply is dropped in the catch and no popup opens.
							JSONArray jsonArray = departments.getJSONArray(departmentName);
							if (jsonArray != null) {
								ArrayList<String> subDepartmentList = new ArrayList<>();
								for (int i = 0; i < jsonArray.length(); i++) {
									// A non-string element throws ClassCastException at this cast.
									String subDepartment = (String) jsonArray.get(i);
									subDepartmentList.add(subDepartment);
								}
								subDepartments.add(subDepartmentList);
							}
						}
						parentListView.setAdapter(new DepartmentAdapter(departmentNames));
						// The second-level list starts on the first department's names before any
						// parent row is clicked, so subDepartments must hold at least one entry
						// here.
						sonAdapter = new TextAdapter(subDepartments.get(0));
						sonListView.setAdapter(sonAdapter);

						// Wrap-content width, unlike the full-width hospital popup; built anew on
						// each successful load around the single departmentPopupView.
						departmentPopup = new PopupWindow(departmentPopupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
						departmentPopup.setOutsideTouchable(true);
						departmentPopup.setBackgroundDrawable(new BitmapDrawable());
						departmentPopup.setFocusable(true);

						departmentPopup.showAsDropDown(lineView);
					} else {
						progressDialog.dismiss();
						String detail = jsonObject.getString("detail");
						if ("illegalLogin".equals(detail)) {
							DoctorDataHelper.showToast(self, "账号过期，请重新登录");
							preferences.putBoolean("isLogin", false);
							startActivity(new Intent(self, LoginActivity.class));
						} else if ("unknownError".equals(detail)) {
							DoctorDataHelper.showToast(self, "服务器开小差去了，马上回来！");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onError(boolean isFromCache, Call call, Response response, Exception e) {
				progressDialog.dismiss();
				DoctorDataHelper.showToast(self, "网络连接错误，请检查您的网络设置");
				swipeLayout.setRefreshing(false);
			}
		});
	}

	/**
	 * Draws first-level department names with the department_item_text layout, one row per element
	 * of the list passed in; the list is held by reference, so here it is the live
	 * departmentNames.
	 */
	class DepartmentAdapter extends BaseAdapter {

		private ArrayList<String> items;

		public DepartmentAdapter(ArrayList<String> items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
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
			View view = View.inflate(self, R.layout.department_item_text, null);
			TextView textView = (TextView) view.findViewById(R.id.text);
			// Appending "" turns a null entry into the text null instead of passing null to
			// setText.
			textView.setText(items.get(position) + "");
			return view;
		}
	}

	/**
	 * Shared by the hospital list and the second-level department list. setData swaps the backing
	 * list and notifies, which is how a parent-department click refreshes the right-hand list
	 * without a new adapter; item clicks read the chosen name back from the row view with id text.
	 */
	class TextAdapter extends BaseAdapter {

		private ArrayList<String> items;

		public TextAdapter(ArrayList<String> items) {
			this.items = items;
		}

		public void setData(ArrayList<String> items) {
			this.items = items;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items.size();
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
			// A fresh item_text row is inflated on each call, and its text view is the one the
			// click handlers in setListeners read.
			View view = View.inflate(self, R.layout.item_text, null);
			TextView textView = (TextView) view.findViewById(R.id.text);
			textView.setText(items.get(position) + "");
			return view;
		}
	}

	@Override
	public void onResume() {
		// Reports the resume to PageStatistics, paired with the PageStatistics.onPause call in
		// onPause.
		super.onResume();
		PageStatistics.onResume(this);
	}

}
