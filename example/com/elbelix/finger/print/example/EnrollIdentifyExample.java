package com.elbelix.finger.print.example;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.elbelix.finger.print.Device;
import com.elbelix.finger.print.standin.FingerprintModule;
import com.elbelix.finger.print.standin.UsbFrontEnd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Enrolls a finger and identifies it, as an app would, on the module stand-in attached over USB
 * with Device's default ids. Robolectric is the Android host; each callback is printed as it
 * arrives. Run it with the command in the README.
 */
@RunWith(RobolectricTestRunner.class)
public class EnrollIdentifyExample {
    private volatile boolean done;

    @Test
    public void run() throws InterruptedException {
        // The module's owner: plug the module in, allow the app to use it, put a finger on it.
        FingerprintModule module = new FingerprintModule(1000);
        UsbFrontEnd.attach(module, 8201, 30264, true);
        byte[] finger = new byte[256 * 288];
        for (int i = 0; i < finger.length; i++) {
            finger[i] = (byte) (i * 7 ^ i >> 5);
        }
        module.putFinger(256, 288, finger);

        // The app.
        final Device device = new Device(RuntimeEnvironment.getApplication(), Device.DEVICE_TYPE_USB);
        device.open(new Device.OnConnectionListener() {
            public void onConnected() { print("onConnected"); }

            public void onDisConnected() { print("onDisConnected"); }

            public void onPermissionDenied() { print("onPermissionDenied"); }

            public void onNotFound() { print("onNotFound"); }
        });
        waitForCallback();
        if (!device.isOpend()) {
            return;
        }

        device.enroll(false, new Device.OnEnrollListener() {
            public void onEnrollStep(int step, int total, boolean needLift) {
                System.out.println("onEnrollStep " + step + "/" + total + (needLift ? ", lift your finger" : ""));
            }

            public void onEnrollFinished(int newTid) { print("onEnrollFinished: enrolled id " + newTid); }

            public void onFailed(int code) { print("onFailed " + code); }

            public void onBitmapProgress(int percentage, int received, int total) { }

            public void onBitmap(Bitmap bitmap) { }
        });
        waitForCallback();

        device.identify(false, new Device.OnVerifyListener() {
            public void onStartVerify(int count) { System.out.println("onStartVerify " + count); }

            public void onEndVerify(int count) { System.out.println("onEndVerify " + count); }

            public void onVerifySuccess(int fid, boolean success, int elapsedMS) {
                System.out.println("onVerifySuccess: id " + fid + ", success " + success);
                device.cancel();
            }

            public void onFailed(int code) { print("onFailed " + code + (code == 65 ? " (cancelled)" : "")); }

            public void onBitmapProgress(int percentage, int received, int total) { }

            public void onBitmap(Bitmap bitmap) { }
        });
        waitForCallback();
        device.close();
        device.destory();
    }

    private void print(String line) {
        System.out.println(line);
        done = true;
    }

    // Runs the main looper, where callbacks arrive, until the next awaited one has come.
    private void waitForCallback() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (!done && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        done = false;
    }
}
