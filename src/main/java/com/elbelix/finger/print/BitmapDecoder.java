package com.elbelix.finger.print;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Turns the module's raw image, one gray level per byte, into a Bitmap. The image is written into
 * the caller's buffer as an 8-bit BMP with a gray palette, which BitmapFactory then decodes.
 */
final class BitmapDecoder {
    private static final int HEADER_SIZE = 14 + 40 + 256 * 4;

    static Bitmap decode(byte[] raw, byte[] buffer, int width, int height) {
        // BMP rows are padded to 4 bytes and stored bottom row first.
        int stride = (width + 3) & ~3;
        int size = HEADER_SIZE + stride * height;
        Arrays.fill(buffer, 0, HEADER_SIZE, (byte) 0);
        buffer[0] = 'B';
        buffer[1] = 'M';
        ByteBuffer header = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN);
        header.putInt(2, size);
        header.putInt(10, HEADER_SIZE);
        header.putInt(14, 40);
        header.putInt(18, width);
        header.putInt(22, height);
        buffer[26] = 1;
        buffer[28] = 8;
        header.putInt(34, stride * height);
        header.putInt(46, 256);
        for (int i = 0; i < 256; i++) {
            buffer[54 + i * 4] = (byte) i;
            buffer[54 + i * 4 + 1] = (byte) i;
            buffer[54 + i * 4 + 2] = (byte) i;
        }
        for (int row = 0; row < height; row++) {
            System.arraycopy(raw, row * width, buffer, HEADER_SIZE + (height - 1 - row) * stride, width);
        }
        return BitmapFactory.decodeByteArray(buffer, 0, size);
    }
}
