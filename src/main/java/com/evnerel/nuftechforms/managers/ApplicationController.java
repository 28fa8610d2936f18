package com.evnerel.nuftechforms.managers;

import android.app.Activity;

import com.firebase.ui.auth.AuthUI;
import com.google.firebase.auth.FirebaseAuth;
import com.evnerel.nuftechforms.model.TasksDatastore;
import com.evnerel.nuftechforms.model.TemplatesDatastore;
import com.evnerel.nuftechforms.model.UserInfo;
import com.evnerel.nuftechforms.util.AccountController;

/**
 * Holds the single instances of the controllers and datastores, and signs the user in and out.
 * Used from the main thread, workers and Rx threads, so creation is synchronised.
 */
public class ApplicationController {

    private static ApplicationController instance;

    private final AccountController accountController = new AccountController();
    private final TasksDatastore tasksDatastore = new TasksDatastore();
    private final TemplatesDatastore templatesDatastore = new TemplatesDatastore();
    private NetworkController networkController;

    private ApplicationController() {
    }

    public static synchronized ApplicationController get() {
        if (instance == null) {
            instance = new ApplicationController();
        }
        return instance;
    }

    /**
     * Built on first use, once the application has started, because it reads resources and
     * WorkManager when constructed.
     */
    public synchronized NetworkController getNetworkController() {
        if (networkController == null) {
            networkController = new NetworkController();
        }
        return networkController;
    }

    public AccountController getAccountController() {
        return accountController;
    }

    public TasksDatastore getTasksDatastore() {
        return tasksDatastore;
    }

    public TemplatesDatastore getTemplatesDatastore() {
        return templatesDatastore;
    }

    /**
     * Stores the user before anything reads it, then loads the templates kept on the device.
     */
    public void OnSignIn(UserInfo info) {
        getAccountController().setCurrentAccount(info);
        getTemplatesDatastore().loadTemplates();
    }

    /**
     * Signs out everywhere and drops the user's data from memory. The activity is finished only
     * when finishActivity is true.
     */
    public void OnSignOut(Activity activity, boolean finishActivity) {
        FirebaseAuth.getInstance().signOut();
        AuthUI.getInstance().signOut(activity);
        getNetworkController().ClearToken();
        getAccountController().signOut();
        getTasksDatastore().Stop();
        getTasksDatastore().clear();
        getTemplatesDatastore().clear();

        if (finishActivity) {
            activity.finish();
        }
    }
}
