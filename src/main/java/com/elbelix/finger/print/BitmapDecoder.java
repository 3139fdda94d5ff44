package com.elbelix.finger.print;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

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
        putInt(buffer, 2, size);
        putInt(buffer, 10, HEADER_SIZE);
        putInt(buffer, 14, 40);
        putInt(buffer, 18, width);
        putInt(buffer, 22, height);
        buffer[26] = 1;
        buffer[28] = 8;
        putInt(buffer, 34, stride * height);
        putInt(buffer, 46, 256);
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

    private static void putInt(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) (value & 0xFF);
        buffer[offset + 1] = (byte) ((value >> 8) & 0xFF);
        buffer[offset + 2] = (byte) ((value >> 16) & 0xFF);
        buffer[offset + 3] = (byte) ((value >> 24) & 0xFF);
    }
}
