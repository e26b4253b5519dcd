package com.realsil.sdk.support.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.realsil.sdk.support.R;

import java.text.NumberFormat;

/**
 * AlertDialog with a horizontal progress bar, a progress number, a message and an optional timed
 * cancel. Values set before the views exist are cached in fields and applied in onCreate.
 */
public class RtkProcessDialog extends AlertDialog {

    private boolean mIndeterminate;
    private int mMax;
    private int mProgressVal;
    private String mProgressNumberFormat =  "%1d/%2d";
    private NumberFormat mProgressPercentFormat;

    private static final String PROGRESS_NUMBER_FORMAT = "%2d%%";
    private ProgressBar mProgress;
    private TextView mMessageView;
    private CharSequence mMessage;
    private Handler mViewUpdateHandler;
    private boolean mHasStarted;
    private TextView mProgressNumber;
    private Handler mHideHandler;


    public RtkProcessDialog(Context context) {
        super(context);
    }

    /**
     * Creates a dialog using the given theme.
     */
    public RtkProcessDialog(Context context, int theme) {
        super(context, theme);
    }

    @SuppressWarnings("unused")
    public RtkProcessDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        @SuppressLint("InflateParams") View view = LayoutInflater.from(getContext())
                .inflate(R.layout.rtk_horizontal_progress_dialog, null);

        // Created on the thread running onCreate; it reads the bar's current value when handled,
        // so one message covers any number of changes.
        mViewUpdateHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Update the number and percent
                int progress = mProgress.getProgress();
                // Shows the raw progress value with a percent sign: 5 gives " 5%", 42 gives "42%";
                // it equals a percentage only when max is 100.
                mProgressNumber.setText(String.format(
                        PROGRESS_NUMBER_FORMAT, progress));
            }
        };

        mHideHandler = new Handler();
        mProgress = view.findViewById(R.id.progress);
        mMessageView = view.findViewById(R.id.message);
        mProgressNumber = view.findViewById(R.id.progress_number);
        // Must precede super.onCreate, where AlertDialog installs its content including this view.
        setView(view);
        // Only positive cached values are reapplied; zero leaves the bar's own default.
        if (mMax > 0) {
            setMax(mMax);
        }
        if (mProgressVal > 0) {
            // Written to the bar directly: setProgress only caches until onStart.
            mProgress.setProgress(mProgressVal);
            onProgressChanged();
        }
        if (mMessage != null) {
            setMessage(mMessage);
        }
        setIndeterminate(mIndeterminate);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Progress is written straight to the bar only between onStart and onStop; outside that it
        // is cached.
        mHasStarted = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        mHasStarted = false;
    }

    /**
     * Sets the current progress.
     *
     * @param progress the current progress, a value between 0 and
     * {@link #setMax(int)}
     */
    @SuppressWarnings("unused")
    public void setProgress(int progress) {
        if (mHasStarted) {
            mProgress.setProgress(progress);
            onProgressChanged();
        } else {
            mProgressVal = progress;
        }
    }

    /**
     * Sets the maximum allowed progress value.
     *
     * @param max the maximum progress value
     */
    public void setMax(int max) {
        // A non-null bar means the layout is inflated; before that the value waits for onCreate.
        if (mProgress != null) {
            mProgress.setMax(max);
            onProgressChanged();
        } else {
            mMax = max;
        }
    }

    private void onProgressChanged() {
        // Sends message 0 only if none is pending, so rapid updates collapse into one text
        // refresh.
        if (mViewUpdateHandler != null && !mViewUpdateHandler.hasMessages(0)) {
            mViewUpdateHandler.sendEmptyMessage(0);
        }
    }

    /**
     * @param indeterminate true to enable indeterminate mode, false otherwise
     */
    public void setIndeterminate(boolean indeterminate) {
        if (mProgress != null) {
            mProgress.setIndeterminate(indeterminate);
        } else {
            mIndeterminate = indeterminate;
        }
    }

    /**
     * Sets a message to be displayed in the dialog under the progress bar.
     * This message can be updated at any time.
     * @param message The message to be displayed.
     * 
     */
    @Override
    public void setMessage(CharSequence message) {
        // The bar stands in as the marker that views exist; earlier messages are cached for
        // onCreate.
        if (mProgress != null) {
            mMessageView.setText(message);
        } else {
            mMessage = message;
        }
    }

    /**
     * Sets a message to be displayed in the dialog under the progress bar.
     * This message can be updated at any time.
     * @param message The message to be displayed.
     * @param delayMillis the delay time to cancel this dialog automatically.
     */
    public void setMessage(CharSequence message, long delayMillis) {

        setMessage(message);
        
        // This may run before onCreate has created the handler.
        if(mHideHandler == null){
            mHideHandler = new Handler();
        }
        // Each call posts its own cancel and earlier ones stay queued, so every pending delay
        // still fires.
        mHideHandler.postDelayed(() -> {
            cancel();
        }, delayMillis);
    }
}
