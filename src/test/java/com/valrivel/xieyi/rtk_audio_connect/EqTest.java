/*
 * Robolectric tests for EqRepository, which decodes the hex EQ data stored in an EqIndexEntity,
 * and for EqIndexAdapter, which sorts its entries and keeps one checked. setUp builds a plain
 * Activity, initializes EqModelClient so that getInstance works in the tests, and attaches the
 * adapter to a RecyclerView. The adapter's listener logs each callback into told. rows() runs
 * pending layout and reads each row's text and checked state.
 */
package com.valrivel.xieyi.rtk_audio_connect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.realsil.sdk.bbpro.equalizer.AudioEq;
import com.realsil.sdk.bbpro.equalizer.EqModelClient;
import com.realsil.sdk.bbpro.equalizer.EqWrapper;
import com.realsil.sdk.core.utility.DataConverter;
import com.valrivel.xieyi.rtk_audio_connect.database.EqIndexEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EqTest {
    /**
     * Callbacks in order. A click logs the clicked nickname together with the adapter's current
     * entry at the moment of the callback.
     */
    private final List<String> told = new ArrayList<>();
    private Activity activity;
    private RecyclerView list;
    private EqIndexAdapter adapter;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        EqModelClient.initialize(activity);
        list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // The adapter starts with no list, and each test supplies its own through setEntityList.
        adapter = new EqIndexAdapter(activity, null);
        adapter.setOnAdapterListener(new EqIndexAdapter.OnAdapterListener() {
            @Override
            public void onItemClick(EqIndexEntity e) {
                told.add("click " + e.getNickName() + " " + adapter.getCurEqIndex().getNickName());
            }

            @Override
            public void onDataSetChanged() {
                told.add("changed");
            }
        });
        list.setAdapter(adapter);
        activity.setContentView(list);
    }

    private static EqIndexEntity entity(int index, byte sampleRate, String defaultHex, String customizeHex) {
        // Only index and sample rate vary between test entities. The nickname is "eq" followed by
        // the index, which is what the rows show.
        return new EqIndexEntity("A", 0, index, "eq" + index, sampleRate, defaultHex, customizeHex);
    }

    /** The rows as shown, the checked one in brackets. */
    private String rows() {
        // Runs the layout the adapter's last change requested, so the children match the data.
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            CheckedTextView row = (CheckedTextView) list.getChildAt(i);
            // For example "eq0 [eq1] eq2" when the entry with index 1 is the checked one.
            sb.append(row.isChecked() ? "[" + row.getText() + "] " : row.getText() + " ");
        }
        return sb.toString().trim();
    }

    @Test
    public void repositoryDecodesTheStoredHex() {
        List<EqWrapper> flat = EqModelClient.getInstance().calculateEqWrapper(0, 1, new double[]{0}, new double[]{1000}, new double[]{1});
        List<EqWrapper> custom = EqModelClient.getInstance().calculateEqWrapper(1.5, 2,
                new double[]{3, -2.5}, new double[]{100, 8000}, new double[]{0.7, 1.41});
        // The sample rate and both hex strings all come from the wrapper at position 1 of each
        // list, so the rate and the data match.
        EqIndexEntity e = entity(0, custom.get(1).getSampleRate(),
                DataConverter.bytes2Hex(flat.get(1).getEqData()), DataConverter.bytes2Hex(custom.get(1).getEqData()));
        AudioEq customize = EqRepository.INSTANCE.getCustomizeAudioEq(e); // the whole curve: it encodes back the same
        // Decoding and then encoding again must give back the exact stored hex.
        assertEquals(e.getCustomizeEqData(),
                DataConverter.bytes2Hex(EqModelClient.getInstance().calculateEqWrapper(customize).get(1).getEqData()));
        AudioEq defaults = EqRepository.INSTANCE.getDefaultAudioEq(e);
        // The default data was built with a single stage at 1000, and it decodes back to that.
        assertEquals(1, defaults.getStageNum());
        assertArrayEquals(new double[]{1000}, defaults.getFreq(), 0);
    }

    @Test
    public void dataThatDoesNotDecodeGivesAnEmptyAudioEq() {
        // The baseline is what a freshly constructed AudioEq prints.
        String empty = new AudioEq().toString();
        // Data built from the wrapper at position 0 but stored under rate 1, so rate and data
        // disagree.
        String otherRate = DataConverter.bytes2Hex(EqModelClient.getInstance()
                .calculateEqWrapper(0, 1, new double[]{2}, new double[]{500}, new double[]{1}).get(0).getEqData());
        // Each case must fail to decode: the rate mismatch, empty text, "0G" with a non-hex digit,
        // "123" with an odd number of digits, and "00" as a single byte. Both the default and the
        // customized side must then give the empty AudioEq.
        for (EqIndexEntity e : Arrays.asList(entity(0, (byte) 1, otherRate, otherRate), entity(0, (byte) 0, "", "0G"),
                entity(0, (byte) 0, "123", "00"))) {
            assertEquals(empty, EqRepository.INSTANCE.getCustomizeAudioEq(e).toString());
            assertEquals(empty, EqRepository.INSTANCE.getDefaultAudioEq(e).toString());
        }
    }

    @Test
    public void adapterShowsSortedEntriesAndSelectsOnClick() {
        // Entries arrive as 2, 0, 1 with current index 1. They are shown sorted by index, with the
        // entry of index 1 checked.
        adapter.setEntityList(new ArrayList<>(Arrays.asList(entity(2, (byte) 0, "", ""),
                entity(0, (byte) 0, "", ""), entity(1, (byte) 0, "", ""))), 1);
        assertEquals("eq0 [eq1] eq2", rows());
        // After sorting, child 2 is eq2. The log shows the current entry already moved to eq2 when
        // onItemClick runs, and one "changed" from the earlier setEntityList.
        list.getChildAt(2).performClick();
        assertEquals("eq0 eq1 [eq2]", rows());
        assertEquals(Arrays.asList("changed", "click eq2 eq2"), told);
    }

    @Test
    public void adapterSelectsNothingWithoutAMatch() {
        // No entry has index 2, so rows show sorted with nothing checked and the current entry is
        // null. A null list then clears the rows. Each setEntityList fires exactly one
        // onDataSetChanged.
        adapter.setEntityList(new ArrayList<>(Arrays.asList(entity(3, (byte) 0, "", ""), entity(1, (byte) 0, "", ""))), 2);
        assertEquals("eq1 eq3", rows());
        assertNull(adapter.getCurEqIndex());
        adapter.setEntityList(null, 1);
        assertEquals("", rows());
        assertEquals(Arrays.asList("changed", "changed"), told);
    }
}
