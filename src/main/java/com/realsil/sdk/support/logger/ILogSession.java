/*
 * Gives the context and the session, entries and content URIs of one log session.
 */
package com.realsil.sdk.support.logger;

import android.content.Context;
import android.net.Uri;

public interface ILogSession
{
    Context getContext();

    Uri getSessionUri();

    Uri getSessionEntriesUri();

    Uri getSessionContentUri();
}
