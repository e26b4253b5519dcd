/*
 * Renders a Uri as text for logs. Contact-style schemes have their scheme-specific part masked
 * character by character, web and ftp Uris are cut down to scheme, host and port, and every other
 * Uri prints as scheme plus scheme-specific part.
 */
package com.realsil.sdk.support.impl;

import android.net.Uri;

public class UriImpl {
    /**
     * The Uri as text for logs, with phone numbers and addresses masked and web paths cut; "null"
     * for a null Uri.
     */
    public static String toSafeString(Uri uri) {
        if (uri == null) {
            return "null";
        }
        String scheme = uri.getScheme();
        String ssp = uri.getSchemeSpecificPart();

        if (scheme != null) {
            if (scheme.equalsIgnoreCase("tel") || scheme.equalsIgnoreCase("sip") ||
                    scheme.equalsIgnoreCase("sms") || scheme.equalsIgnoreCase("smsto") ||
                    scheme.equalsIgnoreCase("mailto")) {

                StringBuilder builder = new StringBuilder(64);
                builder.append(scheme);
                builder.append(':');

                if (ssp != null)
                    for (int i = 0; i < ssp.length(); i++) {
                        char c = ssp.charAt(i);
                        if (c == '-' || c == '@' || c == '.')
                            builder.append(c);
                        else
                            builder.append('x');
                    }
                return builder.toString();
            } else if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https") || scheme.equalsIgnoreCase("ftp")) {
                /*scheme:http*/
                ssp = "//" +
                        (uri.getHost() != null ? uri.getHost() : "") +
                        (uri.getPort() != -1 ? ":" + uri.getPort() : "") +
                        "/...";
            }
        }


        StringBuilder builder = new StringBuilder(64);
        // A relative Uri has no scheme, so only its scheme-specific part is printed.
        if (scheme != null) {
            builder.append(scheme);
            builder.append(':');
        }
        if (ssp != null)
            builder.append(ssp);

        return builder.toString();
    }
}
