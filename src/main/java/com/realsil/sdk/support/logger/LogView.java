/*
 * A scrollable log panel that appends timestamped lines to an inflated edit text. Incoming
 * messages are added as colored HTML and errors get an extra blank line, while outgoing messages
 * are added as plain text.
 */
package com.realsil.sdk.support.logger;

import android.content.Context;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatEditText;

import com.realsil.sdk.support.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogView extends LinearLayout
{
    private final AppCompatEditText tvLog;
    private final SimpleDateFormat sdf;

    public LogView(
            Context context,
            AttributeSet attrs
    ) {
        super(context, attrs);
        // Timestamps look like "13:05:09:042", that is hours, minutes, seconds and milliseconds.
        sdf = new SimpleDateFormat("HH:mm:ss:SSS", Locale.US);
        View view = View.inflate(getContext(), R.layout.rtk_support_view_log, this);
        tvLog = view.findViewById(R.id.tvLog);
        tvLog.setMovementMethod(new ScrollingMovementMethod());
    }

    public void logInError(String msg) {
        // The two <br> tags leave a blank line after each error entry; normal incoming entries use
        // one.
        String text = String.format("<font color=#FE5000>%s >> %s</font><br><br>",
                sdf.format(new Date(System.currentTimeMillis())), msg);
        tvLog.append(Html.fromHtml(text));
    }

    public void logIn(String msg) {
        String text = String.format("<font color=#FFEA00>%s >> %s</font><br>",
                sdf.format(new Date(System.currentTimeMillis())), msg);
        tvLog.append(Html.fromHtml(text));
    }

    public void logOut(String msg) {
        // Outgoing lines skip HTML parsing and end with a plain newline.
        String text = String.format("%s << %s\n", sdf.format(new Date(System.currentTimeMillis())), msg);
        tvLog.append(text);
    }

    public void clear() {
        // Clears the editable text in place, which empties the whole log.
        tvLog.getText().clear();
    }
}
