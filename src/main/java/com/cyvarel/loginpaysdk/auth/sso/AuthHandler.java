/*
 * Runs the web login and turns the page's final redirect into a LoginCallback result. authorize
 * builds the /authorize url from BASE_URL and AuthInfo, then shows it in a WebView inside a
 * dialog. Any navigation to a url starting with the redirect url is caught, and its query
 * parameters become the Bundle that is passed on. For example, ".../back?access_token=a&open_id=o"
 * completes with those two keys, while "...?error=access_denied" cancels.
 */
package com.cyvarel.loginpaysdk.auth.sso;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyvarel.loginpaysdk.auth.AuthInfo;
import com.cyvarel.loginpaysdk.auth.LoginCallback;
import com.cyvarel.loginpaysdk.exception.PicoDialogException;
import com.cyvarel.loginpaysdk.net.ApiEndpoints;
import com.cyvarel.loginpaysdk.utils.DebugLog;

/**
 * The web login: a dialog with the sign-in server's authorize page for this app. When the page
 * goes to the redirect url, its parameters are the result.
 */
public class AuthHandler {
    private static final String TAG = AuthHandler.class.getSimpleName();

    private final Activity mActivity;
    private final AuthInfo mAuthInfo;

    public AuthHandler(Activity activity, AuthInfo authInfo) {
        mActivity = activity;
        mAuthInfo = authInfo;
    }

    public AuthInfo getAuthInfo() {
        return mAuthInfo;
    }

    /**
     * access_denied from the page or closing the dialog is a cancel, another error an exception,
     * else the token fields (access_token, open_id, refresh_token, expires_in) complete.
     */
    public void authorize(final LoginCallback listener) {
        // BASE_URL is read on each call, so a changed base address applies to the next login.
        String url = Uri.parse(ApiEndpoints.BASE_URL + "/authorize").buildUpon()
                .appendQueryParameter("app_id", mAuthInfo.getAppId())
                .appendQueryParameter("redirect_uri", mAuthInfo.getRedirectUrl())
                .appendQueryParameter("scope", mAuthInfo.getScope())
                .appendQueryParameter("response_type", "token")
                .build().toString();
        final Dialog dialog = new Dialog(mActivity);
        final WebView webView = new WebView(mActivity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // With no redirect url set, every page loads normally and no result is ever
                // delivered; the match is a plain prefix test.
                if (TextUtils.isEmpty(mAuthInfo.getRedirectUrl()) || !url.startsWith(mAuthInfo.getRedirectUrl())) {
                    return false;
                }
                // dismiss, unlike cancel, does not fire the OnCancelListener below, so a delivered
                // result is not followed by onCancel.
                dialog.dismiss();
                Bundle values = new Bundle();
                Uri uri = Uri.parse(url);
                // Only the query string is read; parameters placed after a "#" in the redirect are
                // not.
                for (String name : uri.getQueryParameterNames()) {
                    values.putString(name, uri.getQueryParameter(name));
                }
                String error = values.getString("error");
                DebugLog.info(TAG, "redirect, error: " + error);
                if (error == null) {
                    listener.onComplete(values);
                } else if ("access_denied".equals(error)) {
                    listener.onCancel();
                } else {
                    // -1 marks an error that came from the page rather than from the WebView's
                    // loading.
                    listener.onPicoException(new PicoDialogException(error, -1, url));
                }
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Load failures, such as an unreachable server, close the dialog and report the
                // WebView's code and description.
                dialog.dismiss();
                listener.onPicoException(new PicoDialogException(description, errorCode, failingUrl));
            }
        });
        // Back or a touch outside cancels the dialog, which reports a cancel to the listener.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                listener.onCancel();
            }
        });
        dialog.setContentView(webView);
        dialog.show();
        // The page starts loading only after the dialog is shown.
        webView.loadUrl(url);
    }
}
