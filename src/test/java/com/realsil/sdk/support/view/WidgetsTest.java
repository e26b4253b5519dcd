/*
 * Robolectric tests for three support widgets: LogView's timestamped lines and clearing,
 * ComnMenuAdapter's row binding, click callback and list edits, and BaseFragment's toast, keyboard
 * closing and timed progress dialog. Each test starts from a fresh AppCompatActivity built in
 * setUp. The main looper is driven by hand through idle, so layout passes and delayed posts run
 * only when a test asks for them.
 */
package com.realsil.sdk.support.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.realsil.sdk.support.R;
import com.realsil.sdk.support.base.BaseFragment;
import com.realsil.sdk.support.logger.LogView;
import com.realsil.sdk.support.menu.ComnMenu;
import com.realsil.sdk.support.menu.ComnMenuAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * Rebuilt before every test through create, start and resume, so no view or fragment state
     * carries over between tests.
     */
    private AppCompatActivity host;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /**
     * idleFor runs every task that falls due within ms of the looper clock. idle(0) runs only what
     * is already due, such as a pending layout pass.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void logViewAppendsAndClears() {
        LogView log = new LogView(host, null);
        log.logIn("in");
        log.logInError("bad");
        log.logOut("<b>out</b>");
        String text = ((TextView) log.findViewById(R.id.tvLog)).getText().toString();
        // Each line is stamped hours:minutes:seconds:millis. Incoming lines use ">>" and outgoing
        // lines "<<". The error line is followed by an extra empty line, and the HTML given to
        // logOut stays as literal text. The actual text is passed as the failure message so a
        // mismatch shows it.
        assertTrue(text, text.matches("\\d\\d:\\d\\d:\\d\\d:\\d{3} >> in\n"
                + "\\d\\d:\\d\\d:\\d\\d:\\d{3} >> bad\n\n"
                + "\\d\\d:\\d\\d:\\d\\d:\\d{3} << <b>out</b>\n"));
        log.clear();
        assertEquals("", ((TextView) log.findViewById(R.id.tvLog)).getText().toString());
    }

    @Test
    public void menuAdapterShowsRowsAndHandsTheTappedMenu() {
        // The first menu is built without an icon argument and the second with a mipmap icon, so
        // the two rows cover both header cases.
        ComnMenu plain = new ComnMenu("Plain", "", "no icon", Object.class, new Bundle());
        ComnMenu phone = new ComnMenu("Phone", "", "icon", Object.class, new Bundle(), R.mipmap.device_type_phone);
        ArrayList<ComnMenu> menus = new ArrayList<>(List.of(plain, phone));
        ComnMenuAdapter adapter = new ComnMenuAdapter(host, menus);
        List<ComnMenu> picked = new ArrayList<>();
        adapter.setOnAdapterListener(new ComnMenuAdapter.OnAdapterListener() {
            public void onDataSetChanged() {
            }

            public void onItemClick(ComnMenu menu) {
                picked.add(menu);
            }
        });
        RecyclerView list = new RecyclerView(host);
        list.setLayoutManager(new LinearLayoutManager(host));
        list.setAdapter(adapter);
        host.setContentView(list);
        // The RecyclerView creates its rows only in a layout pass, so getChildAt would return null
        // before this idle.
        idle(0);
        // A menu without an icon hides the header as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.ivHeader).getVisibility());
        View row = list.getChildAt(1);
        assertEquals(View.VISIBLE, row.findViewById(R.id.ivHeader).getVisibility());
        assertEquals("Phone", ((TextView) row.findViewById(R.id.tvName)).getText().toString());
        assertEquals("icon", ((TextView) row.findViewById(R.id.tvDesc)).getText().toString());
        // A tap on the row hands that row's bound ComnMenu to onItemClick, which is why picked
        // holds phone alone.
        row.performClick();
        assertEquals(List.of(phone), picked);

        // After both appends the count is still 2. A null and a menu already in the list leave it
        // unchanged.
        adapter.appendEntity(null);
        adapter.appendEntity(plain);
        assertEquals(2, adapter.getItemCount());
        // Index 2 is past the end and leaves the list as it is. Index 0 then drops plain, leaving
        // only phone.
        adapter.removeEntity(2);
        adapter.removeEntity(0);
        assertEquals(List.of(phone), adapter.getEntityList());
        // Out-of-range positions give null instead of throwing: -1 below the start, and 1, one
        // past the single remaining entry.
        assertNull(adapter.getEntity(-1));
        assertNull(adapter.getEntity(1));
        // A null list counts as empty, and the append that follows still works, giving a list with
        // plain alone.
        adapter.setEntityList(null);
        assertEquals(0, adapter.getItemCount());
        adapter.appendEntity(plain);
        assertEquals(List.of(plain), adapter.getEntityList());
    }

    /** A device's input method is active while a view of the app has focus; Robolectric's never is. */
    @Implements(InputMethodManager.class)
    public static class ActiveInputMethod extends ShadowInputMethodManager {
        /**
         * Reporting active lets any isActive check in the code under test go on to hide the
         * keyboard under Robolectric.
         */
        @Implementation
        protected boolean isActive() {
            return true;
        }
    }

    /**
     * The shadow is installed for this test only, so the other tests keep Robolectric's default
     * input method manager.
     */
    @Test
    @Config(shadows = ActiveInputMethod.class)
    public void baseFragmentToastsClosesKeyboardAndTimesOutProgress() {
        EditText edit = new EditText(host);
        host.setContentView(edit);
        BaseFragment fragment = new BaseFragment();
        // commitNow attaches the fragment synchronously, so it already has its activity when
        // showToast runs.
        host.getSupportFragmentManager().beginTransaction().add(fragment, "base").commitNow();
        fragment.showToast("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());

        // The EditText is made the activity's focused view and given the soft keyboard, so
        // closeInputMethod has a visible keyboard to hide.
        shadowOf(host).setCurrentFocus(edit);
        InputMethodManager imm = (InputMethodManager) host.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(edit, 0);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        fragment.closeInputMethod();
        assertFalse(shadowOf(imm).isSoftInputVisible());

        // The dialog times out exactly at its delay. With 1000 ms it is still showing after 999 ms
        // and is dismissed once the last millisecond passes.
        fragment.showProgressBar("Wait", 1000);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        idle(999);
        assertTrue(progress.isShowing());
        idle(1);
        assertFalse(progress.isShowing());
    }
}
