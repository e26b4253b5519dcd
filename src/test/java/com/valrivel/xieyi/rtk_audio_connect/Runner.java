/*
 * Runs a script of channel calls against the app and the simulated headset, printing as it goes.
 * Lines come from the file named by the script system property. The app is started lazily at the
 * first line that is neither "headset" nor "mic", so those lines can set up the device and
 * microphone first. Each line is echoed and run as a step; failures print and the script goes on.
 * A step is wait, headset, mic or open, or otherwise a channel call whose argument is parsed as
 * JSON when it looks like JSON.
 */
package com.valrivel.xieyi.rtk_audio_connect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import sim.Headset;

/**
 * The start: launches the app from the manifest's launcher intent with Bluetooth on and the
 * simulated headset bonded and connected, then plays the Dart side from the script file given as
 * -Dscript (see README). Pushes and the headset's log lines are printed as they happen.
 */
@RunWith(RobolectricTestRunner.class)
public class Runner {
    /**
     * Holds the real standard output, which is where pushes, replies and the filtered log lines
     * go.
     */
    private final PrintStream out = System.out;
    private final Dart dart = new Dart();

    @Test
    public void run() throws Exception {
        // Only the println(String) overload is filtered. It passes on just debug lines tagged with
        // Headset.TAG, so the app's other log output is dropped.
        ShadowLog.stream = new PrintStream(out, true) {
            @Override
            public void println(String line) {
                if (line.startsWith("D/" + Headset.TAG + ":")) {
                    super.println(line);
                }
            }
        };
        dart.echo = out;
        // Without -Dscript, the path is null and Paths.get throws before any line runs.
        List<String> script = Files.readAllLines(Paths.get(System.getProperty("script")));
        for (String line : script) {
            // Blank and comment lines are skipped before the launch check, so they never start the
            // app.
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            // Launches only once, since start sets dart.activity. Headset and mic lines before
            // that configure the device ahead of launch.
            if (dart.activity == null && !line.startsWith("headset ") && !line.startsWith("mic ")) {
                Dart.bluetooth(true, true);
                dart.start();
            }
            out.println(line);
            // Catching Throwable lets exceptions and assertion errors alike print as "! ..." and
            // the next line still runs.
            try {
                step(line.trim());
            } catch (Throwable e) {
                out.println("! " + e);
            }
        }
    }

    private void step(String line) throws Exception {
        // Splits only at the first space, so rest keeps any spaces in a JSON argument or path.
        // rest is null when a line has no argument.
        String[] words = line.split(" ", 2);
        String rest = words.length > 1 ? words[1].trim() : null;
        switch (words[0]) {
            case "wait":
                // Waits in 50 ms slices of real sleep plus looper time. For example, "wait 120"
                // runs slices of 50, 50 and 20.
                for (long left = Long.parseLong(rest); left > 0; left -= 50) {
                    Thread.sleep(Math.min(50, left));
                    dart.idle(Math.min(50, left));
                }
                break;
            case "headset":
                // Splits at the first "=", so a value may itself contain "=". A line without "="
                // throws, and the error is printed.
                String[] pair = rest.split("=", 2);
                Headset.set(pair[0].trim(), pair[1].trim());
                break;
            case "mic":
                byte[] pcm = Files.readAllBytes(Paths.get(rest));
                // A WAV file's samples follow its 44-byte header.
                Dart.mic(new String(pcm, 0, Math.min(4, pcm.length)).equals("RIFF") ? Arrays.copyOfRange(pcm, 44, pcm.length) : pcm);
                break;
            case "open":
                open(rest);
                break;
            default:
                // Prints "< method -> reply". The idle(0) after it runs whatever the handler
                // posted to the main looper.
                out.println("< " + words[0] + " -> " + dart.call(words[0], rest == null ? null : argument(rest)));
                dart.idle(0);
        }
    }

    /** A JSON value, or the text itself (a path, say). */
    private static Object argument(String text) throws Exception {
        // Text starting with a minus sign, a digit, a quote, "[" or "{", or exactly true or false,
        // is parsed as JSON. For example "3" becomes the number 3, while "/data/a.bin" stays text.
        // A line that starts like JSON but doesn't parse throws, and the error is printed.
        return text.matches("[-\\d\"\\[{].*|true|false") ? plain(new JSONTokener(text).nextValue()) : text;
    }

    /**
     * Recursively turns JSON objects into LinkedHashMaps in key iteration order and arrays into
     * Lists, so the handler gets plain Java collections. Other values are returned as they are.
     */
    private static Object plain(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(plain(((JSONArray) json).get(i)));
            }
            return list;
        }
        return json;
    }

    /** Starts a screen by intent action or class, as an app would, and prints the texts it shows. */
    private void open(String target) throws Exception {
        // A target containing ".action." is used as an intent action. Anything else is loaded as
        // an activity class name.
        Intent intent = target.contains(".action.") ? new Intent(target)
                : new Intent(dart.activity, Class.forName(target));
        dart.activity.startActivity(intent);
        // Robolectric only records the started intent. The activity it resolves to is therefore
        // looked up and built here, then set up by hand.
        Intent started = shadowOf(dart.activity).getNextStartedActivity();
        String name = dart.activity.getPackageManager().resolveActivity(started, 0).activityInfo.name;
        Activity screen = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), started).setup().get();
        dart.idle(100);
        out.println("[" + screen.getTitle() + "]");
        print(screen.getWindow().getDecorView());
    }

    private void print(View view) {
        // Views that are not VISIBLE are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            ShadowWebView web = shadowOf((WebView) view);
            // For loaded data, every tag becomes a space and runs of spaces collapse to one. A
            // WebView that loaded a URL prints the URL instead.
            out.println(web.getLastLoadData() != null
                    ? web.getLastLoadData().data.replaceAll("<[^>]*>", " ").replaceAll(" {2,}", " ")
                    : web.getLastLoadedUrl());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
