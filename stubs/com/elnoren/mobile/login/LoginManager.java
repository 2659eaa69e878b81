// Stand-in for the sign-in service: signing in leaves the account in the app's
// SharedPreferences (PREFS / KEY_ACCOUNT); getAccount() reads it back, "" when nobody is signed in.
package com.elnoren.mobile.login;

import android.content.Context;

public class LoginManager {
    public static final String PREFS = "login";
    public static final String KEY_ACCOUNT = "account";

    private final Context context;

    private LoginManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static LoginManager getInstance(Context context) {
        return new LoginManager(context);
    }

    public String getAccount() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_ACCOUNT, "");
    }
}
