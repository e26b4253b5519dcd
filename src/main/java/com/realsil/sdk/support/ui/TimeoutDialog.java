/*
 * Shows a modal message whose single button stays disabled during a 20-second countdown. Each
 * onStart starts a fresh VerifyCountDownTimer, and its ticks rewrite the message from tickText
 * with the seconds left while keeping the button disabled. onFinish shows finishText and enables
 * the button, and pressing it cancels the dialog. onStop cancels the timer, so hiding and
 * reshowing the dialog restarts the full countdown. setMessage has to be called before the dialog
 * starts for its texts to appear.
 */
package com.realsil.sdk.support.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.support.R;

import java.util.Locale;

public class TimeoutDialog extends AlertDialog {

    /**
     * Countdown length in milliseconds; onStart shows it as 20 seconds before the first tick.
     */
    private static final int COUNT_DOWN_TIMEOUT = 20000;

    private VerifyCountDownTimer countDownTimer = null;

    private Handler mHideHandler;
    private Handler mViewUpdateHandler;
    private boolean mHasStarted;

    private TextView mMessageView;
    private Button btnPositive;

    private String tickText;
    private String finishText;

    public TimeoutDialog(Context context) {
        super(context);
    }

    public TimeoutDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public TimeoutDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @SuppressLint("InflateParams")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        mHideHandler = new Handler();
        final View view = inflater.inflate(R.layout.rtk_timeout_dialog, null);
        mMessageView = view.findViewById(R.id.message);
        btnPositive = view.findViewById(R.id.button_positive);
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        // The custom view is set before super.onCreate because AlertDialog builds its content from
        // whatever view is set at that point.
        setView(view);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        mHasStarted = true;

        if(TextUtils.isEmpty(tickText)){
            mMessageView.setText(null);
        }else{
            // tick text shows the remaining time in seconds
            mMessageView.setText(String.format(tickText, COUNT_DOWN_TIMEOUT / 1000));
        }

        // Any timer left from an earlier start is cancelled first, so two countdowns never write
        // to the same views.
        if (null != countDownTimer) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        // Ticks arrive about once per second.
        countDownTimer = new VerifyCountDownTimer(COUNT_DOWN_TIMEOUT, 1000);
        countDownTimer.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (null != countDownTimer) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        // Cancelling the timer means no tick or finish callback runs while the dialog is stopped.
        mHasStarted = false;
    }

    public void setMessage(String tickText, String finishText){
        this.tickText=tickText;
        this.finishText=finishText;
    }

    public class VerifyCountDownTimer extends CountDownTimer {

        public VerifyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long l) {
            try {
                // tickText needs a format specifier that accepts a long. l is truncated to whole
                // seconds, so 19600 ms left shows as 19. A null tickText makes format throw, and
                // the exception is caught and logged.
                mMessageView.setText(String.format(Locale.US, tickText, l / 1000));
                // Disabling the button on every tick keeps it off from the first tick until
                // onFinish.
                btnPositive.setEnabled(false);
            } catch (Exception e) {
                ZLogger.e(e.toString());
            }
        }

        @Override
        public void onFinish() {
            try {
                mMessageView.setText(finishText);
                // The button becomes usable only here, after the full countdown has run.
                btnPositive.setEnabled(true);
            } catch (Exception e) {
                ZLogger.e(e.toString());
            }
        }
    }
}
