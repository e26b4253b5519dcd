/*
 * Picks the asset language from the default locale's language code alone, so every Chinese region
 * gives "zh" and every other language gives "en".
 */
package com.realsil.sdk.support.utilities;

import java.util.Locale;

public class LocaleManager {
    /**
     * The language of the asset folder html-&lt;lang&gt;: "zh" for Chinese locales, else "en".
     */
    public static String getTranslatedAssetLanguage() {
        return "zh".equals(Locale.getDefault().getLanguage()) ? "zh" : "en";
    }
}
