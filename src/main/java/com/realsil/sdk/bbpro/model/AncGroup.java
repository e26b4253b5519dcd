/*
 * Holds a group report decoded from a raw byte payload: type, status, active group index, group
 * count and an optional trailing array of per-group scenario bytes. builder parses the payload,
 * and the getters expose the fields, with getSenario guarding against missing data and bad
 * indices. Instances cross Android component boundaries through Parcel, so writeToParcel and the
 * private Parcel constructor must keep the same field order.
 */
package com.realsil.sdk.bbpro.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.realsil.sdk.core.utility.DataConverter;

public final class AncGroup implements Parcelable {
    public static final byte INVALID_SENARIO = (byte) 0xff;
    public byte type;
    public byte status;
    public int activeGroupIndex;
    public int groupNum;
    public byte[] groupSenario;

    /**
     * Byte 0 is the type, byte 1 the status, byte 2 the active index, byte 3 the group count, and
     * any remaining bytes are scenarios. For example, {1,0,2,3,5,6,7} gives active index 2, three
     * groups and scenario {5,6,7}. Fewer than four bytes returns null.
     */
    public static AncGroup builder(byte[] data) {
        if (data.length < 4) {
            return null;
        }
        byte type = data[0];
        byte status = data[1];
        // Masking with 0xff reads the byte as unsigned, so 0xff becomes 255 rather than -1.
        int activeGroupIndex = data[2] & 0xff;
        int groupNum = data[3] & 0xff;
        byte[] groupSenario = null;
        // With exactly four bytes, groupSenario stays null rather than becoming an empty array,
        // and isSenarioSupported then reports false.
        if (data.length - 4 > 0) {
            groupSenario = new byte[data.length - 4];
            System.arraycopy(data, 4, groupSenario, 0, groupSenario.length);
        }
        return new AncGroup(type, status, activeGroupIndex, groupNum, groupSenario);
    }

    public int getActiveGroupIndex() {
        return activeGroupIndex;
    }

    public int getGroupNum() {
        return groupNum;
    }

    public byte[] getGroupSenario() {
        return groupSenario;
    }

    /**
     * Returns 0 both when no scenario data exists and when the index falls outside the array, so
     * callers cannot tell either case from a stored zero.
     */
    public byte getSenario(int groupIndex) {
        if (groupSenario == null) {
            return 0;
        }
        if (groupIndex < 0 || groupIndex >= groupSenario.length) {
            return 0;
        }
        return groupSenario[groupIndex];
    }

    public byte getStatus() {
        return status;
    }

    public boolean isSenarioSupported() {
        return groupSenario != null && groupSenario.length > 0;
    }

    @Override
    public String toString() {
        final StringBuilder result = new StringBuilder();
        result.append("type=");
        result.append(type);
        result.append(", status=");
        result.append(status);
        result.append(", activeGroupIndex=");
        result.append(activeGroupIndex);
        result.append(", groupNum=");
        result.append(groupNum);
        result.append(", groupSenario=");
        result.append(DataConverter.bytes2Hex(groupSenario));
        return result.toString();
    }

    public static final Creator<AncGroup> CREATOR = new Creator<AncGroup>() {
        @Override
        public AncGroup createFromParcel(Parcel source) {
            return new AncGroup(source);
        }

        @Override
        public AncGroup[] newArray(int size) {
            return new AncGroup[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(this.type);
        dest.writeByte(this.status);
        dest.writeInt(this.activeGroupIndex);
        dest.writeInt(this.groupNum);
        // writeByteArray and createByteArray carry a null array through as null, so a missing
        // scenario survives parceling.
        dest.writeByteArray(this.groupSenario);
    }

    public AncGroup(byte type, byte status, int activeGroupIndex, int groupNum, byte[] groupSenario) {
        this.type = type;
        this.status = status;
        this.activeGroupIndex = activeGroupIndex;
        this.groupNum = groupNum;
        this.groupSenario = groupSenario;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one order without the
     * other misreads every later field.
     */
    private AncGroup(Parcel in) {
        this.type = in.readByte();
        this.status = in.readByte();
        this.activeGroupIndex = in.readInt();
        this.groupNum = in.readInt();
        this.groupSenario = in.createByteArray();
    }
}
