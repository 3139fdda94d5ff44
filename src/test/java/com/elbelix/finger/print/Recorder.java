/*
 * Collects the Device's callbacks for the tests as short text events, along with the captured
 * bitmaps, the last progress percentage and the last template received. await() drives the main
 * looper, so callbacks posted there run on the test thread and land in events. Because await()
 * searches the whole list from the start, a Recorder answers each prefix with its earliest event.
 * Tests therefore use a fresh Recorder for each operation whose outcome they check.
 */
package com.elbelix.finger.print;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Records every callback as one line of text, in the order the main thread gets them.
 */
class Recorder implements Device.OnConnectionListener, Device.OnEnrollListener, Device.OnVerifyListener,
        Device.OnMatchExListener, Device.OnRecvCharListener, Device.OnSaveCharListener {
    final List<String> events = new ArrayList<String>();
    final List<Bitmap> bitmaps = new ArrayList<Bitmap>();
    /**
     * -1 until the first progress callback; only the latest percentage is kept.
     */
    int lastProgress = -1;
    byte[] template;

    /**
     * A finger of the given size whose gray levels vary from pixel to pixel; seed tells fingers
     * apart.
     */
    static byte[] finger(int width, int height, int seed) {
        byte[] pixels = new byte[width * height];
        for (int i = 0; i < pixels.length; i++) {
            // Shift binds tighter than xor, so each byte is (i * seed) ^ (i >> 5) cut to its low 8
            // bits; for seed 11 and i = 100 that is 1100 ^ 3 = 1103, stored as 79.
            pixels[i] = (byte) (i * seed ^ i >> 5);
        }
        return pixels;
    }

    /**
     * Runs the main looper until an event starting with one of the prefixes arrives, and returns
     * the first such event.
     */
    String await(String... prefixes) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            // idle() runs the tasks queued on the main looper, where the callbacks arrive, so
            // events only grow during this call.
            shadowOf(Looper.getMainLooper()).idle();
            for (String event : events) {
                for (String prefix : prefixes) {
                    if (event.startsWith(prefix)) {
                        return event;
                    }
                }
            }
            // The deadline is checked only after a full scan, so an event that arrives during the
            // last idle() still counts.
            if (System.currentTimeMillis() > deadline) {
                fail("none of " + Arrays.toString(prefixes) + " in " + events);
            }
            Thread.sleep(5);
        }
    }

    public void onConnected() { events.add("connected"); }

    public void onDisConnected() { events.add("disconnected"); }

    public void onPermissionDenied() { events.add("denied"); }

    public void onNotFound() { events.add("notfound"); }

    public void onFailed(int code) { events.add("failed " + code); }

    public void onBitmapProgress(int percentage, int received, int total) { lastProgress = percentage; }

    public void onBitmap(Bitmap bitmap) { bitmaps.add(bitmap); events.add("bitmap"); }

    public void onEnrollStep(int step, int total, boolean needLift) { events.add("step " + step + "/" + total + (needLift ? " lift" : "")); }

    public void onEnrollFinished(int newTid) { events.add("enrolled " + newTid); }

    public void onStartVerify(int count) { events.add("start " + count); }

    public void onEndVerify(int count) { events.add("end " + count); }

    public void onVerifySuccess(int fid, boolean success, int elapsedMS) { events.add("verified " + fid + " " + success); }

    public void onStartRecv() { events.add("startrecv"); }

    public void onEndRecv() { events.add("endrecv"); }

    public void onMatchSuccess(int id) { events.add("matched " + id); }

    public void onRecvChar(int id, byte[] tz) { template = tz; events.add("char " + id); }

    public void onSaveCharSuccess(int id) { events.add("saved " + id); }
}
