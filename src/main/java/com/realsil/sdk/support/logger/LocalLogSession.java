/*
 * Wraps a content-provider row that stands for one log session. newSession inserts the key,
 * comment and optional name into the authority's session table and keeps the Uri the provider
 * hands back. The entry and content Uris are derived from that Uri by appending path segments.
 * Instances never change; Logger reopens one from a stored Uri through the package-private
 * constructor without touching the provider.
 */
package com.realsil.sdk.support.logger;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

/**
 * A log session kept as a row of a content provider: the session Uri is the one the provider
 * returned for the insert into {@code <authority>/session}.
 */
public class LocalLogSession implements ILogSession {
    private final Context mContext;
    private final Uri mSessionUri;

    LocalLogSession(Context context, Uri sessionUri) {
        mContext = context;
        mSessionUri = sessionUri;
    }

    /**
     * Creates a session in the content provider at the authority; null if it fails.
     */
    public static LocalLogSession newSession(Context context, Uri authority, String key, String comment) {
        return newSession(context, authority, null, key, comment);
    }

    static LocalLogSession newSession(Context context, Uri authority, String name, String key, String comment) {
        ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(authority);
        // A null client means no provider is registered for the authority, so no session is made.
        if (client == null) {
            return null;
        }
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("comment", comment);
        values.put("name", name);
        // Any exception from the insert, or a null Uri from the provider, yields null; the finally
        // block releases the client on every path once it was acquired.
        try {
            Uri uri = client.insert(Uri.withAppendedPath(authority, "session"), values);
            return uri == null ? null : new LocalLogSession(context, uri);
        } catch (Exception e) {
            return null;
        } finally {
            client.release();
        }
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public Uri getSessionUri() {
        return mSessionUri;
    }

    @Override
    public Uri getSessionEntriesUri() {
        return Uri.withAppendedPath(mSessionUri, "log");
    }

    @Override
    public Uri getSessionContentUri() {
        return Uri.withAppendedPath(mSessionUri, "log/content");
    }
}
