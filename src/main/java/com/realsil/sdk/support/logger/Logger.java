/*
 * Entry point for log sessions in the logger app's provider. newSession inserts a named session at
 * the fixed authority, while openSession rebuilds a session object from a stored Uri without
 * checking that the provider or the row still exists.
 */
package com.realsil.sdk.support.logger;

import android.content.Context;
import android.net.Uri;

/**
 * Opens log sessions in the logger app's content provider.
 */
public class Logger {
    /**
     * Authority of the logger app's content provider.
     */
    private static final Uri AUTHORITY_URI = Uri.parse("content://com.realsil.sdk.logger");

    /**
     * Reopens the session with this Uri; null for a null Uri.
     */
    public static ILogSession openSession(Context context, Uri sessionUri) {
        if (sessionUri == null) {
            return null;
        }
        return new LocalLogSession(context, sessionUri);
    }

    /**
     * Creates a session named profileTitle; null when no logger app's provider answers.
     */
    public static ILogSession newSession(Context context, String profileTitle, String key, String comment) {
        // profileTitle is stored in the row's name column.
        return LocalLogSession.newSession(context, AUTHORITY_URI, profileTitle, key, comment);
    }
}
