/*
 * Shows bundled HTML help pages in a WebView, taken from a per-language asset folder chosen by
 * LocaleManager. onCreate accepts an optional relative page from the intent and keeps it only if
 * it resolves inside that folder; otherwise index.html opens. Links open inside the same WebView,
 * and the toolbar title follows each page's title. The toolbar's up button and the back key both
 * step back through the WebView history before leaving the activity. The history is saved and
 * restored when the activity is recreated.
 */
package com.realsil.sdk.support.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import com.realsil.sdk.support.R;
import com.realsil.sdk.support.base.BaseActivity;
import com.realsil.sdk.support.utilities.LocaleManager;

import java.net.URI;
import java.net.URISyntaxException;

public final class HelpActivity extends BaseActivity{
    /**
     * The extra holds a page path relative to BASE_URL, such as a page name inside the help
     * folder.
     */
    public static final String EXTRA_KEY_ASSET_URL = "url";

    /**
     * A static final initialiser runs once when the class is initialised, so the asset language is
     * fixed from then on.
     */
    private static final String BASE_URL =
            "file:///android_asset/html-"+ LocaleManager.getTranslatedAssetLanguage()+"/";
    private WebView webView;

    private String assetUrl = "index.html";
    private Toolbar mToolbar;
    private boolean isLoadUrl = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rtk_activity_help);

        Intent intent = getIntent();
        if(null!=intent){
            String url = intent.getStringExtra(EXTRA_KEY_ASSET_URL);
            // keep the default page when no asset url is given
            if (url != null && isWithinBaseUrl(url)) {
                assetUrl = url;
            }
        }

        mToolbar = findViewById(R.id.toolbar_actionbar);
        mToolbar.setTitle(R.string.rtk_title_loading);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mToolbar.setNavigationOnClickListener(v -> {
            // Up first walks back through the visited help pages. Only when no history is left
            // does it leave the activity.
            if(webView.canGoBack()){
                isLoadUrl = false;
                webView.goBack();
            }else {
                onBackPressed();
            }
        });

        webView = findViewById(R.id.help_contents);
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // A page without a title falls back to the generic help title instead of keeping
                // the loading title.
                if(!TextUtils.isEmpty(title)){
                    mToolbar.setTitle(title);
                }else{
                    mToolbar.setTitle(R.string.rtk_title_help);
                }
            }
        });

        // On recreation, the saved history and page are restored instead of reopening the start
        // page.
        if (savedInstanceState == null) {
            webView.loadUrl(BASE_URL+assetUrl);
        } else {
            webView.restoreState(savedInstanceState);
        }
    }

    private static boolean isWithinBaseUrl(String url) {
        try {
            // Input is resolved against the base and normalised, so dot-dot segments collapse
            // before the prefix check. For example, ../index.html ends up one folder above the
            // language folder and fails. An absolute URL with another scheme or path fails too.
            URI resolved = new URI(BASE_URL).resolve(url).normalize();
            // resolve writes "file:///" as "file:/", so the prefix is resolved the same way.
            return resolved.toString().startsWith(new URI(BASE_URL).resolve(".").toString());
        } catch (IllegalArgumentException | URISyntaxException e) {
            // Malformed input is rejected, so onCreate keeps index.html.
            return false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key behaves like the toolbar's up button: history first, then the default
        // handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This pairs with restoreState in onCreate.
        webView.saveState(outState);
    }
}
