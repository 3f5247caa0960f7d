// Stand-in for the EaseUI kit's EaseUI controller (not served): keeps the application context and starts the IM client.
package com.hyphenate.easeui.controller;

import android.content.Context;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMOptions;
import com.hyphenate.easeui.domain.EaseUser;

public class EaseUI {
    private static EaseUI instance = new EaseUI();
    private Context appContext;
    private EaseUserProfileProvider userProvider;

    public static EaseUI getInstance() {
        return instance;
    }

    public void init(Context context, EMOptions options) {
        appContext = context;
        EMClient.getInstance().init(context, options);
    }

    public Context getContext() {
        return appContext;
    }

    /**
     * Always null here, as nothing sets it; the kit's EaseUI has setUserProfileProvider.
     */
    public EaseUserProfileProvider getUserProfileProvider() {
        return userProvider;
    }

    public interface EaseUserProfileProvider {
        EaseUser getUser(String username);
    }
}
