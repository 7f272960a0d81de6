/*
 * Checks AppUtils and DisplayUtils against Robolectric's package manager and display manager.
 * Tests install packages that each have one Main activity, meta-data and an intent filter, then
 * assert on the activities, services and broadcasts the utilities start. The routing tests show
 * the central choice. From the phone display, VR and flat apps are handed to the shell's receiver
 * by a START_ACTIVITY broadcast, and a PUI app starts on display 0. From the VR display, apps
 * start there directly unless they are wrapped into a VRSHELL start. Each activity start in these
 * tests carries NEW_TASK, and display launches pass their id in the launchDisplayId option.
 */
package com.cyvarel.loginpaysdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.List;

/**
 * Package state, launching, routing to a display, hand-offs, meta-data and queries.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {
    /**
     * Three package names and the shell action; MAIN and LAUNCHER shorten the filter lists passed
     * to install.
     */
    private static final String VR = "com.example.vr", FLAT = "com.example.flat", PUI = "com.example.pui",
            SHELL = "pvr.intent.action.VRSHELL", MAIN = Intent.ACTION_MAIN, LAUNCHER = Intent.CATEGORY_LAUNCHER;
    private final Application c = RuntimeEnvironment.getApplication();
    private final PackageManager pm = c.getPackageManager();

    /** Installs pkg with one activity pkg.Main; filter holds the action, then categories. */
    private void install(String pkg, Bundle appMeta, Bundle activityMeta, String... filter) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.metaData = appMeta;
        shadowOf(pm).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        // Activity meta-data is set apart from the application's, so lookups can be shown to read
        // the activity first.
        shadowOf(pm).addActivityIfNotPresent(main).metaData = activityMeta;
        // filter[0] is the action and the rest are categories, which allows filters without
        // CATEGORY_DEFAULT or LAUNCHER.
        IntentFilter f = new IntentFilter(filter[0]);
        for (int i = 1; i < filter.length; i++) {
            f.addCategory(filter[i]);
        }
        shadowOf(pm).addIntentFilterForActivity(main, f);
    }

    private static Bundle meta(String key, Object value) {
        Bundle b = new Bundle();
        // Integers are stored with putInt, so isPUI=1 is a number; everything else is stored as a
        // string.
        if (value instanceof Integer) {
            b.putInt(key, (Integer) value);
        } else {
            b.putString(key, (String) value);
        }
        return b;
    }

    /** Takes the next started activity: target is its class, or its action when implicit. */
    private Intent assertStarted(String target, int display) {
        // Reads the start together with its options, since the display id travels in the options
        // Bundle and not in the intent.
        IntentForResult r = shadowOf(c).getNextStartedActivityForResult();
        Intent i = r.intent;
        // Implicit starts such as the VRSHELL hand-off have no component, so their action is
        // compared instead of a class name.
        assertEquals(target, i.getComponent() == null ? i.getAction() : i.getComponent().getClassName());
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // -1 stands for no display requested: either there were no options or they lacked
        // launchDisplayId.
        assertEquals(display, r.options == null ? -1 : r.options.getInt("android.activity.launchDisplayId", -1));
        return i;
    }

    private static String wrapped(Intent i) {
        // A hand-off carries the real target as a Parcelable extra named intent; this returns that
        // target's class name.
        return ((Intent) i.getParcelableExtra("intent")).getComponent().getClassName();
    }

    /** A receiver of the start broadcast in a system app (the shell) and in an installed app. */
    private void installReceivers() {
        for (String pkg : new String[] {"com.example.shell", "com.example.other"}) {
            install(pkg, null, null, "none");
            // Only the shell package gets FLAG_SYSTEM. Both packages listen for START_ACTIVITY, so
            // lastBroadcast can show the broadcast is aimed at the system one alone.
            shadowOf(pm).getInternalMutablePackageInfo(pkg).applicationInfo.flags |=
                    pkg.endsWith("shell") ? ApplicationInfo.FLAG_SYSTEM : 0;
            ComponentName receiver = new ComponentName(pkg, pkg + ".Receiver");
            shadowOf(pm).addReceiverIfNotPresent(receiver);
            shadowOf(pm).addIntentFilterForReceiver(receiver, new IntentFilter("pvr.intent.action.START_ACTIVITY"));
        }
    }

    /** The one start broadcast sent, which only the shell's receiver gets. */
    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(c).getBroadcastIntents();
        // Exactly one broadcast must have been sent, addressed to the shell's receiver; clearing
        // the list lets the next check see only new broadcasts.
        assertEquals(1, sent.size());
        Intent last = sent.get(0);
        shadowOf(c).clearBroadcastIntents();
        assertEquals("pvr.intent.action.START_ACTIVITY", last.getAction());
        assertEquals("com.example.shell.Receiver", last.getComponent().getClassName());
        return last;
    }

    @Test
    public void packageStateOfAnInstalledAppAndAnUnknownOne() {
        install(VR, null, null, MAIN);
        // Marks VR as a system app and gives the running package version 2.1 and code 7, which the
        // version getters must return.
        shadowOf(pm).getInternalMutablePackageInfo(VR).applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        PackageInfo own = shadowOf(pm).getInternalMutablePackageInfo(c.getPackageName());
        own.versionName = "2.1";
        own.versionCode = 7;
        assertTrue(AppUtils.isPackageInstalled(c, VR));
        assertTrue(AppUtils.isPackageAvailable(c, VR));
        assertTrue(AppUtils.isSystemPackage(c, VR));
        assertEquals(VR, AppUtils.getPackageInfo2(c, VR, 0).packageName);
        assertEquals("2.1", AppUtils.getAppVersionName(c));
        assertEquals(7, AppUtils.getAppVersionCode(c));
        // An unknown package gives false from every check and null from getPackageInfo2, and none
        // of these calls throws.
        assertFalse(AppUtils.isPackageInstalled(c, "no.such"));
        assertFalse(AppUtils.isPackageAvailable(c, "no.such"));
        assertFalse(AppUtils.isSystemPackage(c, "no.such"));
        assertNull(AppUtils.getPackageInfo2(c, "no.such", 0));
    }

    @Test
    public void disabledAppsAndComponentsAndUserApps() {
        install(FLAT, null, null, MAIN);
        assertFalse(AppUtils.isSystemPackage(c, FLAT));
        assertTrue(AppUtils.isComponentEnabled(c, FLAT, FLAT + ".Main"));
        // Disabling only the component makes isComponentEnabled false. An explicit ENABLED state
        // keeps the app available. DISABLED_USER makes isApplicationEnabled and isPackageAvailable
        // both false.
        pm.setComponentEnabledSetting(new ComponentName(FLAT, FLAT + ".Main"),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        assertFalse(AppUtils.isComponentEnabled(c, FLAT, FLAT + ".Main"));
        pm.setApplicationEnabledSetting(FLAT, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
        assertTrue(AppUtils.isPackageAvailable(c, FLAT));
        pm.setApplicationEnabledSetting(FLAT, PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
        assertFalse(AppUtils.isApplicationEnabled(c, FLAT));
        assertFalse(AppUtils.isPackageAvailable(c, FLAT));
    }

    @Test
    public void launchPackageStartsItsActivityExplicitWithNewTask() {
        install(FLAT, null, null, MAIN);
        AppUtils.launchPackage(c, FLAT);
        assertStarted(FLAT + ".Main", -1);
    }

    @Test
    public void launchingByComponentActionAndDisplayOrNothing() {
        install(FLAT, null, null, MAIN);
        // VR's filter includes CATEGORY_DEFAULT and PUI's does not; only VR's activity is started
        // by its action.
        install(VR, null, null, "com.example.OPEN", Intent.CATEGORY_DEFAULT);
        install(PUI, null, null, "com.example.HIDDEN");
        AppUtils.launchComponent(c, FLAT, FLAT + ".Main");
        assertStarted(FLAT + ".Main", -1);
        AppUtils.launchAction(c, "com.example.OPEN");
        assertStarted(VR + ".Main", -1);
        // The display variants add the given id, here 3, 4 and 5, as launchDisplayId.
        AppUtils.launchComponentOnDisplay(c, FLAT, FLAT + ".Main", 3);
        assertStarted(FLAT + ".Main", 3);
        AppUtils.launchPackageOnDisplay(c, FLAT, 4);
        assertStarted(FLAT + ".Main", 4);
        AppUtils.launchActionOnDisplay(c, "com.example.OPEN", 5);
        assertStarted(VR + ".Main", 5);

        // An action without a default filter, an unknown package, an unknown class and an intent
        // that resolves to nothing each start nothing and send no broadcast, without throwing.
        AppUtils.launchAction(c, "com.example.HIDDEN");
        AppUtils.launchPackage(c, "no.such");
        AppUtils.launchComponentOnDisplay(c, FLAT, "no.Such", 3);
        AppUtils.routeIntent(c, new Intent("none"));
        assertNull(shadowOf(c).getNextStartedActivityForResult());
        assertTrue(shadowOf(c).getBroadcastIntents().isEmpty());
    }

    private void installKinds() {
        // VR's application says 2d but its activity says vr, FLAT has no meta-data, and PUI's
        // activity has isPUI=1.
        install(VR, meta("pvr.app.type", "2d"), meta("pvr.app.type", "vr"), MAIN);
        install(FLAT, null, null, MAIN);
        install(PUI, null, meta("isPUI", 1), MAIN);
    }

    private static void route(Context context, String pkg) {
        // Routes an implicit MAIN intent limited to one package.
        AppUtils.routeIntent(context, new Intent(MAIN).setPackage(pkg));
    }

    @Test
    public void routeIntentWhenThePhoneDisplayIsPrime() {
        installKinds();
        installReceivers();
        // Adds a second display and names it as a headset; DisplayUtils then reports it as the VR
        // display and 0 as the phone display.
        int vr = ShadowDisplayManager.addDisplay("");
        DisplayManager dm = (DisplayManager) c.getSystemService(Context.DISPLAY_SERVICE);
        shadowOf(dm.getDisplay(vr)).setName("Headset VR");
        assertEquals(vr, DisplayUtils.getVrDisplayId(c));
        assertEquals(0, DisplayUtils.getPhoneDisplayId(c));

        // From the phone display, the VR and flat apps go out as broadcasts to the shell's
        // receiver wrapping the resolved activity, while the PUI app starts directly on display 0.
        route(c, VR);
        assertEquals(VR + ".Main", wrapped(lastBroadcast()));
        route(c, FLAT);
        assertEquals(FLAT + ".Main", wrapped(lastBroadcast()));
        route(c, PUI);
        assertStarted(PUI + ".Main", 0);
        // With persist.pvr.launch.vrshell set to "1", the flat app starts directly on display 0
        // instead of by broadcast, and just one start is recorded.
        ShadowSystemProperties.override("persist.pvr.launch.vrshell", "1");
        route(c, FLAT);
        assertStarted(FLAT + ".Main", 0);
        assertNull(shadowOf(c).getNextStartedActivityForResult());
    }

    @Test
    public void routeIntentWhenTheVrDisplayIsPrime() {
        installKinds();
        // While no display carries a VR name, getVrDisplayId answers 0.
        assertEquals(0, DisplayUtils.getVrDisplayId(c));
        int vr = ShadowDisplayManager.addDisplay("");
        DisplayManager dm = (DisplayManager) c.getSystemService(Context.DISPLAY_SERVICE);
        shadowOf(dm.getDisplay(vr)).setName("Headset VR");
        // A context created for the VR display makes that display the caller's own.
        Context onVr = c.createDisplayContext(dm.getDisplay(vr));

        // From the VR display, the VR and flat apps start on that display, the PUI app is wrapped
        // into a VRSHELL start with no display option, and no broadcast is sent.
        route(onVr, VR);
        assertStarted(VR + ".Main", vr);
        route(onVr, FLAT);
        assertStarted(FLAT + ".Main", vr);
        route(onVr, PUI);
        assertEquals(PUI + ".Main", wrapped(assertStarted(SHELL, -1)));
        // With the vrshell property set, the flat app is also wrapped into VRSHELL, while the VR
        // app still starts on the VR display.
        ShadowSystemProperties.override("persist.pvr.launch.vrshell", "1");
        route(onVr, FLAT);
        assertEquals(FLAT + ".Main", wrapped(assertStarted(SHELL, -1)));
        route(onVr, VR);
        assertStarted(VR + ".Main", vr);
        assertTrue(shadowOf(c).getBroadcastIntents().isEmpty());

        // Swapping the display names swaps both answers, so the VR display is chosen by its name
        // and not by its id.
        shadowOf(dm.getDisplay(0)).setName("VR main");
        shadowOf(dm.getDisplay(vr)).setName("HDMI");
        assertEquals(0, DisplayUtils.getVrDisplayId(c));
        assertEquals(vr, DisplayUtils.getPhoneDisplayId(c));
    }

    @Test
    public void handOffsCarryTheWrappedIntent() {
        installReceivers();
        Intent target = new Intent().setClassName(FLAT, FLAT + ".Main");
        // Each hand-off wraps the target in the intent extra: a broadcast to the shell, a
        // LAUNCHER_SERVICE start in com.pvr.launcher, and a VRSHELL activity start.
        // launchVRShellSelf starts VRSHELL with no extra.
        AppUtils.sendStartActivityBroadcast(c, target);
        assertEquals(FLAT + ".Main", wrapped(lastBroadcast()));
        AppUtils.launchIntentToLauncher(c, target);
        Intent service = shadowOf(c).getNextStartedService();
        assertEquals("pvr.intent.action.LAUNCHER_SERVICE", service.getAction());
        assertEquals("com.pvr.launcher", service.getPackage());
        assertEquals(FLAT + ".Main", wrapped(service));
        AppUtils.launchIntentToVRShell(c, target);
        assertEquals(FLAT + ".Main", wrapped(assertStarted(SHELL, -1)));
        AppUtils.launchVRShellSelf(c);
        assertFalse(assertStarted(SHELL, -1).hasExtra("intent"));
    }

    @Test
    public void metaDataComesFromTheActivityBeforeTheApplication() {
        Bundle app = meta("pvr.app.type", "2d");
        app.putInt("pvr.vrshell.mode", 1);
        app.putInt("isPUI", 1);
        app.putString("label", "app");
        // The activity's vr wins over the application's 2d, while keys the activity lacks, namely
        // label, pvr.vrshell.mode and isPUI, are read from the application.
        install(VR, app, meta("pvr.app.type", "vr"), MAIN, LAUNCHER);
        assertEquals("vr", AppUtils.getAppType(c, VR, "x"));
        assertEquals(1, AppUtils.getVrShellMode(c, new Intent(MAIN).setPackage(VR), 0));
        assertTrue(AppUtils.isPui(c, VR));
        assertEquals("app", AppUtils.getMetaDataString(c, VR, "label", "d"));
        assertEquals(VR + ".Main", AppUtils.queryLauncherActivitiesForPackage(c, VR, 0).get(0).activityInfo.name);
        assertTrue(AppUtils.hasCategoryForPackage(c, VR, LAUNCHER));
    }

    @Test
    public void defaultsWhenMissingAndCategoriesOnlyWithTheResolvedFilter() {
        install(VR, null, null, MAIN, LAUNCHER);
        install(FLAT, null, null, MAIN);
        Intent flat = new Intent(MAIN).setPackage(FLAT);
        // Missing meta-data returns the caller's default: "2d", "d" and 7 come back for a package
        // without meta-data, an unknown package and an intent that resolves to nothing, and isPui
        // answers false.
        assertEquals("2d", AppUtils.getAppType(c, flat, "2d"));
        assertEquals("d", AppUtils.getMetaDataString(c, "no.such", "k", "d"));
        assertEquals(7, AppUtils.getVrShellMode(c, "no.such", 7));
        assertEquals(7, AppUtils.getMetaDataInt(c, new Intent("none"), "k", 7));
        assertFalse(AppUtils.isPui(c, flat));
        assertFalse(AppUtils.isPui(c, PUI));

        StringBuilder launchers = new StringBuilder();
        // Only activities whose filter has LAUNCHER are listed, so FLAT, whose filter holds MAIN
        // alone, is absent.
        AppUtils.queryLauncherActivities(c, 0).forEach(r -> launchers.append(r.activityInfo.name).append(' '));
        assertTrue(launchers.toString().contains(VR + ".Main"));
        assertFalse(launchers.toString().contains(FLAT));
        assertFalse(AppUtils.hasCategoryForPackage(c, FLAT, LAUNCHER));
        assertFalse(AppUtils.hasCategoryForPackage(c, "no.such", LAUNCHER));
        // hasCategory reads only the ResolveInfo it is given, and the one
        // queryLauncherActivitiesForPackage returns for VR fails the LAUNCHER check even though
        // VR's filter has that category.
        assertFalse(AppUtils.hasCategory(AppUtils.queryLauncherActivitiesForPackage(c, VR, 0).get(0), LAUNCHER));
    }
}
