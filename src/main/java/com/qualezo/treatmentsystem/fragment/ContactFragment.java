/*
 * Shows the contact list on top of the EaseUI contact list fragment, with a header of shortcut
 * rows and an add button that opens a popup for adding a friend or starting a group chat. Contacts
 * are fetched from the server on the chat manager's executor and saved through the contact DAO.
 * The list is then rebuilt from that stored copy on the main thread, so whatever is shown always
 * comes from the DAO. Local broadcasts either reload the list or raise the new-invite dot, whose
 * state is kept in ImPrefs under "is_new_invite". setUpView depends on the views that initView
 * creates.
 */
package com.qualezo.treatmentsystem.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.hyphenate.chat.EMClient;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.ui.EaseContactListFragment;
import com.hyphenate.exceptions.HyphenateException;
import com.qualezo.treatmentsystem.R;
import com.qualezo.treatmentsystem.activity.AddFriendActivity;
import com.qualezo.treatmentsystem.activity.ChatActivity;
import com.qualezo.treatmentsystem.activity.GroupListActivity;
import com.qualezo.treatmentsystem.activity.HomeActivity;
import com.qualezo.treatmentsystem.activity.InviteInfoActivity;
import com.qualezo.treatmentsystem.activity.LoginActivity;
import com.qualezo.treatmentsystem.activity.ReturnPatientActivity;
import com.qualezo.treatmentsystem.activity.SignPatientActivity;
import com.qualezo.treatmentsystem.activity.StartGroupChatActivity;
import com.qualezo.treatmentsystem.activity.TransferPatientActivity;
import com.qualezo.treatmentsystem.chat.ChatManager;
import com.qualezo.treatmentsystem.data.model.UserInfo;
import com.qualezo.treatmentsystem.config.ExtraKeys;
import com.qualezo.treatmentsystem.util.DensityUtil;
import com.qualezo.treatmentsystem.util.DoctorDataHelper;
import com.qualezo.treatmentsystem.util.ImPrefs;
import com.qualezo.treatmentsystem.util.UserInfoPrefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 联系人
 */

public class ContactFragment extends EaseContactListFragment implements View.OnClickListener {
	/**
	 * Set in initView; its contactRedDot and contactNewNumber form the contact tab badge that
	 * refreshNewFriendBadge updates.
	 */
	private HomeActivity activity;
	private View newFriendView;
	private View groupView;
	private View agreementView;
	private View transferView;
	private View visitView;
	private View headerView;
	private ImageView newInviteDot;
	/**
	 * Rebuilt on the executor thread for each server fetch; each entry carries only the username
	 * returned by the server.
	 */
	private List<UserInfo> contacts;
	/**
	 * Supplies the "isLogin" gate, the adapter token and the one-shot contact refresh flag.
	 */
	private UserInfoPrefs userSession = UserInfoPrefs.getInstance();
	private View popupView;
	private ImageView addButton;
	private ImageView addFriendIcon;
	private ImageView addGroupIcon;
	private PopupWindow popupWindow;
	private LocalBroadcastManager localBroadcastManager;


	//刷新通讯录列表
	private BroadcastReceiver contactChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			loadContactsFromCache();
		}
	};

	//刷新群组邀请标识
	private BroadcastReceiver groupInviteReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			newInviteDot.setVisibility(View.VISIBLE);
			ImPrefs.getInstance().put("is_new_invite",true);
		}
	};

	//刷新新的好友邀请
	private BroadcastReceiver contactInviteReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			newInviteDot.setVisibility(View.VISIBLE);
			ImPrefs.getInstance().put("is_new_invite",true);
			refreshNewFriendBadge();
		}
	};

	/**
	 * Reads the pending count stored under "contactnewfriend"; 3 shows the badge with text "3",
	 * while 0 hides it as INVISIBLE. If HomeActivity has not set contactRedDot yet, nothing
	 * changes.
	 */
	private void refreshNewFriendBadge() {
		int num = ImPrefs.getInstance().getInt("contactnewfriend", 0);
		if(num!=0){
			if(activity.contactRedDot!=null){
				activity.contactRedDot.setVisibility(View.VISIBLE);
				activity.contactNewNumber.setText(num + "");
			}
		} else {
			if(activity.contactRedDot!=null && activity.contactRedDot.getVisibility() == View.VISIBLE) {
				activity.contactRedDot.setVisibility(View.INVISIBLE);
			}
		}
	}


	/**
	 * Inflated once and reused as the content of every popup that showAddPopup creates.
	 */
	private void initAddContactView() {
		popupView = View.inflate(activity, R.layout.add_contact_item, null);
		addFriendIcon = (ImageView) popupView.findViewById(R.id.contact_addfriend);
		addGroupIcon = (ImageView) popupView.findViewById(R.id.contact_addgroupchat);
	}

	/**
	 * Inflated with no parent; initView adds it to the list as a header and finds newInviteDot
	 * inside it.
	 */
	private void initHeaderView() {
		headerView = View.inflate(activity, R.layout.contact_header, null);
		newFriendView = headerView.findViewById(R.id.contact_newfriend);
		groupView = headerView.findViewById(R.id.contact_group);
		agreementView = headerView.findViewById(R.id.contact_agreement);
		transferView = headerView.findViewById(R.id.contact_transfer);
		visitView = headerView.findViewById(R.id.contact_visit);
	}

	/**
	 * All eight views route to onClick; addButton and the popup icons must already be set by
	 * initView.
	 */
	private void bindHeaderClickListeners() {
		addButton.setOnClickListener(this);
		addFriendIcon.setOnClickListener(this);
		addGroupIcon.setOnClickListener(this);
		newFriendView.setOnClickListener(this);
		groupView.setOnClickListener(this);
		agreementView.setOnClickListener(this);
		transferView.setOnClickListener(this);
		visitView.setOnClickListener(this);
	}

	/**
	 * popupWindow stays null until the first showAddPopup, hence the check; dismissing it keeps
	 * the popup from still showing on return.
	 */
	private void startGroupChat() {
		startActivity(new Intent(activity, StartGroupChatActivity.class));
		if(popupWindow!=null){
			popupWindow.dismiss();
		}
	}

	/**
	 * Clearing both the view and the preference keeps the dot hidden the next time setUpView reads
	 * it.
	 */
	private void openInviteInfo() {
		//标识点隐藏
		newInviteDot.setVisibility(View.GONE);
		ImPrefs.getInstance().put("is_new_invite",false);
		startActivity(new Intent(getActivity(), InviteInfoActivity.class));
	}

	/**
	 * getAllContactsFromServer blocks and can throw HyphenateException, so it runs on the executor
	 * rather than the main thread.
	 */
	private void fetchContactsFromServer() {
		ChatManager.getInstance().getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				try {
					List<String> usernames = EMClient.getInstance().contactManager().getAllContactsFromServer();
					if(usernames ==null || usernames.size() < 0) {
						return;
					}
					// The field is replaced with a new list rather than cleared in place.
					contacts = new ArrayList<>();
					for(int i =0 ; i <usernames.size();i++) {
						UserInfo contact = new UserInfo(usernames.get(i));
						contacts.add(contact);
					}

					// The contacts are saved only when a DAO exists, but the reload below runs
					// either way.
					if(ChatManager.getInstance().getDatabaseManager().getContactDao()!=null){
						ChatManager.getInstance().getDatabaseManager().getContactDao().saveContacts(contacts,true);
					}
					// getActivity is null once the fragment is detached, so a late result is
					// dropped; the list itself must be touched on the main thread.
					if(getActivity()!=null) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								loadContactsFromCache();
							}
						});
					}

				} catch (HyphenateException e) {
					e.printStackTrace();
					// On a server error the list falls back to the cached contacts, reloaded on the
					// main thread as above.
					if(getActivity()!=null) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								loadContactsFromCache();
							}
						});
					}
				}
			}
		});
	}

	/**
	 * Does nothing when logged out. Each stored UserInfo becomes an EaseUser keyed by hxid, so a
	 * duplicate hxid keeps the last entry. setContactsMap and refresh then redraw the list.
	 */
	private void loadContactsFromCache() {
		if(!userSession.getBoolean("isLogin")){
			return;
		}

		List<UserInfo> sourceContacts = ChatManager.getInstance().getDatabaseManager().getContactDao().getAllContacts();
		if(sourceContacts == null || sourceContacts.size() <0 ) {
			return;
		}

		Map<String ,EaseUser> easeContacts = new HashMap<>();
		for(UserInfo contact : sourceContacts) {
			EaseUser easeUser = new EaseUser(contact.getHxid() , contact.getPhoto(), contact.getName());
			easeContacts.put(contact.getHxid(),easeUser);
		}

		setContactsMap(easeContacts);
		refresh();

	}

	/**
	 * Same pattern as startGroupChat: launch first, then close the popup if one was created.
	 */
	private void openAddFriend() {
		startActivity(new Intent(activity, AddFriendActivity.class));
		if(popupWindow!=null){
			popupWindow.dismiss();
		}
	}

	/**
	 * addButton is looked up in the fragment root, not in the header. The header must be inflated
	 * before addHeaderView and before newInviteDot is looked up inside it.
	 */
	@Override
	protected void initView() {
		super.initView();
		addButton = (ImageView) getView().findViewById(R.id.contact_add);
		activity = ((HomeActivity) getActivity());
		initHeaderView();
		listView.addHeaderView(headerView);
		initAddContactView();
		newInviteDot = (ImageView)headerView.findViewById(R.id.iv_contact_red);
		// A contact tap opens ChatActivity with the extras userId, chatimage and chatnickname.
		// When logged out it shows a toast and opens LoginActivity instead.
		setContactListItemClickListener(new EaseContactListItemClickListener() {
			@Override
			public void onListItemClicked(EaseUser user) {
				if (user != null) {
					if (userSession.getBoolean("isLogin")) {
						Intent intent = new Intent(getActivity(), ChatActivity.class);
						intent.putExtra("userId", user.getUsername());
						intent.putExtra("chatimage", user.getAvatar());
						intent.putExtra("chatnickname",user.getNickname());
						startActivity(intent);
						return;
					}
					DoctorDataHelper.showToast(activity, "账号过期，请重新登录");
					startActivity(new Intent(activity, LoginActivity.class));
				}
			}
		});
	}

	/**
	 * Handles both the header rows and the popup icons, since bindHeaderClickListeners registers
	 * this fragment on all of them.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.contact_addfriend:
				openAddFriend();
				break;
			case R.id.contact_addgroupchat:
				startGroupChat();
				break;
			case R.id.contact_newfriend:
				openInviteInfo();
				break;
			case R.id.contact_group:
				startActivity(new Intent(activity, GroupListActivity.class));
				break;
			case R.id.contact_agreement:
				startActivity(new Intent(activity, SignPatientActivity.class));
				break;
			case R.id.contact_transfer:
				startActivity(new Intent(activity, TransferPatientActivity.class));
				break;
			case R.id.contact_visit:
				startActivity(new Intent(activity, ReturnPatientActivity.class));
				break;
			case R.id.contact_add:
				showAddPopup();
				break;
			default:
				break;
		}
	}

	private void showAddPopup(){
		//设置可以获得焦点否则无法点击
		popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		//设置外部可触摸
		popupWindow.setOutsideTouchable(true);
		// The background drawable lets outside touches dismiss the window, which
		// setOutsideTouchable relies on.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setFocusable(true);
		// Anchored under addButton, shifted left by dp2px(70) and down by dp2px(8).
		popupWindow.showAsDropDown(addButton, -DensityUtil.dp2px(activity, 70), DensityUtil.dp2px(activity, 8));
	}

	/**
	 * Unregisters the three receivers that setUpView registered; localBroadcastManager is assigned
	 * only there.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		localBroadcastManager.unregisterReceiver(contactInviteReceiver);
		localBroadcastManager.unregisterReceiver(contactChangedReceiver);
		localBroadcastManager.unregisterReceiver(groupInviteReceiver);
	}

	/**
	 * The badge is refreshed on every resume. The refresh flag is cleared before the fetch, so
	 * only one resume per set flag triggers a refetch.
	 */
	@Override
	public void onResume() {
		super.onResume();
		refreshNewFriendBadge();

		if(userSession.getBoolean("isLogin") && userSession.getBoolean(ExtraKeys.isContactRefreshKey)) {
			userSession.putBoolean(ExtraKeys.isContactRefreshKey,false);
			fetchContactsFromServer();
		}
	}


	/**
	 * Restores the invite dot from the stored flag, registers the receivers, passes the session
	 * token to the adapter and starts the first server fetch.
	 */
	@Override
	protected void setUpView() {
		super.setUpView();
		bindHeaderClickListeners();

		//标识提示点
		boolean isNewInvite = ImPrefs.getInstance().getBoolean("is_new_invite", false);
		int visibility = isNewInvite? View.VISIBLE : View.GONE;
		newInviteDot.setVisibility(visibility);

		//监听联系人本地变化通知
		localBroadcastManager = LocalBroadcastManager.getInstance(activity);
		localBroadcastManager.registerReceiver(contactInviteReceiver, new IntentFilter("contact_invite_changed"));
		localBroadcastManager.registerReceiver(contactChangedReceiver,new IntentFilter("contact_changed"));
		localBroadcastManager.registerReceiver(groupInviteReceiver,new IntentFilter("group_invite_changed"));

		contactListLayout.adapter.setToken(userSession.getString("token"));
		fetchContactsFromServer();

	}
}
