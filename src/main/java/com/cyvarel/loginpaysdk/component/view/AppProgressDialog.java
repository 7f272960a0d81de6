package com.cyvarel.loginpaysdk.component.view;

import android.app.Dialog;
import android.content.Context;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.cyvarel.loginpaysdk.utils.DebugLog;

/**
 * The loading dialog shown while a request runs: a spinner the user cannot dismiss.
 */
public class AppProgressDialog extends Dialog {

    public AppProgressDialog(Context context) {
        super(context);
        // Back presses and taps outside never close the spinner; only the code that showed it can
        // dismiss it.
        setCancelable(false);
        setContentView(new ProgressBar(context));
    }

    /**
     * Built on the application context, as PicoPay builds it, the dialog gets no window token on a
     * device; the spinner is then left out and the request goes on.
     */
    @Override
    public void show() {
        // A BadTokenException is only logged, so show() never throws for a missing window.
        try {
            super.show();
        } catch (WindowManager.BadTokenException e) {
            DebugLog.info("AppProgressDialog", "no window for the loading dialog: " + e.getMessage());
        }
    }
}
