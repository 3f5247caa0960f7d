/*
 * Process-wide singleton that holds the app context, a shared thread pool, a DaoManager and the
 * database of the signed-in user. init must run first: it stores the context, creates the
 * DaoManager and registers the chat event listeners. switchUser then opens the per-user
 * DatabaseManager that the listeners and DAOs depend on.
 */
package com.qualezo.treatmentsystem.chat;

import android.content.Context;

import com.qualezo.treatmentsystem.data.model.UserInfo;
import com.qualezo.treatmentsystem.dao.DaoManager;
import com.qualezo.treatmentsystem.database.DatabaseManager;
import com.qualezo.treatmentsystem.util.ImPrefs;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ChatManager {
    private static ChatManager instance = new ChatManager();
    private Context context;
    /**
     * A cached pool creates threads on demand and reuses idle ones, with no fixed upper bound.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();
    private DatabaseManager databaseManager;
    private DaoManager daoManager;

    public static ChatManager getInstance() {
        return instance;
    }

    private ChatManager() {
    }

    //初始化
    public void init(Context context) {
        this.context = context;
        daoManager = new DaoManager(this.context);
        new ChatEventListeners(this.context);
    }

    /**
     * A null user is ignored and the previous database stays open. Otherwise the old database is
     * closed before the new one is opened, and the user name is saved in ImPrefs under "name".
     */
    public void switchUser(UserInfo user) {
        if (user != null) {
            if (databaseManager != null) databaseManager.close();
            databaseManager = new DatabaseManager(context, user.getName());
            ImPrefs.getInstance().put("name", user.getName());
        }
    }


    public ExecutorService getExecutor() {
        return executor;
    }

    //数据库
    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    public DaoManager getDaoManager() {
        return daoManager;
    }

}
