package com.elbelix.finger.print;

import android.content.Context;

import com.elbelix.finger.print.standin.FingerprintModule;
import com.elbelix.finger.print.standin.UsbFrontEnd;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Opens a Device with its default USB ids on a module stand-in that holds 50 templates and has a
 * 256x288 finger on its sensor.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class UsbModuleTestBase {
    static final int CAPACITY = 50;
    static final byte[] FINGER = Recorder.finger(256, 288, 7);

    final Context context = RuntimeEnvironment.getApplication();
    final FingerprintModule module = new FingerprintModule(CAPACITY);
    final Recorder connection = new Recorder();
    final Recorder recorder = new Recorder();
    Device device;

    @Before
    public void openDevice() throws InterruptedException {
        UsbFrontEnd.attach(module, 8201, 30264, true);
        module.putFinger(256, 288, FINGER);
        device = new Device(context, Device.DEVICE_TYPE_USB);
        device.open(connection);
        connection.await("connected");
    }

    @After
    public void destroyDevice() {
        device.destory();
    }

    /**
     * Enrolls the finger on the sensor and returns the event that ends the enrollment.
     */
    String enroll() throws InterruptedException {
        Recorder enrollment = new Recorder();
        device.enroll(false, enrollment);
        return enrollment.await("enrolled", "failed");
    }
}
