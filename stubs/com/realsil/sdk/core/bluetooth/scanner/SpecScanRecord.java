// Stand-in for Realtek's core SDK: SpecScanRecord.
package com.realsil.sdk.core.bluetooth.scanner;

import android.os.ParcelUuid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Service UUIDs and local name read from the AD structures of an advertising record. */
public class SpecScanRecord {
    private static final long BASE_UUID_LSB = 0x800000805F9B34FBL;

    private final List<ParcelUuid> serviceUuids;
    private final String deviceName;

    private SpecScanRecord(List<ParcelUuid> serviceUuids, String deviceName) {
        this.serviceUuids = serviceUuids;
        this.deviceName = deviceName;
    }

    /** Null when the record lists no service UUID. */
    public List<ParcelUuid> getServiceUuids() {
        return serviceUuids;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Each AD structure is a length byte, a type byte and length - 1 data bytes. Parsing stops at a
     * zero length or a structure that runs past the end. Null for a null record.
     */
    public static SpecScanRecord parseFromBytes(byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }
        List<ParcelUuid> uuids = new ArrayList<>();
        String name = null;
        int pos = 0;
        while (pos < scanRecord.length) {
            int length = scanRecord[pos] & 0xFF;
            if (length == 0 || pos + 1 + length > scanRecord.length) {
                break;
            }
            int type = scanRecord[pos + 1] & 0xFF;
            int start = pos + 2;
            int dataLength = length - 1;
            switch (type) {
                case 0x02:
                case 0x03:
                    parseUuids(scanRecord, start, dataLength, 2, uuids);
                    break;
                case 0x04:
                case 0x05:
                    parseUuids(scanRecord, start, dataLength, 4, uuids);
                    break;
                case 0x06:
                case 0x07:
                    parseUuids(scanRecord, start, dataLength, 16, uuids);
                    break;
                case 0x08:
                case 0x09:
                    name = new String(scanRecord, start, dataLength, StandardCharsets.UTF_8);
                    break;
                default:
                    break;
            }
            pos += 1 + length;
        }
        return new SpecScanRecord(uuids.isEmpty() ? null : uuids, name);
    }

    /** 16- and 32-bit UUIDs sit in the Bluetooth base UUID; all are little-endian. */
    private static void parseUuids(byte[] data, int start, int length, int size, List<ParcelUuid> uuids) {
        ByteBuffer buffer = ByteBuffer.wrap(data, start, length).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.remaining() >= size) {
            if (size == 16) {
                long lsb = buffer.getLong();
                long msb = buffer.getLong();
                uuids.add(new ParcelUuid(new UUID(msb, lsb)));
            } else {
                long value = size == 2 ? buffer.getShort() & 0xFFFFL : buffer.getInt() & 0xFFFFFFFFL;
                uuids.add(new ParcelUuid(new UUID((value << 32) | 0x1000L, BASE_UUID_LSB)));
            }
        }
    }
}
