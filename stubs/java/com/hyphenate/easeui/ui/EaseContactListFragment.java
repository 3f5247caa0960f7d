// Stand-in for the EaseUI kit's EaseContactListFragment (not served): a contact list filled from a map of EaseUser.
package com.hyphenate.easeui.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.hyphenate.easeui.R;
import com.hyphenate.easeui.adapter.EaseContactAdapter;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.widget.EaseContactList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EaseContactListFragment extends Fragment {
    protected ListView listView;
    protected EaseContactList contactListLayout;
    private Map<String, EaseUser> contactsMap;
    private List<EaseUser> contactList = new ArrayList<EaseUser>();
    private EaseContactListItemClickListener listItemClickListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ease_fragment_contact_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
        setUpView();
    }

    protected void initView() {
        contactListLayout = (EaseContactList) getView().findViewById(R.id.contact_list);
        listView = contactListLayout;
    }

    protected void setUpView() {
        fillContactList();
        contactListLayout.adapter = new EaseContactAdapter(getActivity(), contactList);
        listView.setAdapter(contactListLayout.adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listItemClickListener != null) {
                    listItemClickListener.onListItemClicked((EaseUser) parent.getItemAtPosition(position));
                }
            }
        });
    }

    /**
     * Copies the map's values in its iteration order; the kit's fragment also drops blacklisted
     * users and sorts by initial letter.
     */
    private void fillContactList() {
        contactList.clear();
        if (contactsMap != null) {
            contactList.addAll(contactsMap.values());
        }
    }

    public void setContactsMap(Map<String, EaseUser> contactsMap) {
        this.contactsMap = contactsMap;
    }

    public void refresh() {
        fillContactList();
        contactListLayout.adapter.notifyDataSetChanged();
    }

    public void setContactListItemClickListener(EaseContactListItemClickListener listItemClickListener) {
        this.listItemClickListener = listItemClickListener;
    }

    public interface EaseContactListItemClickListener {
        void onListItemClicked(EaseUser user);
    }
}
