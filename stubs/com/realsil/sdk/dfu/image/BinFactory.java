// Stand-in for Realtek's DFU SDK: BinFactory, which loads an image file.
package com.realsil.sdk.dfu.image;

import com.realsil.sdk.dfu.model.BinInfo;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BinFactory {
    /** An image file starts with its image id (2 bytes) and version (4 bytes), little-endian. */
    public static BinInfo loadImageBinInfo(LoadParams params) throws IOException {
        File file = new File(params.filePath);
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        if (data.length < 6) {
            throw new IOException("not an image file: " + params.filePath);
        }
        ByteBuffer header = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        return new BinInfo(header.getShort() & 0xffff, header.getInt(), data);
    }
}
