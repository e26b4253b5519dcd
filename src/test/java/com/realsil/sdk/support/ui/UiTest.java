/*
 * Robolectric tests for the support UI screens: the help browser, the local info pages, the IC
 * table, the progress and timeout dialogs and the single-choice dialog. Robolectric's WebView does
 * not load or render anything, so the help test plays each page load by hand: it pushes history
 * entries and calls the chrome client's title callback, then checks the toolbar title, link
 * handling and back navigation. The other tests read the HTML each fragment hands to its WebView,
 * or step the main looper with `idle` to fire delayed dismissals and countdown ticks at exact
 * times.
 */
package com.realsil.sdk.support.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.realsil.sdk.core.utility.DependenceManager;
import com.realsil.sdk.support.R;
import com.realsil.sdk.support.RtkSupport;
import com.realsil.sdk.support.utilities.LocaleManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class UiTest {
    /**
     * English help assets as the WebView addresses them; the tests below run with English as the
     * asset language.
     */
    private static final String BASE = "file:///android_asset/html-en/";
    private AppCompatActivity host;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /**
     * Advances the paused main looper by the given milliseconds and runs every task that falls
     * due, so delayed posts fire at exact times.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The navigation (Up) button is the toolbar's first ImageButton child, found by type because
     * it has no id here.
     */
    private static View navButton(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) return toolbar.getChildAt(i);
        }
        throw new AssertionError("no Up button");
    }

    private static String page(Fragment fragment) {
        // Reads the HTML string the fragment passed to its WebView, not a URL, since these pages
        // build their tables in code.
        return shadowOf((WebView) fragment.getView().findViewById(R.id.webview)).getLastLoadData().data;
    }

    @Test
    public void helpShowsTheLanguagePageTitledByItAndWalksBack() throws IOException {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        WebView webView = help.findViewById(R.id.help_contents);
        ShadowWebView web = shadowOf(webView);
        Toolbar toolbar = help.findViewById(R.id.toolbar_actionbar);
        String start = web.getLastLoadedUrl();
        // With no asset extra the help screen opens index.html of the English folder.
        assertEquals(BASE + "index.html", start);
        // Until a page reports its title, the toolbar shows the loading text.
        assertEquals(help.getString(R.string.rtk_title_loading), toolbar.getTitle().toString());
        String html;
        try (InputStream in = help.getAssets().open(start.substring("file:///android_asset/".length()))) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        web.pushEntryToHistory(start);
        // Cuts out the text between the tags, adding 7, the length of "<title>", to skip the
        // opening tag.
        String title = html.substring(html.indexOf("<title>") + 7, html.indexOf("</title>"));
        web.getWebChromeClient().onReceivedTitle(webView, title);
        assertEquals(title, toolbar.getTitle().toString());
        // a followed link stays in the view and in its history
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView, BASE + "pairing.html"));
        web.pushEntryToHistory(BASE + "pairing.html");
        web.getWebChromeClient().onReceivedTitle(webView, "Pairing");
        assertEquals("Pairing", toolbar.getTitle().toString());
        navButton(toolbar).performClick();
        // While there is a page to go back to, Up steps the WebView back instead of leaving.
        assertEquals(1, web.getGoBackInvocations());
        web.pushEntryToHistory(BASE + "pairing.html");
        // The hardware back key behaves the same way and reports the key as handled.
        assertTrue(help.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(2, web.getGoBackInvocations());
        web.getWebChromeClient().onReceivedTitle(webView, "");
        // An empty page title falls back to the fixed help title.
        assertEquals(help.getString(R.string.rtk_title_help), toolbar.getTitle().toString());
        assertFalse(help.isFinishing());
        navButton(toolbar).performClick();
        // With no page left to go back to, Up finishes the activity.
        assertTrue(help.isFinishing());
    }

    @Test
    public void helpPageStaysInsideItsLanguageFolder() throws IOException {
        // A path inside the language folder is kept; a path climbing into another language's
        // folder or a full external URL is replaced by that folder's index page.
        String[][] cases = {{"guide/a.html", BASE + "guide/a.html"},
                {"../html-zh/index.html", BASE + "index.html"}, {"https://example.com/x", BASE + "index.html"}};
        for (String[] c : cases) {
            Intent intent = new Intent().putExtra(HelpActivity.EXTRA_KEY_ASSET_URL, c[0]);
            HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
            assertEquals(c[1], shadowOf((WebView) help.findViewById(R.id.help_contents)).getLastLoadedUrl());
        }
        // Locale.getDefault is global to the JVM, so the test saves it and restores it in the
        // finally block, keeping other tests unaffected.
        Locale saved = Locale.getDefault();
        try {
            Locale.setDefault(Locale.CHINA);
            assertEquals("zh", LocaleManager.getTranslatedAssetLanguage());
            // Opening and closing the asset proves the folder for the chosen language exists.
            host.getAssets().open("html-zh/index.html").close();
            Locale.setDefault(Locale.FRANCE);
            // A language with no translated help folder falls back to "en".
            assertEquals("en", LocaleManager.getTranslatedAssetLanguage());
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    public void localActivityShowsDeviceInfoOrLibraries() {
        LocalActivity device = Robolectric.buildActivity(LocalActivity.class,
                new Intent(RtkSupport.ACTION_LOCAL_DEVICE_INFO)).setup().get();
        Fragment info = device.getSupportFragmentManager().findFragmentByTag(DeviceInfoFragment.TAG);
        assertTrue(page(info).contains("<tr><td>Manufacture</td><td></td><td>" + Build.MANUFACTURER + "</td></tr>"));
        assertEquals(device.getString(R.string.rtk_title_device_info),
                ((Toolbar) device.findViewById(R.id.toolbar_actionbar)).getTitle().toString());

        // A library registered with DependenceManager appears as one table row of group, name and
        // version.
        DependenceManager.getInstance().register(new DependenceManager.DependenceLib("g.test", "lib", "2.0"));
        LocalActivity libs = Robolectric.buildActivity(LocalActivity.class,
                new Intent(RtkSupport.ACTION_LOCAL_DEPENDENCE_INFO)).setup().get();
        Fragment deps = libs.getSupportFragmentManager().findFragmentByTag(DependenceFragment.TAG);
        assertTrue(page(deps).contains("<tr><td>g.test</td><td>lib</td><td>2.0</td></tr>"));
        assertEquals(libs.getString(R.string.rtk_title_dependences_library),
                ((Toolbar) libs.findViewById(R.id.toolbar_actionbar)).getTitle().toString());

        // With Bluetooth reported unsupported, capability rows still render and show NO in red
        // rather than being left out.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        LocalActivity noBluetooth = Robolectric.buildActivity(LocalActivity.class,
                new Intent(RtkSupport.ACTION_LOCAL_DEVICE_INFO)).setup().get();
        assertTrue(page(noBluetooth.getSupportFragmentManager().findFragmentByTag(DeviceInfoFragment.TAG)).contains(
                "<tr><td>Multiple advertisement supported</td><td></td><td><font color=red>NO</font></td></tr>"));
    }

    @Test
    public void icInfoShowsItsTable() {
        IcInfoFragment fragment = IcInfoFragment.newInstance();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        String data = page(fragment);
        assertTrue(data.contains("<tr><td>Bee1</td><td></td><td>RTL8762A</td></tr>"));
        assertTrue(data.contains("<tr><td>BBPro</td><td></td><td>RTL8763B</td></tr>"));
    }

    @Test
    public void processDialogShowsProgressAndCancelsAfterTheDelay() {
        RtkProcessDialog dialog = new RtkProcessDialog(host);
        dialog.setMax(200);
        dialog.setMessage("Loading");
        dialog.setProgress(50);
        dialog.show();
        idle(0);
        ProgressBar bar = dialog.findViewById(R.id.progress);
        TextView number = dialog.findViewById(R.id.progress_number);
        assertEquals(200, bar.getMax());
        assertEquals(50, bar.getProgress());
        // The label shows the progress value itself plus "%", not a share of max, so 50 of 200
        // reads "50%".
        assertEquals("50%", number.getText().toString());
        assertEquals("Loading", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        dialog.setProgress(7);
        idle(0);
        // The number is padded to two characters, so 7 reads " 7%".
        assertEquals(" 7%", number.getText().toString());
        dialog.setMessage("Done", 1000);
        // A message with a delay dismisses the dialog after that many milliseconds: still showing
        // at 999 ms, gone at 1000 ms.
        idle(999);
        assertTrue(dialog.isShowing());
        idle(1);
        assertFalse(dialog.isShowing());
        RtkProcessDialog spinner = new RtkProcessDialog(host);
        spinner.setIndeterminate(true);
        spinner.show();
        // In indeterminate mode the same progress bar spins instead of showing a value.
        assertTrue(((ProgressBar) spinner.findViewById(R.id.progress)).isIndeterminate());
    }

    @Test
    public void timeoutDialogCountsDownTwentySeconds() {
        TimeoutDialog dialog = new TimeoutDialog(host);
        // The first argument is a format with %d for the seconds left; the second replaces it when
        // the countdown ends.
        dialog.setMessage("Wait %d s", "Ready");
        dialog.show();
        TextView message = dialog.findViewById(R.id.message);
        Button button = dialog.findViewById(R.id.button_positive);
        assertEquals("Wait 20 s", message.getText().toString());
        idle(0);
        // The positive button stays disabled for the whole countdown.
        assertFalse(button.isEnabled());
        // the first tick comes a few ms after the start, so it may already read 19
        int left = Integer.parseInt(message.getText().toString().replaceAll("\\D", ""));
        assertTrue(left >= 19);
        idle(5000);
        // Each tick lowers the figure by one per second, so after 5000 ms a start of 19 reads 14.
        assertEquals("Wait " + (left - 5) + " s", message.getText().toString());
        idle((left - 5) * 1000L);
        // Another (left - 5) seconds brings the figure to 0 while the button is still disabled.
        assertEquals("Wait 0 s", message.getText().toString());
        assertFalse(button.isEnabled());
        idle(1000);
        // One more second after 0 shows the final message and enables the button, about 21 seconds
        // after show in all.
        assertEquals("Ready", message.getText().toString());
        assertTrue(button.isEnabled());
        button.performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void singleChoiceHandsTheTappedEntryAndCloses() {
        ArrayList<SingleChoiceDialogFragment.ChoiceEntity> entities = new ArrayList<>();
        entities.add(new SingleChoiceDialogFragment.ChoiceEntity((byte) 1, "One"));
        // An entry can carry a string resource instead of text; the row shows the resolved text,
        // here "OK".
        entities.add(new SingleChoiceDialogFragment.ChoiceEntity((byte) 2, R.string.rtk_ok));
        List<SingleChoiceDialogFragment.ChoiceEntity> picked = new ArrayList<>();
        SingleChoiceDialogFragment fragment = SingleChoiceDialogFragment.getInstance(null, "Pick", entities, picked::add);
        fragment.show(host.getSupportFragmentManager(), SingleChoiceDialogFragment.TAG);
        idle(0);
        assertEquals("Pick", ((TextView) fragment.getDialog().findViewById(R.id.tv_title)).getText().toString());
        RecyclerView list = fragment.getDialog().findViewById(R.id.listview);
        View second = list.getChildAt(1);
        assertEquals("OK", ((TextView) second.findViewById(R.id.name)).getText().toString());
        second.performClick();
        idle(0);
        // Tapping a row hands its own entity to the listener once, then removes the fragment.
        assertEquals(List.of(entities.get(1)), picked);
        assertFalse(fragment.isAdded());
    }
}
