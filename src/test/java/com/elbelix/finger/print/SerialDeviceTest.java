package com.elbelix.finger.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.elbelix.finger.print.standin.FingerprintModule;
import com.elbelix.finger.print.standin.SerialFrontEnd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SerialDeviceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final FingerprintModule module = new FingerprintModule(20);
    private final Recorder recorder = new Recorder();

    @Test
    public void opensOverASerialLineAndEnrolls() throws Exception {
        byte[] finger = Recorder.finger(256, 288, 5);
        module.putFinger(256, 288, finger);
        SerialFrontEnd line = SerialFrontEnd.start(module);
        Device device = new Device(context, line.path(), 115200);
        device.open(recorder);
        recorder.await("connected");
        // A Device made from a path and a baud rate reports itself as a UART device.
        assertEquals(Device.DEVICE_TYPE_UART, device.getDeviceType());
        assertTrue(device.connectionTest());
        // The image comes in chunks of 496 bytes, with progress up to 100.
        device.enroll(true, recorder);
        assertEquals("enrolled 1", recorder.await("enrolled", "failed"));
        assertEquals(100, recorder.lastProgress);
        // 70000 is row 273, column 112 of the 256-wide image; the third bitmap, from the last
        // step, must show the finger's gray level there in its low byte.
        assertEquals(finger[70000] & 0xFF, recorder.bitmaps.get(2).getPixel(70000 % 256, 70000 / 256) & 0xFF);
        assertTrue(device.close());
        recorder.await("disconnected");
        assertFalse(device.isOpend());
        device.destory();
        line.stop();
    }

    @Test
    public void absentPortsAreNotFound() throws InterruptedException {
        Device missing = new Device(context, "/dev/no-such-port", 9600);
        missing.open(recorder);
        // A path that does not exist is reported as not found rather than denied.
        assertEquals("notfound", recorder.await("notfound", "denied", "connected"));
        Recorder fixedPort = new Recorder();
        // The default UART port, chosen by the type alone, is absent on the test host as well.
        Device uart = new Device(context, Device.DEVICE_TYPE_UART);
        uart.open(fixedPort);
        assertEquals("notfound", fixedPort.await("notfound", "denied", "connected"));
        missing.destory();
        uart.destory();
    }

    @Test
    public void portListNamesTheStandInsLine() throws Exception {
        // The serial-port finder lists pseudo-terminals that a link in /dev names.
        String path = "/dev/ttyFP" + System.nanoTime() % 100000;
        // The path carries a nanoTime suffix, so each run links a fresh name under /dev.
        SerialFrontEnd line = new SerialFrontEnd(module, path);
        try {
            assertTrue(Device.getSerialPortNams().toString(), Device.getSerialPortNams().contains(path));
            assertTrue(Device.getSerialPortBaundRates().contains(115200));
        } finally {
            line.stop();
        }
    }
}
