/*
 * Gives a handle on the user-center app under one fixed package name. getInstance builds a new
 * registry on each call, nothing cached, and each UserCenterInfo it hands out asks AppUtils afresh
 * on every isInstalled call, so an install or removal is seen at once.
 */
package com.cyvarel.loginpaysdk.utils;

import android.content.Context;

/**
 * Where the headset's user-center app is and whether it is there.
 */
public class UserCenterRegistry {
    private static final String USER_CENTER_PACKAGE = "com.cyvarel.usercenter";

    private final Context mContext;

    private UserCenterRegistry(Context context) {
        // Keeping the application context rather than the caller's keeps an activity passed in
        // from being held by this object.
        mContext = context.getApplicationContext();
    }

    public static UserCenterRegistry getInstance(Context context) {
        return new UserCenterRegistry(context);
    }

    public UserCenterInfo getUserCenterInfo() {
        return new UserCenterInfo(mContext, USER_CENTER_PACKAGE);
    }

    /**
     * The user-center app; whether it is installed is asked each time.
     */
    public static class UserCenterInfo {
        private final Context mContext;
        private final String mPackageName;

        UserCenterInfo(Context context, String packageName) {
            mContext = context;
            mPackageName = packageName;
        }

        public String getPackageName() {
            return mPackageName;
        }

        public boolean isInstalled() {
            return AppUtils.isPackageInstalled(mContext, mPackageName);
        }
    }
}
