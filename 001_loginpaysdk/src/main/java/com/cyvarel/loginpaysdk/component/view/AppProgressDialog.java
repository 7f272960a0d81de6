package com.cyvarel.loginpaysdk.component.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/**
 * The loading dialog shown while a request runs: a spinner the user cannot dismiss.
 */
public class AppProgressDialog extends Dialog {

    public AppProgressDialog(Context context) {
        super(context);
        setCancelable(false);
        setContentView(new ProgressBar(context));
    }
}
