package com.elbelix.finger.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elbelix.finger.print.standin.FingerprintModule;
import com.elbelix.finger.print.standin.UsbFrontEnd;

import org.junit.Test;

public class UsbConnectionTest extends UsbModuleTestBase {

    @Test
    public void opensByTheDefaultIdsAndCloses() throws InterruptedException {
        assertTrue(device.isOpend());
        assertEquals(Device.DEVICE_TYPE_USB, device.getDeviceType());
        assertTrue(device.close());
        // Waits for the disconnected event on the Recorder given to open() before checking
        // isOpend.
        connection.await("disconnected");
        assertFalse(device.isOpend());
    }

    @Test
    public void connectionTestAnswersOnlyWhileOpen() {
        assertTrue(device.connectionTest());
        device.close();
        assertFalse(device.connectionTest());
    }

    @Test
    public void absentDeviceIsNotFoundAndRefusedPermissionIsReported() throws InterruptedException {
        Recorder absent = new Recorder();
        Device other = new Device(context, 1234, 5678);
        other.open(absent);
        assertEquals("notfound", absent.await("notfound", "denied", "connected"));

        // Attaching with grant false makes the permission request answer no, so the same ids now
        // end in denied rather than notfound.
        UsbFrontEnd.attach(new FingerprintModule(10), 1234, 5678, false);
        Recorder refused = new Recorder();
        other.open(refused);
        assertEquals("denied", refused.await("notfound", "denied", "connected"));
        assertFalse(other.isOpend());
        other.destory();
    }
}
