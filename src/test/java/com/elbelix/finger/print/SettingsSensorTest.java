/*
 * Checks the Device's direct calls over USB: image transfer into bitmaps, module parameters, the
 * identity strings, and the sensor's finger detection, capture, image upload and download and
 * light control. assertShows compares sampled pixels. recvBitmap expects a fresh recorder to see
 * exactly start, end and one bitmap.
 */
package com.elbelix.finger.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;

public class SettingsSensorTest extends UsbModuleTestBase {

    private Bitmap recvBitmap() throws InterruptedException {
        device.recvBitmap(recorder);
        recorder.await("bitmap", "failed");
        // Holds only on the inherited recorder's first use, since it compares the whole event
        // list.
        assertEquals("[startrecv, endrecv, bitmap]", recorder.events.toString());
        return recorder.bitmaps.get(0);
    }

    private static void assertShows(byte[] pixels, int width, int height, Bitmap bitmap) {
        assertEquals(width, bitmap.getWidth());
        assertEquals(height, bitmap.getHeight());
        // Every 7th row and every 5th column is sampled; & 0xFF compares the gray byte with the
        // low, blue channel of the pixel.
        for (int y = 0; y < height; y += 7) {
            for (int x = 0; x < width; x += 5) {
                assertEquals(pixels[y * width + x] & 0xFF, bitmap.getPixel(x, y) & 0xFF);
            }
        }
    }

    @Test
    public void recvBitmapShowsTheFingersGrayLevels() throws InterruptedException {
        // 256x288 is 73728 bytes, which come over USB in two halves.
        assertShows(FINGER, 256, 288, recvBitmap());
    }

    @Test
    public void smallerImageComesInOneRead() throws InterruptedException {
        byte[] pixels = Recorder.finger(90, 70, 3);
        module.putFinger(90, 70, pixels);
        assertShows(pixels, 90, 70, recvBitmap());
    }

    @Test
    public void settingsAndIdentityComeBackAsSet() throws InterruptedException {
        // The image's second half stays in the commander's buffer that the strings are read from.
        recvBitmap();
        assertTrue(device.setParam(3, 0x12345678));
        assertEquals(0x12345678, device.getParam(3));
        assertEquals("Fingerprint module stand-in (" + CAPACITY + "fp)", device.getDeviceInfo());
        assertTrue(device.setIdNote(2, "left thumb"));
        String note = device.getIdNote(2);
        // The note comes back padded to 64 characters, so only its trimmed form equals what was
        // set.
        assertEquals("left thumb", note.trim());
        assertEquals(64, note.length());
        assertTrue(device.setModuleSn("SN-0042"));
        String sn = device.getModuleSn();
        // Likewise, the serial number comes back as 16 characters.
        assertEquals("SN-0042", sn.trim());
        assertEquals(16, sn.length());
    }

    @Test
    public void sensorDetectsCapturesUploadsAndLights() {
        assertTrue(device.detectFinger());
        assertTrue(device.getBitmap());
        // 102400 bytes hold a 256x288 image of 73728 bytes with room to spare.
        byte[] data = new byte[102400];
        int[] width = new int[1];
        int[] height = new int[1];
        // 0 is success; the width and height of the held image come back through the one-element
        // arrays.
        assertEquals(0, device.upLoadBitmap(0, data, width, height));
        assertEquals(256, width[0]);
        assertEquals(288, height[0]);
        assertEquals(FINGER[50000], data[50000]);
        assertEquals(0, device.downLoadBitmap(data, 256, 288));

        assertTrue(device.sledCtrl(1));
        assertTrue(module.isLightOn());
        assertTrue(device.sledCtrl(0));
        assertFalse(module.isLightOn());

        // With the finger lifted, both detection and capture report false.
        module.liftFinger();
        assertFalse(device.detectFinger());
        assertFalse(device.getBitmap());

        // 256x300 is neither one read nor the two halves of 256x288.
        module.putFinger(256, 300, Recorder.finger(256, 300, 3));
        assertTrue(device.getBitmap());
        // 256x300 is 76800 bytes, a size the upload does not handle, so it returns 2, the
        // transmission error code.
        assertEquals(2, device.upLoadBitmap(0, data, width, height));
    }
}
