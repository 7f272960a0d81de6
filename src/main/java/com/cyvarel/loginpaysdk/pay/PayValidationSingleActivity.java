/*
 * Shows the confirm screen and reports the user's choice to PicoPay's inner callback. Confirm
 * sends true; cancel and back both send false, and the screen closes after any of them.
 */
package com.cyvarel.loginpaysdk.pay;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Asks the user to confirm a payment of the "sum" extra. Confirm places the order, cancel or back
 * reports the cancel; either way the screen closes.
 */
public class PayValidationSingleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);

        TextView tip = new TextView(this);
        // The tip text comes from PayRequester.getConsumeTip; if the intent carries no "sum"
        // extra, null is passed to it.
        tip.setText(PayRequester.getConsumeTip(getIntent().getStringExtra("sum")));
        layout.addView(tip);

        addButton(layout, "确认", true);
        addButton(layout, "取消", false);
        setContentView(layout);
    }

    private void addButton(LinearLayout layout, String text, final boolean confirmed) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer(confirmed);
            }
        });
        layout.addView(button);
    }

    @Override
    public void onBackPressed() {
        // super is not called; answer both reports the cancel and finishes the activity.
        answer(false);
    }

    private void answer(boolean confirmed) {
        // The callback is looked up when the user answers, not when the screen opens; if none is
        // set the answer is dropped, but the screen still closes.
        PicoPay.ValidationCallback callback = PicoPay.getInstance(this).getInnerCallBack();
        if (callback != null) {
            callback.onValidationResult(confirmed);
        }
        finish();
    }
}
