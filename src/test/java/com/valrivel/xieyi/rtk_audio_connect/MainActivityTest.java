package com.valrivel.xieyi.rtk_audio_connect;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import sim.Headset;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Dart dart = new Dart();

    @Before
    public void setUp() throws Exception {
        Headset.reset();
        Dart.bluetooth(true, true);
    }

    @Test
    public void getBatteryRepliesTheHeadsetLevels() throws Exception {
        Headset.set("batteryL", "55");
        Headset.set("batteryR", "44");
        dart.start();
        Map<?, ?> reply = (Map<?, ?>) dart.call("getBattery", null);
        assertEquals(55, reply.get("batteryL"));
        assertEquals(44, reply.get("batteryR"));
    }
}
