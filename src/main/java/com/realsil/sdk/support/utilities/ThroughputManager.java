/*
 * Measures one transfer session's byte count and elapsed milliseconds and turns them into an
 * average speed. It also offers static formatters for durations, speeds and sizes. prepare() or
 * start() resets the counters. Each transfer() call adds a buffer's length and stamps endTime.
 * getTransferSpeed() divides the total by endTime minus startTime. sendOver() stamps endTime and
 * replaces the running total with the value from setPacketSize(), so the packet size must be set
 * first for that total to mean anything.
 */
package com.realsil.sdk.support.utilities;

import java.text.DecimalFormat;
import java.util.Locale;

public class ThroughputManager {
    private static final boolean D = false;

    /**
     * Groups thousands and always prints two decimals, so 1234.5 becomes "1,234.50".
     */
    public static DecimalFormat SPEED_FORMAT = new DecimalFormat("###,###,###.00");
    /**
     * Running sum of buffer lengths since the last prepare(), or the packet size after sendOver().
     */
    private long transferSize;
    /**
     * ms
     */
    private long startTime;
    private long endTime;

    private long lastTpTime;
    private long lastTpSize;
    private long packetSize;
    /**
     * Holds a reference to the last buffer given to transfer(); the array is not copied.
     */
    private byte[] bufferData;

    public ThroughputManager() {
        prepare();
    }

    public void prepare() {
        startTime = System.currentTimeMillis();
        transferSize = 0;
        lastTpTime = startTime;
        lastTpSize = 0;
        bufferData = null;
    }

    public void start() {
        prepare();
    }

    public void transfer(byte[] buffer) {
        if (buffer == null) {
            return;
        }
        // While nothing has been counted, the start time moves to this call, so idle time before
        // the first data is left out. Empty buffers keep the total at 0, so the start time keeps
        // moving.
        if (transferSize <= 0) {
            startTime = System.currentTimeMillis();
        }

        endTime = System.currentTimeMillis();
        transferSize = transferSize + buffer.length;

        setBufferData(buffer);
    }

    public void sendOver() {
        endTime = System.currentTimeMillis();
        // This overwrites the accumulated count instead of adding to it.
        transferSize = packetSize;
    }

    public byte[] getBufferData() {
        return bufferData;
    }

    public void setBufferData(byte[] bufferData) {
        this.bufferData = bufferData;
    }

    public long getTransferSize() {
        return transferSize;
    }

    public long getPacketSize() {
        return packetSize;
    }

    public void setPacketSize(long packetSize) {
        this.packetSize = packetSize;
    }

    public long getDeltaTime() {
        // prepare() does not reset endTime, so right after a reset endTime can be older than
        // startTime. The clamp gives 0 there instead of a negative value.
        return Math.max(0, endTime - startTime);
    }

    public float getTransferSpeed() {
        long deltaTime = getDeltaTime();
        if (deltaTime > 0) {
            // The result is bytes per second; for example, 5000 bytes over 2000 ms gives 2500.
            return (transferSize / (float) deltaTime * 1000);
        } else {
            return 0;
        }
    }

    private static final int INDICATE_INTERVAL = 1000;
    private static final int MAX_PACKET_LENGTH = 256;

    /**
     * return nanosecond text
     */
    public static String formatedDurationNano(final long durationNano) {
        // For example, 2500000 ns prints "2.50 msec" and 999999 ns prints "999999 nsec".
        if (durationNano >= 1000000) {
            float ms = durationNano / 1000000f;
            return String.format(Locale.US, "%.2f msec", ms);
        } else {
            return String.format(Locale.US, "%d nsec", durationNano);
        }
    }

    /**
     * return millisecond text
     */
    public static String formatedDurationMilli(final long durationMilli) {
        // For example, 1500 ms prints "1.50 sec" and 999 ms prints "999 msec".
        if (durationMilli >= 1000) {
            float sec = (durationMilli) / 1000f;
            return String.format(Locale.US, "%.2f sec", sec);
        } else {
            return String.format(Locale.US, "%d msec", durationMilli);
        }
    }

    /**
     * Turns a byte count and a duration in milliseconds into a well-formatted
     * speed string with B/s, KB/s or MB/s.
     *
     * @param bytes    number transfered
     * @param duration ms over which this transfer happened
     */
    public static String formatedSpeed(final long bytes, final long duration) {
        if (duration <= 0) {
            return "0 B/s";
        } else if (bytes <= 0) {
            return "0 B/s";
        } else {
            // Units step by 1000. For example, 5000 bytes over
            // 2000 ms is 2500 B/s, printed "2.5 KB/s".
            float bytesPerSecond = ((float) bytes) * 1000f / duration;
            if (bytesPerSecond >= 1000 * 1000) {
                return String.format(Locale.US, "%.2f MB/s", (bytesPerSecond / 1000f / 1000f));
            } else if (bytesPerSecond >= 1000) { // kBps
                return String.format(Locale.US, "%.1f KB/s", (bytesPerSecond / 1000));
            } else { // under 1000Bps
                return String.format(Locale.US, "%d B/s", (long) bytesPerSecond);
            }
        }
    }

    /**
     * return the transfer bytes, KB or MB
     */
    public static String formatedSize(long bytes) {
        // Decimal units are used. 150000 bytes prints "0.15 MB", 500 prints "0.5 KB" and 99 prints
        // "99 B".
        if (bytes >= 100000) {
            float megabytes = bytes / 1000f / 1000f;
            return String.format(Locale.US, "%.2f MB", megabytes);
        } else if (bytes >= 100) {
            float kilobytes = bytes / 1000f;
            return String.format(Locale.US, "%.1f KB", kilobytes);
        } else {
            return String.format(Locale.US, "%d B", bytes);
        }
    }

    /**
     * Formats a duration in milliseconds as readable text.
     */
    public String getWrappedDeltaTime(long time) {
        StringBuilder deltaTime = new StringBuilder();

        // Each branch breaks the time into whole units with division and modulo. For example,
        // 3723004 ms falls in the hour branch and prints "1h 2m 3s 4ms".
        if (time < 1000) {
            deltaTime.append(time).append("ms");
        } else if (time >= 1000 && time < 60000) {
            deltaTime.append(time / 1000).append("s ").append(time % 1000).append("ms");
        } else if (time >= 60000 && time < 60 * 60000) {

            deltaTime.append(time / 60 / 1000).append("m ").append(time % 60000 / 1000).append("s ")
                    .append(time % 1000).append("ms");
        } else if (time >= 3600000 && time < 24 * 3600000) {
            deltaTime.append((time / 60) / 60 / 1000).
                    append("h ").append(time % 3600000 / 60000).append("m ")
                    .append(time % 60000 / 1000).append("s ").append(time % 1000).append("ms");
        } else {
            // Times of 24 hours or more get a day field. For example, 90061001 ms prints "1d 1h 1m
            // 1s 1ms".
            deltaTime.append(((time / 24) / 60) / 60 / 1000).
                    append("d ").append(time % (24 * 3600000) / 3600000).append("h ")
                    .append(time % 3600000 / 60000).append("m ").append(time % 60000 / 1000).append("s ")
                    .append(time % 1000).append("ms");
        }
        return deltaTime.toString();
    }

    /**
     * These are binary multiples of 1024, while the static formatters above divide by 1000.
     */
    public static final long KB = 1024;
    public static final long MB = 1024 * 1024;
    public static final int UNIT_BYTE = 0;
    public static final int UNIT_KB = 1;
    public static final int UNIT_MB = 2;
}
