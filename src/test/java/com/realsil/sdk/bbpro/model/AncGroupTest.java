/*
 * Checks how an ANC group is parsed and that it survives being written to a Parcel and read back.
 * The device case takes its bytes from the simulated headset's state, and the header rules use raw
 * byte arrays.
 */
package com.realsil.sdk.bbpro.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sim.Headset;

@RunWith(RobolectricTestRunner.class)
public class AncGroupTest {
    private static AncGroup roundTrip(AncGroup group) {
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(group, 0);
        // The read position must be rewound to 0 before reading back what was just written.
        parcel.setDataPosition(0);
        AncGroup copy = parcel.readParcelable(AncGroup.class.getClassLoader());
        parcel.recycle();
        return copy;
    }

    @Test
    public void deviceGroupSurvivesAParcel() {
        Headset.reset();
        Headset.set("ancOn", "1");
        Headset.set("ancGroup", "2");
        AncGroup group = roundTrip(new DeviceInfo().getAncGroup());
        assertEquals(1, group.getStatus());
        assertEquals(2, group.getActiveGroupIndex());
        assertEquals(3, group.getGroupNum());
        assertArrayEquals(new byte[]{0, 1, 2}, group.getGroupSenario());
        assertEquals(group.toString(), new DeviceInfo().getAncGroup().toString());
    }

    @Test
    public void headerRules() {
        // Three bytes are too few and give null. In the four-byte case the last two bytes read
        // unsigned, 0x80 as 128 and 0xFF as 255. With nothing after the header there is no
        // scenario array, even though 255 groups are claimed.
        assertNull(AncGroup.builder(new byte[]{1, 0, 0}));
        AncGroup bare = AncGroup.builder(new byte[]{1, 0, (byte) 0x80, (byte) 0xFF});
        assertEquals(128, bare.getActiveGroupIndex());
        assertEquals(255, bare.getGroupNum());
        assertNull(bare.getGroupSenario());
        assertFalse(bare.isSenarioSupported());
        assertNull(roundTrip(bare).getGroupSenario());
    }
}
