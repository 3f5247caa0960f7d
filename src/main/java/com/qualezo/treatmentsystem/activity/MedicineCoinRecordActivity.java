/*
 * Shows the user's coin record history as a paged list inside a frame that switches among loading,
 * empty, error and list views according to state. onCreate finds the header views and adds the
 * four state views; building the list view also sets prefs and gson and calls refreshIfNeeded,
 * which sends the first request. loadFirstPage asks for page 0 and replaces records, while
 * loadNextPage asks for pageIndex and appends, advancing pageIndex after each non-empty page.
 * Pull-to-refresh reloads page 0, pulling up loads the next page, and the error view's reload
 * button runs refreshIfNeeded again.
 */
package com.qualezo.treatmentsystem.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.aspsine.swipetoloadlayout.OnLoadMoreListener;
import com.aspsine.swipetoloadlayout.OnRefreshListener;
import com.google.gson.Gson;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;
import com.qualezo.treatmentsystem.R;
import com.qualezo.treatmentsystem.application.MyApplication;
import com.qualezo.treatmentsystem.bean.CoinRecord;
import com.qualezo.treatmentsystem.util.AppContextUtils;
import com.qualezo.treatmentsystem.util.DateUtils;
import com.qualezo.treatmentsystem.util.DoctorDataHelper;
import com.qualezo.treatmentsystem.util.UserInfoPrefs;
import com.qualezo.treatmentsystem.refresh.SwipeLayout;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class MedicineCoinRecordActivity extends AppCompatActivity implements
		OnClickListener, OnLoadMoreListener, OnRefreshListener {
	public View loadingView, emptyView, errorView, successView;
	private TextView titleText, reloadButton;
	private ImageView backButton;
	private UserInfoPrefs prefs;
	private Gson gson;
	private MedicineCoinRecordActivity self = this;
	private CoinRecord coinRecord;
	/**
	 * Replaced by a new adapter on every successful, non-empty first-page load.
	 */
	private MedicineCoinRecordActivity.RecordAdapter adapter;
	/**
	 * Backing list read directly by RecordAdapter; loadFirstPage clears and refills it, and
	 * loadNextPage appends to it.
	 */
	private List<CoinRecord.DetailBean> records = new ArrayList<CoinRecord.DetailBean>();
	/**
	 * Page number the next loadNextPage call requests. Because it is static, its value carries
	 * over between instances of this activity until a first-page load sets it back to 1.
	 */
	private static int pageIndex = 0;
	private ListView listView;
	public FrameLayout contentFrame;
	// 0 idle, 1 loading, 2 empty, 3 error, 4 records shown
    public int state = 0;
			/**
			 * Set in createSuccessView; every load callback uses it to stop the refresh or
			 * load-more indicator.
			 */
			SwipeLayout swipeLayout;



	/**
	 * Builds one row per entry in records, reusing recycled rows through a ViewHolder stored as
	 * the view's tag.
	 */
	class RecordAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return records.size();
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
			ViewHolder holder;
			// A new row is inflated and its child views are looked up only once; recycled rows get
			// their holder back from the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(self, R.layout.record_item, null);
				holder.titleView = (TextView) convertView
						.findViewById(R.id.coin_record_title);
				holder.timeView = (TextView) convertView
						.findViewById(R.id.coin_record_time);
				holder.iconView = (ImageView) convertView
						.findViewById(R.id.coin_record_type);
				holder.amountView = (TextView) convertView
						.findViewById(R.id.coin_record_number);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			CoinRecord.DetailBean coinExchRecord = records.get(position);
			holder.titleView.setText(coinExchRecord.getTitle());
			// tradeTime is turned into a string before being passed to
			// DateUtils.formatRelativeTime.
			holder.timeView.setText(DateUtils.formatRelativeTime(coinExchRecord.getTradeTime() + ""));
			// A true status shows the add icon; a false status shows the minus icon and sets the
			// amount to the opaque dark grey 0xff333333.
			if (coinExchRecord.isStatus()) {
				holder.iconView
						.setBackgroundResource(R.drawable.coin_record_type_add);
				holder.amountView.setText(coinExchRecord.getAmount()+"");
			} else {
				holder.iconView
						.setBackgroundResource(R.drawable.coin_record_type_minus);
				holder.amountView.setTextColor(0xff333333);
				holder.amountView.setText(coinExchRecord.getAmount()+"");
			}
			return convertView;
		}

		private class ViewHolder {
			private TextView titleView, timeView, amountView;
			private ImageView iconView;
		}
	}

	/**
	 * Shows the one view that matches state and hides the rest, with 0 and 1 both showing the
	 * loading view; views not built yet are skipped.
	 */
	private void updateViewVisibility() {
		if (loadingView != null) {
			loadingView.setVisibility(state == 1 || state == 0 ? View.VISIBLE : View.GONE);
		}
		if (emptyView != null) {
			emptyView.setVisibility(state == 2 ? View.VISIBLE : View.GONE);
		}
		if (errorView != null) {
			errorView.setVisibility(state == 3 ? View.VISIBLE : View.GONE);
		}
		if (successView != null) {
			successView.setVisibility(state == 4 ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * States 2, 3 and 4 drop back to 0 and start a fresh first-page load; state 1 matches neither
	 * check, so nothing happens then.
	 */
	private void refreshIfNeeded() {
		if (state == 2 || state == 3 || state == 4) {
			state = 0;
		}
		if (state == 0) {
			updateViewVisibility();
			loadFirstPage();
		}
	}

	/**
	 * Loads page 0 and rebuilds the list from it; on success it also stops the pull-to-refresh
	 * indicator.
	 */
	private void loadFirstPage() {
		String url = "https://www.clinic-service.example:8443/api/doctor/getCoinExchRecord.do";
		OkHttpUtils.post(url).headers("token", prefs.getString("token"))
				.params("page","0")
				.execute(new StringCallback() {
					@Override
					public void onResponse(boolean isFromCache, String s, Request request, Response response) {
						try {
							JSONObject jsonObject = new JSONObject(s);
							if ("success".equals(jsonObject.getString("result"))) {
								coinRecord = gson.fromJson(s, CoinRecord.class);
								// A successful reply with no entries shows the empty view and
								// leaves records and pageIndex unchanged.
								if(coinRecord.getDetail().size() == 0){
									state = 2;
									swipeLayout.setRefreshing(false);
									updateViewVisibility();
								}else{
									state = 4;
									updateViewVisibility();
									records.clear();
									for(CoinRecord.DetailBean coinExchRecord:coinRecord.getDetail()){
										records.add(coinExchRecord);
									}
									adapter = new RecordAdapter();
									listView.setAdapter(adapter);
									swipeLayout.setRefreshing(false);
									// After page 0 is shown, the next load-more asks for page 1.
									pageIndex = 1;
								}
							} else {
								// Every failed result shows the error view, but only illegalLogin
								// and unknownError add a toast; illegalLogin also clears isLogin
								// and opens LoginActivity.
								String detail = jsonObject.getString("detail");
								swipeLayout.setRefreshing(false);
								state = 3;
								updateViewVisibility();
								if ("illegalLogin".equals(detail)) {
									DoctorDataHelper.showToast(self, "账号过期，请重新登录");
									prefs.putBoolean("isLogin", false);
									startActivity(new Intent(self, LoginActivity.class));
								}else if("unknownError".equals(detail)){
									DoctorDataHelper.showToast(self, "服务器开小差去了，马上回来！");
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							state = 3;
							updateViewVisibility();
							swipeLayout.setRefreshing(false);
						}
					}

					@Override
					public void onError(boolean isFromCache, Call call, Response response, Exception e) {
						state = 3;
						updateViewVisibility();
						DoctorDataHelper.showToast(self, "网络连接错误，请检查您的网络设置");
						swipeLayout.setRefreshing(false);
					}
				});
	}

	/**
	 * Appends the next page. For example, after a first load pageIndex is 1; a non-empty page 1 is
	 * appended and pageIndex becomes 2, while an empty page leaves it at 1 and marks the list as
	 * having no more data.
	 */
	private void loadNextPage() {
		String url = "https://www.clinic-service.example:8443/api/doctor/getCoinExchRecord.do";
		OkHttpUtils.post(url).headers("token",prefs.getString("token"))
				.params("page",String.valueOf(pageIndex))
				.execute(new StringCallback() {
					@Override
					public void onResponse(boolean isFromCache, String s, Request request, Response response) {
						try {
							JSONObject jsonObject = new JSONObject(s);
							if("success".equals(jsonObject.getString("result"))){
								coinRecord = gson.fromJson(s, CoinRecord.class);
								int size = coinRecord.getDetail().size();
								if(size != 0){
									for(CoinRecord.DetailBean coinExchRecord :coinRecord.getDetail()){
										records.add(coinExchRecord);
									}
									adapter.notifyDataSetChanged();
									pageIndex++;
								}else{
									// This branch runs only when size is 0, so the flag passed is
									// always true.
									swipeLayout.setNoMoreData(size==0);
								}
								// Stops the load-more indicator on every successful reply, whether
								// or not rows were added.
								swipeLayout.setLoadingMore(false);
							}else{
								String detail = jsonObject.getString("detail");
								swipeLayout.setLoadingMore(false);
								if ("illegalLogin".equals(detail)) {
									DoctorDataHelper.showToast(self, "账号过期，请重新登录");
									prefs.putBoolean("isLogin", false);
									startActivity(new Intent(self, LoginActivity.class));
								}else if("unknownError".equals(detail)){
									DoctorDataHelper.showToast(self, "服务器开小差去了，马上回来！");
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							swipeLayout.setLoadingMore(false);
							DoctorDataHelper.showToast(self, "服务器开小差去了，马上回来！");
						}
					}

					@Override
					public void onError(boolean isFromCache, Call call, Response response, Exception e) {
						// A network failure here sets state 3, which hides the list and shows the
						// error view even though earlier pages were loaded.
						state = 3;
						swipeLayout.setLoadingMore(false);
						DoctorDataHelper.showToast(self, "网络连接错误，请检查您的网络设置");
						updateViewVisibility();
					}
				});
	}

	public void initViews() {
		contentFrame = (FrameLayout) findViewById(R.id.framelayout_content);
		titleText = (TextView) findViewById(R.id.page_title);
		backButton = (ImageView) findViewById(R.id.finish_back);
		DoctorDataHelper.setStatusBarColor(self);
	}

	/**
	 * Creates and adds each state view only once, then shows the one that matches the current
	 * state.
	 */
	public void addStateViews() {
		if (loadingView == null) {
			loadingView = createLoadingView();
			contentFrame.addView(loadingView);
		}
		if (emptyView == null) {
			emptyView = createEmptyView();
			contentFrame.addView(emptyView);
		}
		if (errorView == null) {
			errorView = createErrorView();
			contentFrame.addView(errorView);
		}
		if (successView == null) {
			// Building this view starts the first load through initSuccessView, so the other three
			// views already exist when refreshIfNeeded updates visibility.
			successView = createSuccessView();
			contentFrame.addView(successView);
		}
		updateViewVisibility();
	}

	public View createLoadingView() {
		return AppContextUtils.inflateView(R.layout.layout_loading);
	}

	public View createEmptyView() {
		return AppContextUtils.inflateView(R.layout.layout_empty_record);
	}

	public View createErrorView() {
		View errorView = AppContextUtils.inflateView(R.layout.layout_error);
		// The reload button clicks go to onClick, which runs refreshIfNeeded.
		reloadButton = (TextView) errorView.findViewById(R.id.btn_reload);
		reloadButton.setOnClickListener(this);
		return errorView;
	}

	public View createSuccessView() {
		// listView and swipeLayout must be found before initSuccessView, because the load it
		// starts writes to both.
		successView = AppContextUtils.inflateView(R.layout.layout_success);
		listView = (ListView) successView.findViewById(R.id.swipe_target);
		swipeLayout = (SwipeLayout) successView.findViewById(R.id.swipe_layout);
		initSuccessView();
		bindSuccessListeners();
		return successView;
	}

	/**
	 * Relies on titleText from initViews, and must set prefs and gson before refreshIfNeeded,
	 * since loadFirstPage reads the token and parses the reply with them.
	 */
	public void initSuccessView() {
		titleText.setText("医币记录");
		prefs = UserInfoPrefs.getInstance();
		gson = new Gson();
		refreshIfNeeded();
	}

	/**
	 * Enables both pull-to-refresh and load-more, and sends both to this activity's onRefresh and
	 * onLoadMore.
	 */
	public void bindSuccessListeners() {
		backButton.setOnClickListener(this);
		swipeLayout.setLoadMoreEnabled(true);
		swipeLayout.setRefreshEnabled(true);
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setOnLoadMoreListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.finish_back:
			finish();
			break;
		case R.id.btn_reload:
			refreshIfNeeded();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_medicine_coin_record);
		MyApplication myApplication = (MyApplication) getApplication();
		myApplication.addActivity(this);
		// initViews must come before addStateViews, because building the list view writes
		// titleText and binds backButton.
		initViews();
		addStateViews();
	}


	@Override
	public void onLoadMore() {
		loadNextPage();
	}

	@Override
	public void onPause() {
		super.onPause();
		com.analytics.agent.PageStatistics.onPause(this);
	}

	@Override
	public void onRefresh() {
		loadFirstPage();
	}

	@Override public void onResume() {
		super.onResume();
		com.analytics.agent.PageStatistics.onResume(this);
	}

}
