/*
 * Lets the user find a hospital by keyword on an AMap map and submit the chosen place. onCreate
 * wires the map view, reads the hospital type and order from the intent, and registers this
 * activity as the map's location source and marker and info-window handler. Location fixes keep
 * the map centred and store the current city, which scopes the next keyword search. A successful
 * search sets hospitalLocation from the first result and draws every result as a marker. Tapping a
 * marker overwrites that selection. Submit then either saves it to preferences (type 1) or posts
 * it as JSON to the server.
 */
package com.qualezo.treatmentsystem.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.SuggestionCity;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.google.gson.Gson;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;
import com.lzy.okhttputils.request.BaseRequest;
import com.qualezo.treatmentsystem.R;
import com.qualezo.treatmentsystem.application.MyApplication;
import com.qualezo.treatmentsystem.config.ExtraKeys;
import com.qualezo.treatmentsystem.bean.HospitalLocation;
import com.qualezo.treatmentsystem.util.DialogUtils;
import com.qualezo.treatmentsystem.util.DoctorDataHelper;
import com.qualezo.treatmentsystem.util.UserInfoPrefs;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class PoiKeywordSearchActivity extends AppCompatActivity implements View.OnClickListener,
		AMapLocationListener, AMap.InfoWindowAdapter, AMap.OnMarkerClickListener,
		LocationSource, PoiSearch.OnPoiSearchListener {
	/**
	 * Lets anonymous callbacks such as the StringCallback refer to the activity, where `this`
	 * would be the callback.
	 */
	private PoiKeywordSearchActivity self = this;
	private PoiSearch poiSearch;
	/**
	 * Kept so onPoiSearched can tell whether a result belongs to the latest search.
	 */
	private PoiSearch.Query query;// Poi查询条件类
	private ProgressDialog progressDialog = null;
	private MapView mapView;
	private AMap map;
	/**
	 * Stays null until a matching search succeeds; onLocationChanged checks it to decide whether
	 * to zoom.
	 */
	private PoiResult poiResult; // poi返回的结果
	/**
	 * Reset to 0 on every search, so only the first page of at most ten results is ever requested.
	 */
	private int pageIndex = 0;
	/**
	 * Read from the "hospitaltype" extra, or -1 if it is absent; 1 means save locally on submit,
	 * and any other value posts to the server.
	 */
	private int hospitalType;
	/**
	 * Read from the intent only when the type is above 1, otherwise it stays 0. For example, type
	 * 2 with order 3 gives 3, and type 1 gives 0.
	 */
	private int hospitalOrder = 0;
	private Dialog searchDialog;
	/**
	 * Null until the first good fix; searchPoi passes an empty string in its place.
	 */
	private String city;
	private View searchButton;
	private EditText hospitalNameInput;
	private TextView addressView;
	private TextView titleView;
	private TextView submitView;
	private Gson gson;
	private Dialog submitDialog;
	private UserInfoPrefs preferences;
	// 声明locationOption对象
	AMapLocationClientOption locationOption;
	/**
	 * Set by activate and cleared by deactivate; onLocationChanged forwards fixes only while it is
	 * non-null.
	 */
	LocationSource.OnLocationChangedListener locationListener;
	/**
	 * Created lazily in activate, then destroyed and nulled in deactivate, so a later activate
	 * builds a fresh client.
	 */
	AMapLocationClient locationClient;
	private ImageView backButton;

	// 获取选择的医院对象
	private HospitalLocation hospitalLocation;

	/**
	 * Requires mapView.onCreate to have run already, and must run before initData and
	 * bindListeners, which use these views and the map.
	 */
	public void initViews() {
		if (map == null) {
			map = mapView.getMap();
		}
		searchButton = findViewById(R.id.icon_search);
		hospitalNameInput = (EditText) findViewById(R.id.hospital_name);
		addressView = (TextView) findViewById(R.id.location_address);
		titleView = (TextView) findViewById(R.id.page_title);
		backButton = (ImageView) findViewById(R.id.finish_back);
		submitView = (TextView) findViewById(R.id.text_submit);
		submitView.setVisibility(View.VISIBLE);
		submitView.setText("提交");
		DoctorDataHelper.setStatusBarColor(self);
	}

	public void initData() {
		preferences = UserInfoPrefs.getInstance();
        titleView.setText("医院地址");
		gson = new Gson();
		hospitalType = getIntent().getIntExtra("hospitaltype", -1);
		if (hospitalType > 1) {
			hospitalOrder = getIntent().getIntExtra("hospitalorder", -1);
		}
	}

	/**
	 * setMyLocationEnabled(true) lets the map call activate on this location source, which starts
	 * the location client.
	 */
	public void bindListeners() {
		searchButton.setOnClickListener(self);
		backButton.setOnClickListener(self);
		submitView.setOnClickListener(self);
		map.setOnMarkerClickListener(this);// 添加点击marker监听事件
		map.setInfoWindowAdapter(this);// 添加显示infowindow监听事件
		map.setLocationSource(this);
		map.setMyLocationEnabled(true);
		map.setMyLocationType(1);
	}

	/**
	 * 开始进行poi搜索
	 */
	protected void searchPoi() {
		// With an empty field no search starts and no dialog is shown.
		if (TextUtils.isEmpty(hospitalNameInput.getText())) {
			DoctorDataHelper.showToast(self, "请输入搜索医院");
			return;
		}
		// Stays open until onPoiSearched dismisses it.
		searchDialog = DialogUtils.showLoadingDialogWithMessage(self,"正在搜索");
		pageIndex = 0;
		query = new PoiSearch.Query(hospitalNameInput.getText().toString(), "",
				city == null ? "" : city);// 第一个参数表示搜索字符串，第二个参数表示poi搜索类型，第三个参数表示poi搜索区域（空字符串代表全国）
		query.setPageSize(10);// 设置每页最多十条
		query.setPageNum(pageIndex);// 设置查第一页

		// A new PoiSearch is built for each search, and its result arrives asynchronously in
		// onPoiSearched.
		poiSearch = new PoiSearch(this, query);
		poiSearch.setOnPoiSearchListener(this);
		poiSearch.searchPOIAsyn();
	}

	/**
	 * 显示建议城市
	 */
	private void showSuggestionCities(List<SuggestionCity> cities) {
		String information = "推荐城市\n";
		for (int i = 0; i < cities.size(); i++) {
			information += "城市名称:" + cities.get(i).getCityName() + "城市区号:"
					+ cities.get(i).getCityCode() + "城市编码:"
					+ cities.get(i).getAdCode() + "\n";
		}
		DoctorDataHelper.showToast(this,information);
	}

	/**
	 * POI信息查询回调方法
	 */
	@Override
	public void onPoiSearched(PoiResult result, int rCode) {
		// Dismissed first, whatever the result code.
		searchDialog.dismiss();
		// Only code 1000 is handled as success; any other code is shown as a raw number in a
		// toast.
		if (rCode == 1000) {
			if (result != null && result.getQuery() != null) {// 搜索poi的结果
				// A result from an earlier query is dropped silently, with no toast.
				if (result.getQuery().equals(query)) {// 是否是同一条
					poiResult = result;
					List<PoiItem> poiItems = poiResult.getPois();// 取得第一页的poiitem数据，页数从数字0开始
					List<SuggestionCity> suggestionCities = poiResult
							.getSearchSuggestionCitys();// 当搜索不到poiitem数据时，会返回含有搜索关键字的城市信息

					// The first result becomes the default selection. Coordinates are stored as
					// strings with longitude first, so lat 30.5 and lon 114.3 become ("114.3",
					// "30.5").
					if (poiItems != null && poiItems.size() > 0) {
						PoiItem poiItem = poiItems.get(0);
						String hosName = poiItem.getTitle();
						LatLonPoint latLonPoint = poiItem.getLatLonPoint();
						double latitude = latLonPoint.getLatitude();
						double longitude = latLonPoint.getLongitude();
						hospitalLocation = new HospitalLocation(hosName, longitude+"",
								latitude+"",hospitalType, hospitalOrder);
						// map.clear removes markers from earlier searches; the new overlay's own
						// marker list starts empty, so removeMarkers removes nothing here.
						map.clear();
						PoiMarkerOverlay poiMarkerOverlay = new PoiMarkerOverlay(
								map, poiItems);
						poiMarkerOverlay.removeMarkers();
						poiMarkerOverlay.addMarkers();
						poiMarkerOverlay.moveCameraToFit();
					} else if (suggestionCities != null
							&& suggestionCities.size() > 0) {
						showSuggestionCities(suggestionCities);
					} else {
						DoctorDataHelper.showToast(this,"对不起，没有搜索到相关数据！");
					}
				}
			} else {
				DoctorDataHelper.showToast(this,"对不起，没有搜索到相关数据！");
			}
		} else {
			DoctorDataHelper.showToast(this,rCode+"");
		}
	}

	/**
	 * POI详情查询回调方法
	 */
	@Override
	public void onPoiItemSearched(PoiItem result, int rcode) {

	}

	/**
	 * Holds one search's POI list and the markers it adds for them. Each marker carries its index
	 * in that list as its object.
	 */
	public class PoiMarkerOverlay {
		private AMap map;
		private List<PoiItem> pois;
		private ArrayList<Marker> markers = new ArrayList<Marker>();

		public PoiMarkerOverlay(AMap map, List<PoiItem> pois) {
			this.map = map;
			this.pois = pois;
		}

		protected BitmapDescriptor createIcon(int index) {
			return null;
		}

		protected String getMarkerSnippet(int index) {
			return pois.get(index).getSnippet();
		}

		protected String getMarkerTitle(int index) {
			return pois.get(index).getTitle();
		}

		/**
		 * Position, title and snippet come from the POI at this index; getInfoWindow and
		 * onMarkerClick read the title and snippet back.
		 */
		private MarkerOptions buildMarkerOptions(int index) {
			MarkerOptions options = new MarkerOptions();
			options.position(new LatLng(pois.get(index).getLatLonPoint().getLatitude(), pois.get(index).getLatLonPoint().getLongitude()));
			options.title(getMarkerTitle(index));
			options.snippet(getMarkerSnippet(index));
			options.icon(createIcon(index));
			return options;
		}

		/**
		 * If adding throws partway through, the markers already added stay on the map and the
		 * error is only printed.
		 */
		public void addMarkers() {
			try {
				for (int i = 0; i < pois.size(); i++) {
					Marker marker = map.addMarker(buildMarkerOptions(i));
                    marker.setObject(i);
					markers.add(marker);
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		/**
		 * Includes every POI; moveCameraToFit calls it only when there are two or more.
		 */
		private LatLngBounds buildBounds() {
			LatLngBounds.Builder b = LatLngBounds.builder();
			for (int i = 0; i < pois.size(); i++) {
                b.include(new LatLng(pois.get(i).getLatLonPoint().getLatitude(), pois.get(i).getLatLonPoint().getLongitude()));
			}
			return b.build();
		}

		public void removeMarkers() {
			for (Marker marker : markers) {
				marker.remove();
			}
		}

		/**
		 * One POI centres the camera on it at zoom 18. Several fit the camera to their bounds with
		 * 5 px padding. A null or empty list leaves the camera unchanged.
		 */
		public void moveCameraToFit() {
			try {
				if (pois != null && pois.size() > 0 && map != null) {
					if (pois.size() == 1) {
						map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(pois.get(0).getLatLonPoint().getLatitude(), pois.get(0).getLatLonPoint().getLongitude()), 18.f));
					} else {
						LatLngBounds bounds = buildBounds();
						CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds, 5);
						map.moveCamera(update);
					}
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	/**
	 * 自定义的info window 布局
	 *
	 */
	@Override
	public View getInfoWindow(Marker marker) {
		View view = getLayoutInflater().inflate(R.layout.poikeywordsearch_uri, null);
		TextView title = ((TextView) view.findViewById(R.id.title));
		title.setText(marker.getTitle());
		TextView snippet = ((TextView) view.findViewById(R.id.snippet));
		snippet.setText(marker.getSnippet());
		return view;
	}

	@Override
	public View getInfoContents(Marker marker) {
		return null;
	}

	@Override
	public void onClick(View v) {
		// Back closes the screen, the search icon runs searchPoi, and the submit text runs
		// submitHospital.
		switch (v.getId()) {
		case R.id.finish_back:
			finish();
			break;
		case R.id.icon_search:
			searchPoi();
			break;
		case R.id.text_submit:
			submitHospital();
			break;
		default:
			break;
		}
	}

	/**
	 * Needs a non-empty name and a hospitalLocation, which exists only after a successful search.
	 * Type 1 saves the typed name and the coordinates locally; other types post the JSON with the
	 * stored token.
	 */
	private void submitHospital() {
		if (!TextUtils.isEmpty(hospitalNameInput.getText()) && hospitalLocation != null) {
			if (hospitalType == 1) {
				preferences.putString("workhospital", hospitalNameInput.getText().toString());
				preferences.putString(ExtraKeys.longitudeKey, hospitalLocation.getHosLon());
				preferences.putString(ExtraKeys.latitudeKey, hospitalLocation.getHosLat());
				DoctorDataHelper.showToast(self, "保存成功");
				finish();
			}else{
				// Serializes the whole selection, including its type and order.
				String json = gson.toJson(hospitalLocation);
				Log.e("PoiKeywordSearch","json="+json);
				OkHttpUtils
						.post("https://www.server.example:8443/app/doctor/addHospital.do")
						.headers("token", preferences.getString("token"))
						.params("json", json)
						.execute(new StringCallback() {
							@Override
							public void onBefore(BaseRequest request) {
								// Each path in onError and onResponse dismisses this dialog.
								submitDialog = DialogUtils.showLoadingDialogWithMessage(self,"正在提交");
							}

							@Override
							public void onError(boolean isFromCache, Call call, Response response, Exception e) {
								submitDialog.dismiss();
								DoctorDataHelper.showToast(self,"网络连接错误，请检查您的网络设置");
							}

							@Override
							public void onResponse(boolean isFromCache, String s, Request request, Response response) {
								try {
									JSONObject result = new JSONObject(s);
									// A missing "result" or "detail" key throws JSONException,
									// which closes the dialog with the server error toast.
									String resultString = result.getString("result");
									// Only "success" finishes the screen; otherwise "detail"
									// chooses the message.
									if ("success".equals(resultString)) {
										submitDialog.dismiss();
										DoctorDataHelper.showToast(self,"提交成功");
										finish();
									} else {
										submitDialog.dismiss();
										String detail = result.getString("detail");
										// An expired login clears isLogin and opens LoginActivity
										// without finishing this screen. Any detail other than the
										// two handled here just dismisses the dialog silently.
										if ("illegalLogin".equals(detail)) {
											DoctorDataHelper.showToast(self, "账号过期，请重新登录");
											preferences.putBoolean("isLogin",false);
											startActivity(new Intent(self, LoginActivity.class));

										}else if ("unknownError".equals(detail)) {
											DoctorDataHelper.showToast(self, "服务器开小差去了，马上回来！");
										}
									}
								}catch (JSONException e) {
									e.printStackTrace();
									submitDialog.dismiss();
									DoctorDataHelper.showToast(self, "服务器开小差去了，马上回来！");
								}
							}
						});
			}
		}else{
			DoctorDataHelper.showToast(self,"请选填写医院地址并在地图上搜索");
		}
	}


	/**
	 * mapView.onCreate must run before initViews calls getMap; initData needs titleView from
	 * initViews, and bindListeners comes last.
	 */
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_search_hospital);
		((MyApplication)getApplication()).addActivity(this);
		mapView = (MapView) findViewById(R.id.mapView);
		mapView.onCreate(bundle);
		initViews();
		initData();
		bindListeners();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Also destroys the location client if deactivate has not already nulled it.
		mapView.onDestroy();
		if(null != locationClient){
			locationClient.onDestroy();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		com.analytics.agent.PageStatistics.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		com.analytics.agent.PageStatistics.onPause(this);
	}

	/**
	 * 定位回调函数
	 */
	@Override
	public void onLocationChanged(AMapLocation aMapLocation) {
		// Fixes are ignored after deactivate or when null; failed fixes are only logged.
		if (locationListener != null && aMapLocation != null) {
			if (aMapLocation != null
					&& aMapLocation.getErrorCode() == 0) {
				locationListener.onLocationChanged(aMapLocation);
						// Good fixes zoom to 18 until a search has framed its results, and
						// refresh city, which the next search uses as its area.
						if (poiResult == null) {
							map.moveCamera(CameraUpdateFactory.zoomTo(18));
						}
						city = aMapLocation.getCity();
			} else {
				String errText = "定位失败," + aMapLocation.getErrorCode()+ ": " + aMapLocation.getErrorInfo();
				Log.e("AmapErr",errText);
			}
		}
	}

	/**
	 * 激活定位
	 */
	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
		// The listener is replaced on every call, but the client is created and started only once.
		locationListener = listener;
		if (locationClient == null) {
            locationClient = new AMapLocationClient(this);
            locationOption = new AMapLocationClientOption();
			// 设置定位监听
            locationClient.setLocationListener(this);
			// 设置为高精度定位模式
			locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
			// 设置定位参数
            locationClient.setLocationOption(locationOption);
            locationClient.startLocation();
		}
	}

	/**
	 * 停止定位
	 */
	@Override
	public void deactivate() {
		// Clearing the listener first makes any fix arriving after this point a no-op.
		locationListener = null;
		if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.onDestroy();
		}
        locationClient = null;
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		LatLng position = marker.getPosition();
		double latitude = position.latitude;
		double longitude = position.longitude;
		String hospitalname = marker.getTitle();
		String address = marker.getSnippet();
		// For type 1, this text, not the stored name, is what submitHospital saves.
		hospitalNameInput.setText(hospitalname+"");
		addressView.setText(address+"");
		hospitalLocation.setHosLat(latitude+"");
		hospitalLocation.setHosLon(longitude+"");
		hospitalLocation.setHosName(hospitalname);
		marker.showInfoWindow();
		return true;
	}
}
