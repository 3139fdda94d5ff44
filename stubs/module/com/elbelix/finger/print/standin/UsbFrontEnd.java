/*
 * Stand-in for the fingerprint module's USB side under Robolectric, which has no USB devices:
 * attach() plugs a FingerprintModule in as a UsbDevice, the Manager shadow answers a permission
 * request as the system dialog would, and the Connection shadow plays the module's end of the
 * Bulk-Only Transport (command wrapper, data stage, status wrapper). Robolectric's own connection
 * shadow only writes to a pipe. Both shadows are named in src/test/resources/robolectric.properties.
 */
package com.elbelix.finger.print.standin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

public final class UsbFrontEnd {
    private static volatile FingerprintModule module;
    private static volatile boolean grant;

    private UsbFrontEnd() {
    }

    /**
     * Attaches the module as a device with the given ids, one interface with bulk IN 0x81 and bulk
     * OUT 0x02. It starts without permission; grant is what the user answers when asked.
     */
    public static UsbDevice attach(FingerprintModule fingerprintModule, int vendorId, int productId, boolean grant) {
        fingerprintModule.rawImage = true;
        module = fingerprintModule;
        UsbFrontEnd.grant = grant;
        UsbInterface usbInterface = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_MASS_STORAGE, 6, 0x50);
        usbInterface.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        IUsbSerialReader serialReader = (IUsbSerialReader) Proxy.newProxyInstance(
                IUsbSerialReader.class.getClassLoader(), new Class<?>[]{IUsbSerialReader.class},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return null;
                    }
                });
        UsbDevice device = ReflectionHelpers.callConstructor(UsbDevice.class,
                ClassParameter.from(String.class, "/dev/bus/usb/001/002"),
                ClassParameter.from(int.class, vendorId),
                ClassParameter.from(int.class, productId),
                ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, 0),
                ClassParameter.from(String.class, null),
                ClassParameter.from(String.class, null),
                ClassParameter.from(String.class, "1.00"),
                ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[]{configuration}),
                ClassParameter.from(IUsbSerialReader.class, serialReader),
                ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false));
        UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        ((ShadowUsbManager) Shadow.extract(usbManager)).addOrUpdateUsbDevice(device, false);
        return device;
    }

    @Implements(UsbManager.class)
    public static class Manager extends ShadowUsbManager {
        /**
         * Answers at once, inside the call, with the fixed grant; Android instead shows a dialog
         * and sends the PendingIntent only after the user answers.
         */
        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
            if (grant) {
                grantPermission(device);
            }
            Intent answer = new Intent()
                    .putExtra(UsbManager.EXTRA_DEVICE, device)
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, grant);
            try {
                pendingIntent.send(RuntimeEnvironment.getApplication(), 0, answer);
            } catch (PendingIntent.CanceledException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection {
        private int remaining;
        private boolean dataIn;
        private byte[] status;

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }

        /**
         * Plays the device end of Bulk-Only Transport in memory, without hardware or timeouts. A
         * 31-byte block starting USBC sets the data length and direction, data transfers then run
         * until that length is used up, and a 13-byte status block echoing the tag follows. Its
         * status and residue always read 0, whereas a real device reports failures and short
         * transfers there.
         */
        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            boolean in = endpoint.getDirection() == UsbConstants.USB_DIR_IN;
            if (remaining > 0) {
                if (in != dataIn) {
                    return -1;
                }
                int count = Math.min(length, remaining);
                if (in) {
                    // Bytes the module has not got ready read as 0xAF.
                    int ready = module.read(buffer, offset, count);
                    Arrays.fill(buffer, offset + ready, offset + count, (byte) 0xAF);
                } else {
                    module.write(buffer, offset, count);
                }
                remaining -= count;
                return count;
            }
            if (!in) {
                if (length != 31 || buffer[offset] != 'U' || buffer[offset + 1] != 'S'
                        || buffer[offset + 2] != 'B' || buffer[offset + 3] != 'C') {
                    return -1;
                }
                remaining = (buffer[offset + 8] & 0xFF) | (buffer[offset + 9] & 0xFF) << 8
                        | (buffer[offset + 10] & 0xFF) << 16 | (buffer[offset + 11] & 0xFF) << 24;
                dataIn = (buffer[offset + 12] & 0x80) != 0;
                status = new byte[]{'U', 'S', 'B', 'S',
                        buffer[offset + 4], buffer[offset + 5], buffer[offset + 6], buffer[offset + 7],
                        0, 0, 0, 0, 0};
                return length;
            }
            if (status == null || length < status.length) {
                return -1;
            }
            System.arraycopy(status, 0, buffer, offset, status.length);
            status = null;
            return 13;
        }
    }
}
