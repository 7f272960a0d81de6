package com.cyvarel.loginpaysdk.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.WindowManager;

import java.util.Iterator;
import java.util.List;

/**
 * App functions
 */
public class AppUtils {

    private static final String TAG = "AppUtils";

    /**
     * These strings must equal what the receiving shell, launcher service and app manifests
     * declare. A changed value silently stops matching.
     */
    private static final String ACTION_VRSHELL = "pvr.intent.action.VRSHELL";
    private static final String ACTION_START_ACTIVITY = "pvr.intent.action.START_ACTIVITY";
    private static final String ACTION_LAUNCHER_SERVICE = "pvr.intent.action.LAUNCHER_SERVICE";
    private static final String LAUNCHER_PACKAGE = "com.pvr.launcher";
    private static final String EXTRA_INTENT = "intent";

    /**
     * Meta-data keys are read from the resolved activity first, then from its application. See
     * getMetaDataString(ResolveInfo, ...).
     */
    private static final String KEY_APP_TYPE = "pvr.app.type";
    private static final String APP_TYPE_VR = "vr";
    private static final String APP_TYPE_2D = "2d";

    private static final String KEY_VRSHELL_MODE = "pvr.vrshell.mode";
    private static final int MODE_NONE = 0;
    private static final int MODE_ENABLED = 1;

    private static final String KEY_IS_PUI = "isPUI";
    private static final int PUI_FALSE = 0;
    private static final int PUI_TRUE = 1;

    /**
     * Read by routeIntent. Any value other than 1, including an unset property, counts as off.
     */
    private static final String KEY_LAUNCH_VRSHELL = "persist.pvr.launch.vrshell";
    private static final int LAUNCH_VRSHELL_OFF = 0;
    private static final int LAUNCH_VRSHELL_ON = 1;

    // -- PackageManager --

    /**
     * Check if the package is installed.
     *
     * @param context
     * @param packageName
     * @return
     */
    public static boolean isPackageInstalled(Context context, @NonNull String packageName) {
        try {
            // A missing package raises NameNotFoundException instead of returning null, so the
            // catch is the real not-installed path. It prints a stack trace every time.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            return packageInfo != null;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Check if the application is enabled.
     *
     * @param context
     * @param packageName
     * @return
     */
    public static boolean isApplicationEnabled(Context context, @NonNull String packageName) {
        // DEFAULT means the manifest's own state and counts as enabled. Every disabled state
        // returns false. For a package that is not installed this call throws
        // IllegalArgumentException.
        int setting = context.getPackageManager().getApplicationEnabledSetting(packageName);
        return setting == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT || setting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    /**
     * Check if the component is enabled.
     *
     * @param context
     * @param packageName
     * @param className
     * @return
     */
    public static boolean isComponentEnabled(Context context, @NonNull String packageName, @NonNull String className) {
        ComponentName componentName = new ComponentName(packageName, className);
        // An unknown component throws IllegalArgumentException here as well.
        int setting = context.getPackageManager().getComponentEnabledSetting(componentName);
        return setting == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT || setting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    /**
     * 检查App是否存在且已启用
     *
     * @param context
     * @param packageName
     * @return
     */
    public static boolean isPackageAvailable(Context context, @NonNull String packageName) {
        // Order matters. The installed check short-circuits first, so isApplicationEnabled is
        // never reached for a missing package, where it would throw.
        return isPackageInstalled(context, packageName) && isApplicationEnabled(context, packageName);
    }

    /**
     * Get package info.
     * 返回包的整体信息。输入：包名与标志位。输出：包的基本信息，如包名，版本，权限等。
     *
     * @param context
     * @param packageName
     * @param flags       {@link PackageManager#GET_ACTIVITIES},
     *                    {@link PackageManager#GET_CONFIGURATIONS},
     *                    {@link PackageManager#GET_GIDS}, {@link PackageManager#GET_INSTRUMENTATION},...
     * @return
     */
    public static PackageInfo getPackageInfo2(Context context, @NonNull String packageName, int flags) {
        try {
            // Returns null, never throws, when the package is missing. Callers must check the
            // result.
            return context.getPackageManager().getPackageInfo(packageName, flags);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Get package version name.
     *
     * @param context
     * @return
     */
    public static String getAppVersionName(Context context) {
        PackageInfo packageInfo = getPackageInfo2(context, context.getPackageName(), 0);
        // Falls back to "1.0" only when the own package info cannot be read. versionName itself
        // can still be null if the manifest sets none.
        return packageInfo != null ? packageInfo.versionName : "1.0";
    }

    /**
     * Get package version code.
     *
     * @param context
     * @return
     */
    public static int getAppVersionCode(Context context) {
        PackageInfo packageInfo = getPackageInfo2(context, context.getPackageName(), 0);
        // 0 marks a failed lookup.
        return packageInfo != null ? packageInfo.versionCode : 0;
    }

    // -- launch 2d --

    /**
     * Launch component on the default display.
     *
     * @param context
     * @param packageName
     * @param className
     */
    public static void launchComponent(Context context, @NonNull String packageName, @NonNull String className) {
        Intent intent = createComponentIntent(packageName, className);
        launchIntent(context, intent);
    }

    /**
     * Launch component on the specified display.
     *
     * @param context
     * @param packageName
     * @param className
     * @param displayId
     */
    public static void launchComponentOnDisplay(Context context, @NonNull String packageName, @NonNull String className, int displayId) {
        Intent intent = createComponentIntent(packageName, className);
        launchIntentOnDisplay(context, intent, displayId);
    }

    /**
     * Launch package on the default display.
     *
     * @param context
     * @param packageName
     */
    public static void launchPackage(Context context, @NonNull String packageName) {
        Intent intent = createMainIntentForPackage(packageName);
        launchIntent(context, intent);
    }

    /**
     * Launch package on the specified display.
     *
     * @param context
     * @param packageName
     */
    public static void launchPackageOnDisplay(Context context, @NonNull String packageName, int displayId) {
        Intent intent = createMainIntentForPackage(packageName);
        launchIntentOnDisplay(context, intent, displayId);
    }

    /**
     * Launch action on the default display.
     *
     * @param context
     * @param action
     */
    public static void launchAction(Context context, @NonNull String action) {
        Intent intent = createActionIntent(action);
        launchIntent(context, intent);
    }

    /**
     * Launch action on the specified display.
     *
     * @param context
     * @param action
     * @param displayId
     */
    public static void launchActionOnDisplay(Context context, @NonNull String action, int displayId) {
        Intent intent = createActionIntent(action);
        launchIntentOnDisplay(context, intent, displayId);
    }

    /**
     * Launch intent on the default display.
     *
     * @param context
     * @param intent
     */
    public static void launchIntent(Context context, @NonNull Intent intent) {
        // Only the first match is used; with several matching activities no chooser is shown. An
        // empty result is only logged, so the caller cannot tell that nothing started.
        List<ResolveInfo> apps = queryActivities(context, intent, 0);
        if (apps.size() == 0) {
            Log.e(TAG, "Don't find matched app!");
            return;
        }
        String packageName = apps.get(0).activityInfo.packageName;
        String className = apps.get(0).activityInfo.name;
        Log.i(TAG, "launchIntent{" + packageName + "/" + className + "}");
        // Pinning the resolved class makes the start explicit and changes the caller's intent.
        // setFlags replaces any flags the caller had set.
        intent.setClassName(packageName, className);
        // NEW_TASK is required when context is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Launch intent on the specified display.
     *
     * @param context
     * @param intent
     * @param displayId
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static void launchIntentOnDisplay(Context context, @NonNull Intent intent, int displayId) {
        List<ResolveInfo> apps = queryActivities(context, intent, 0);
        if (apps.size() == 0) {
            Log.e(TAG, "Don't find matched app!");
            return;
        }
        String packageName = apps.get(0).activityInfo.packageName;
        String className = apps.get(0).activityInfo.name;
        Log.i(TAG, "launchIntent{" + packageName + "/" + className + "/" + displayId + "}");
        intent.setClassName(packageName, className);
        intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
        // setLaunchDisplayId exists only from API 26 (O), so callers must run on O or later.
        ActivityOptions options = ActivityOptions.makeBasic();
        options.setLaunchDisplayId(displayId);
        context.startActivity(intent, options.toBundle());
    }

    /**
     * Create main intent for package.
     *
     * @param packageName
     * @return
     */
    public static Intent createMainIntentForPackage(String packageName) {
        // No category is added, so any ACTION_MAIN activity of the package can resolve, not only
        // the launcher one. The launch methods take the first.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setPackage(packageName);
        return intent;
    }

    /**
     * Create component intent.
     *
     * @param packageName
     * @param className
     * @return
     */
    public static Intent createComponentIntent(String packageName, String className) {
        Intent intent = new Intent();
        intent.setClassName(packageName, className);
        return intent;
    }

    /**
     * Create action intent.
     *
     * @param action
     * @return
     */
    public static Intent createActionIntent(String action) {
        Intent intent = new Intent(action);
        // A filter matches only if it lists every category of the intent. This limits resolution
        // to activities that declare CATEGORY_DEFAULT, as an implicit startActivity would.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    // -- route intent to defferent display --

    /**
     * Route intent to defferent display.
     *
     * @param context
     * @param intent
     */
    public static void routeIntent(Context context, @NonNull Intent intent) {
        // GET_META_DATA is needed so activityInfo.metaData is filled. Without it, app type and
        // isPUI always read their defaults.
        List<ResolveInfo> apps = queryActivities(context, intent, PackageManager.GET_META_DATA);
        if (apps.size() == 0) {
            Log.e(TAG, "Don't find matched app!");
            return;
        }
        ResolveInfo info = apps.get(0);
        String packageName = info.activityInfo.packageName;
        String className = info.activityInfo.name;
        // A missing pvr.app.type counts as 2D, so unmarked apps take the 2D branches.
        String appType = getAppType(info, APP_TYPE_2D);
        boolean isPui = isPui(info);
        int launchVrshell = DeviceUtils.getSystemPropertyInt(KEY_LAUNCH_VRSHELL, LAUNCH_VRSHELL_OFF);
        Log.i(TAG, "startActivity{" + packageName + "/" + className + "/" + appType + "/" + isPui + "/" + launchVrshell + "}");
        intent.setClassName(packageName, className);
        intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);

        // Routing, where "phone prime" means the default display is the phone display. VR app:
        // phone prime sends the broadcast to the shell, otherwise it starts on the VR display. 2D
        // app with the shell property on, or a PUI app: phone prime starts it on the phone
        // display, otherwise it is handed to the VR shell activity. Any other 2D app is treated
        // like a VR app. The property is checked before isPUI, but both lead to the same calls.
        int vrDisplayId = DisplayUtils.getVrDisplayId(context);
        int phoneDisplayId = DisplayUtils.getPhoneDisplayId(context);
        int primeDisplayId = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getDisplayId();
        Log.i(TAG, "startActivity{" + vrDisplayId + ", " + phoneDisplayId + ", " + primeDisplayId + "}");
        if (APP_TYPE_VR.equals(appType)) {
            if (primeDisplayId == phoneDisplayId) {
                // The wrapped intent is already explicit and flagged above, so the receiver can
                // start it as is.
                sendStartActivityBroadcast(context, intent);
            } else {
                launchIntentOnDisplay(context, intent, vrDisplayId);
            }
        } else {
            if (launchVrshell == LAUNCH_VRSHELL_ON) {
                if (primeDisplayId == phoneDisplayId) {
                    launchIntentOnDisplay(context, intent, phoneDisplayId);
                } else {
                    launchIntentToVRShell(context, intent);
                }
            } else if (isPui) {
                if (primeDisplayId == phoneDisplayId) {
                    launchIntentOnDisplay(context, intent, phoneDisplayId);
                } else {
                    launchIntentToVRShell(context, intent);
                }
            } else {
                if (primeDisplayId == phoneDisplayId) {
                    sendStartActivityBroadcast(context, intent);
                } else {
                    launchIntentOnDisplay(context, intent, vrDisplayId);
                }
            }
        }
    }

    /**
     * Send start activity broadcast to the vrshell.
     *
     * @param context
     * @param intent
     */
    public static void sendStartActivityBroadcast(Context context, @NonNull Intent intent) {
        Log.i(TAG, "sendBroadcastToVRShell{" + intent.toString() + "}");
        // The wrapped intent goes under the "intent" extra, by name to each receiver of this action
        // in a system app such as the shell, so that no installed app can receive it.
        Intent intentStart = new Intent(ACTION_START_ACTIVITY);
        intentStart.putExtra(EXTRA_INTENT, intent);
        for (ResolveInfo receiver : context.getPackageManager().queryBroadcastReceivers(intentStart, 0)) {
            if (isSystemPackage(context, receiver.activityInfo.packageName)) {
                context.sendBroadcast(new Intent(intentStart).setClassName(receiver.activityInfo.packageName, receiver.activityInfo.name));
            }
        }
    }

    /**
     * Raise launcher and parse intent to display.
     *
     * @param context
     * @param intent
     */
    public static void launchIntentToLauncher(Context context, @NonNull Intent intent) {
        Log.i(TAG, "launchIntentToLauncher{" + intent.toString() + "}");
        Intent intentLauncher = new Intent(ACTION_LAUNCHER_SERVICE);
        // setPackage makes the service intent explicit. From API 21 startService rejects implicit
        // intents with IllegalArgumentException.
        intentLauncher.setPackage(LAUNCHER_PACKAGE);
        intentLauncher.putExtra(EXTRA_INTENT, intent);
        context.startService(intentLauncher);
    }

    /**
     * Raise vrshell and parse intent to display.
     *
     * @param context
     * @param intent
     */
    public static void launchIntentToVRShell(Context context, @NonNull Intent intent) {
        Log.i(TAG, "launchIntentToVRShell{" + intent.toString() + "}");
        // The target travels as the "intent" extra. Flags are added to the shell intent only, and
        // the wrapped intent keeps whatever the caller set.
        Intent intentVrShell = new Intent(ACTION_VRSHELL);
        intentVrShell.putExtra(EXTRA_INTENT, intent);
        intentVrShell.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intentVrShell);
    }

    /**
     * Raise vrshell self.
     *
     * @param context
     */
    public static void launchVRShellSelf(Context context) {
        // Same shell action with no payload.
        Intent intentVrShell = new Intent(ACTION_VRSHELL);
        intentVrShell.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intentVrShell);
        Log.i(TAG, "launchIntentToVRShellSelf--");
    }

    // -- query apps --

    /**
     * Query launcher activities.
     *
     * @param context
     * @return
     */
    public static List<ResolveInfo> queryLauncherActivities(Context context, int flags) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Matches launcher activities of every installed package. flags pass straight to
        // queryIntentActivities.
        return context.getPackageManager().queryIntentActivities(intent, flags);
    }

    /**
     * Query launcher activities for a package.
     *
     * @param context
     * @param packageName
     * @param flags       {@link PackageManager#GET_META_DATA}
     * @return
     */
    public static List<ResolveInfo> queryLauncherActivitiesForPackage(Context context, @NonNull String packageName, int flags) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setPackage(packageName);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        return context.getPackageManager().queryIntentActivities(intent, flags);
    }

    /**
     * Query activities to match the given Intent.
     *
     * @param context
     * @param intent
     * @param flags   {@link PackageManager#GET_META_DATA}
     * @return
     */
    public static List<ResolveInfo> queryActivities(Context context, @NonNull Intent intent, int flags) {
        return context.getPackageManager().queryIntentActivities(intent, flags);
    }

    // -- get the MetaData of the app --

    public static String getMetaDataString(Context context, @NonNull String packageName,
                                           @NonNull String metaDataName, @NonNull String defaultValue) {
        // Only the first ACTION_MAIN activity of the package is consulted. An unknown package
        // yields defaultValue.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setPackage(packageName);
        List<ResolveInfo> apps = queryActivities(context, intent, PackageManager.GET_META_DATA);
        if (apps.size() == 0) {
            Log.e(TAG, "Don't find matched app!");
            return defaultValue;
        }
        return getMetaDataString(apps.get(0), metaDataName, defaultValue);
    }

    public static String getMetaDataString(Context context, @NonNull Intent intent,
                                           @NonNull String metaDataName, @NonNull String defaultValue) {
        List<ResolveInfo> apps = queryActivities(context, intent, PackageManager.GET_META_DATA);
        if (apps.size() == 0) {
            Log.e(TAG, "Don't find matched app!");
            return defaultValue;
        }
        return getMetaDataString(apps.get(0), metaDataName, defaultValue);
    }

    public static int getMetaDataInt(Context context, @NonNull String packageName,
                                     @NonNull String metaDataName, int defaultValue) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setPackage(packageName);
        List<ResolveInfo> apps = queryActivities(context, intent, PackageManager.GET_META_DATA);
        if (apps.size() == 0) {
            Log.e(TAG, "Don't find matched app!");
            return defaultValue;
        }
        return getMetaDataInt(apps.get(0), metaDataName, defaultValue);
    }

    public static int getMetaDataInt(Context context, @NonNull Intent intent,
                                     @NonNull String metaDataName, int defaultValue) {
        List<ResolveInfo> apps = queryActivities(context, intent, PackageManager.GET_META_DATA);
        if (apps.size() == 0) {
            Log.e(TAG, "Don't find matched app!");
            return defaultValue;
        }
        return getMetaDataInt(apps.get(0), metaDataName, defaultValue);
    }

    // -- get the MetaData from the ResolveInfo --

    /**
     * Get the MetaData(String) from the ResolveInfo.
     *
     * @param info
     * @param metaDataName
     * @param defaultValue
     * @return
     */
    public static String getMetaDataString(@NonNull ResolveInfo info,
                                           @NonNull String metaDataName, @NonNull String defaultValue) {
        // Activity-level meta-data wins, so a key set in both places returns the activity value.
        // If the key holds a non-String value, Bundle.getString returns defaultValue without
        // trying the application level.
        ActivityInfo activityInfo = info.activityInfo;
        Bundle metaData = activityInfo.metaData;
        if (metaData != null && metaData.containsKey(metaDataName)) {
            return metaData.getString(metaDataName, defaultValue);
        }
        metaData = activityInfo.applicationInfo.metaData;
        if (metaData != null && metaData.containsKey(metaDataName)) {
            return metaData.getString(metaDataName, defaultValue);
        }
        return defaultValue;
    }

    /**
     * Get the MetaData(int) from the ResolveInfo.
     *
     * @param info
     * @param metaDataName
     * @param defaultValue
     * @return
     */
    public static int getMetaDataInt(@NonNull ResolveInfo info,
                                     @NonNull String metaDataName, int defaultValue) {
        // Same lookup order as the String variant. A key that is present but holds a non-int value
        // returns defaultValue.
        ActivityInfo activityInfo = info.activityInfo;
        Bundle metaData = activityInfo.metaData;
        if (metaData != null && metaData.containsKey(metaDataName)) {
            return metaData.getInt(metaDataName, defaultValue);
        }
        metaData = activityInfo.applicationInfo.metaData;
        if (metaData != null && metaData.containsKey(metaDataName)) {
            return metaData.getInt(metaDataName, defaultValue);
        }
        return defaultValue;
    }

    // -- check if the package has the category --

    public static boolean hasCategoryForPackage(Context context, @NonNull String packageName, @NonNull String category) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setPackage(packageName);
        // GET_RESOLVED_FILTER fills info.filter. Without it hasCategory always returns false.
        List<ResolveInfo> apps = queryActivities(context, intent, PackageManager.GET_RESOLVED_FILTER);
        if (apps.size() == 0) {
            Log.e(TAG, "Don't find matched app!");
            return false;
        }
        return hasCategory(apps.get(0), category);
    }

    /**
     * Check if the matched activity has the category.
     *
     * @param info
     * @param category
     * @return
     */
    public static boolean hasCategory(@NonNull ResolveInfo info, @NonNull String category) {
        // filter is null unless the query asked for GET_RESOLVED_FILTER.
        // A filter without categories gives no iterator.
        IntentFilter filter = info.filter;
        if (filter == null || filter.countCategories() == 0) {
            return false;
        }
        boolean has = false;
        Iterator<String> iterator = filter.categoriesIterator();
        while (iterator.hasNext()) {
            if (category.equals(iterator.next())) {
                has = true;
                break;
            }
        }
        return has;
    }

    /**
     * Check if the package is a system package.
     *
     * @param context
     * @param packageName
     * @return
     */
    public static boolean isSystemPackage(Context context, @NonNull String packageName) {
        PackageInfo packageInfo = getPackageInfo2(context, packageName, 0);
        if (packageInfo != null) {
            // Preinstalled packages keep FLAG_SYSTEM after a user update, so they still count as
            // system packages.
            int flags = packageInfo.applicationInfo.flags;
            return (flags & ApplicationInfo.FLAG_SYSTEM) > 0;
        }
        return false;
    }

    /* App Type */

    /**
     * Get the APP_TYPE.
     *
     * @param info
     * @param defaultValue
     * @return
     */
    public static String getAppType(@NonNull ResolveInfo info, @NonNull String defaultValue) {
        // info must come from a query made with GET_META_DATA, or the default is always returned.
        return getMetaDataString(info, KEY_APP_TYPE, defaultValue);
    }

    /**
     * Get the APP_TYPE.
     *
     * @param context
     * @param packageName
     * @param defaultValue
     * @return
     */
    public static String getAppType(Context context, @NonNull String packageName, @NonNull String defaultValue) {
        return getMetaDataString(context, packageName, KEY_APP_TYPE, defaultValue);
    }

    /**
     * Get the APP_TYPE.
     *
     * @param context
     * @param intent
     * @param defaultValue
     * @return
     */
    public static String getAppType(Context context, @NonNull Intent intent, @NonNull String defaultValue) {
        return getMetaDataString(context, intent, KEY_APP_TYPE, defaultValue);
    }

    /* VrShell Mode */

    /**
     * Get the VRSHELL_MODE.
     *
     * @param info
     * @param defaultValue
     * @return
     */
    public static int getVrShellMode(@NonNull ResolveInfo info, int defaultValue) {
        return getMetaDataInt(info, KEY_VRSHELL_MODE, defaultValue);
    }

    /**
     * Get the VRSHELL_MODE.
     *
     * @param context
     * @param packageName
     * @param defaultValue
     * @return
     */
    public static int getVrShellMode(Context context, @NonNull String packageName, int defaultValue) {
        return getMetaDataInt(context, packageName, KEY_VRSHELL_MODE, defaultValue);
    }

    /**
     * Get the VRSHELL_MODE.
     *
     * @param context
     * @param intent
     * @param defaultValue
     * @return
     */
    public static int getVrShellMode(Context context, @NonNull Intent intent, int defaultValue) {
        return getMetaDataInt(context, intent, KEY_VRSHELL_MODE, defaultValue);
    }

    // -- isPUI --

    /**
     * Check if the app is PUI.
     *
     * @param info
     * @return
     */
    public static boolean isPui(@NonNull ResolveInfo info) {
        // Only an int value of exactly 1 counts. A missing key, 0, any other number or a non-int
        // value all mean false.
        return getMetaDataInt(info, KEY_IS_PUI, PUI_FALSE) == PUI_TRUE;
    }

    /**
     * Check if the app is PUI.
     *
     * @param context
     * @param packageName
     * @return
     */
    public static boolean isPui(Context context, @NonNull String packageName) {
        return getMetaDataInt(context, packageName, KEY_IS_PUI, PUI_FALSE) == PUI_TRUE;
    }

    /**
     * Check if the app is PUI.
     *
     * @param context
     * @param intent
     * @return
     */
    public static boolean isPui(Context context, @NonNull Intent intent) {
        return getMetaDataInt(context, intent, KEY_IS_PUI, PUI_FALSE) == PUI_TRUE;
    }

    // --

    /**
     * Move the activity's task to the front.
     *
     * @param activity
     */
    public static void bringToFront(Activity activity) {
        try {
            ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            // moveTaskToFront needs REORDER_TASKS. Any failure, including SecurityException, is
            // printed and swallowed. MOVE_TASK_WITH_HOME places the home task behind this one.
            activityManager.moveTaskToFront(activity.getTaskId(), ActivityManager.MOVE_TASK_WITH_HOME);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
