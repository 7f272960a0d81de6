// Stand-in for the headset's user-center app, another program on the headset: its bound service
// answers for the user signed in on the sign-in stand-in, and install() puts the app (package,
// signature, OauthActivity, service) on the Robolectric device.
package com.cyvarel.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.cyvarel.loginpaysdk.aidl.PicoSsoService;

/**
 * The user center's SDK service: client type 1 and "token&scope" of the user signed in, or
 * "&scope" when nobody is.
 */
public class UserCenterApp extends PicoSsoService.PicoSsoServiceStub {
    public static final String PACKAGE = "com.cyvarel.usercenter";
    public static final String ACTIVITY = PACKAGE + ".OauthActivity";
    public static final String SERVICE_ACTION = "pico.com.usercenter.service.SDKService";
    public static final String SCOPE = "user_info";
    /** The headset's platform certificate, which the genuine user center is signed with. */
    private static final String PLATFORM_CERT = "3082010a0282010100c0ffee";
    private static final String OTHER_CERT = "3082010a0282010100badbad";

    private final SignInServer mServer;

    public UserCenterApp(SignInServer server) {
        mServer = server;
    }

    @Override
    public int getClientType() {
        return 1;
    }

    @Override
    public String getPackageName() {
        return PACKAGE;
    }

    @Override
    public String getActivityName() {
        return ACTIVITY;
    }

    @Override
    public String getUserToken() {
        String token = mServer.signedInUserToken();
        return (token == null ? "" : token) + "&" + SCOPE;
    }

    /**
     * Installs the user center on the device, signed as the platform ("android") or, with
     * platformSigned false, otherwise; registers its service for the SDK's bind intent.
     */
    public static UserCenterApp install(Application app, SignInServer server, boolean platformSigned) {
        PackageInfo platform = new PackageInfo();
        platform.packageName = "android";
        platform.signatures = new Signature[] {new Signature(PLATFORM_CERT)};
        shadowOf(app.getPackageManager()).installPackage(platform);

        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.signatures = new Signature[] {new Signature(platformSigned ? PLATFORM_CERT : OTHER_CERT)};
        ActivityInfo activity = new ActivityInfo();
        activity.name = ACTIVITY;
        activity.packageName = PACKAGE;
        activity.exported = true;
        activity.applicationInfo = info.applicationInfo;
        info.activities = new ActivityInfo[] {activity};
        shadowOf(app.getPackageManager()).installPackage(info);

        UserCenterApp service = new UserCenterApp(server);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(SERVICE_ACTION).setPackage(PACKAGE), new ComponentName(PACKAGE, PACKAGE + ".SDKService"),
                service);
        return service;
    }
}
