// Stand-in for Realtek's core SDK: WriteLog.
package com.realsil.sdk.core.logger;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * File logger: while started, ZLogger lines of at least the installed priority are appended to
 * files/log/<name>-<day>.log. With retentionDays > 0, start deletes log files older than that.
 */
public class WriteLog {
    private static volatile WriteLog instance;

    private final File mDir;
    private final String mName;
    private final int mLevel;
    private int retentionDays = -1;
    private Writer mWriter;

    private WriteLog(Context context, String name, int level) {
        mDir = new File(context.getFilesDir(), "log");
        mName = name;
        mLevel = level;
    }

    public static void install(Context context, String name, int level) {
        if (instance == null) {
            synchronized (WriteLog.class) {
                if (instance == null) {
                    instance = new WriteLog(context.getApplicationContext(), name, level);
                }
            }
        }
    }

    /** Null until install. */
    public static WriteLog getInstance() {
        return instance;
    }

    public int getRetentionDays() {
        return retentionDays;
    }

    public void setRetentionDays(int days) {
        retentionDays = days;
    }

    public synchronized void startLog() {
        if (mWriter != null) {
            return;
        }
        mDir.mkdirs();
        if (retentionDays > 0) {
            long oldest = System.currentTimeMillis() - retentionDays * 24L * 3600 * 1000;
            File[] files = mDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.lastModified() < oldest) {
                        file.delete();
                    }
                }
            }
        }
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        try {
            mWriter = new FileWriter(new File(mDir, mName + "-" + day + ".log"), true);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized void stopLog() {
        if (mWriter != null) {
            try {
                mWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mWriter = null;
        }
    }

    public synchronized void restartLog() {
        stopLog();
        startLog();
    }

    synchronized void write(int priority, String tag, String msg) {
        if (mWriter == null || priority < mLevel) {
            return;
        }
        try {
            mWriter.write(new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                    + " " + "VVDIWE".charAt(Math.min(priority, 6) - 1) + "/" + tag + ": " + msg + "\n");
            mWriter.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
