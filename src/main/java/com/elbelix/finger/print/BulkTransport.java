/*
 * Moves command frames and their data between the app and the module over a USB bulk interface.
 * open() finds the device by vendor and product id and asks the user for permission when needed.
 * connect() then claims interface 0 and picks its bulk endpoints before reporting onConnected.
 * Each send or receive runs one command, data and status round trip under the object's lock, so
 * transfers from different threads never interleave. After close() drops the connection, later
 * transfers return false at once.
 */
package com.elbelix.finger.print;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Talks to the module over USB host. The module speaks mass-storage Bulk-Only Transport: every
 * transfer is a 31-byte command block wrapper that carries the 8-byte prefix as its command block,
 * then the data stage, then the 13-byte status wrapper.
 */
public final class BulkTransport extends PacketTransport {
    /**
     * Action name of the broadcast that carries the user's answer to the permission request.
     */
    private static final String ACTION_USB_PERMISSION = "com.elbelix.finger.print.USB_PERMISSION";
    private static final int TIMEOUT_MS = 5000;
    // Older platforms move at most 16384 bytes in one bulk transfer.
    private static final int MAX_TRANSFER = 16384;

    private final Context context;
    private final UsbManager usbManager;
    private final int vid;
    private final int pid;

    private Device.OnConnectionListener listener;
    private UsbDevice usbDevice;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint endpointIn;
    private UsbEndpoint endpointOut;
    /**
     * Incremented once per transfer, so the command wrapper and the status wrapper that answers it
     * carry the same value, which transfer() checks.
     */
    private int tag = 0;

    /**
     * Registered only while a permission request is pending; it unregisters itself on the first
     * answer, so each request gets one reply through the listener.
     */
    private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            context.unregisterReceiver(this);
            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                connect();
            } else {
                listener.onPermissionDenied();
            }
        }
    };

    public BulkTransport(Context context, int vid, int pid) {
        this.context = context;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        this.vid = vid;
        this.pid = pid;
    }

    @Override
    public void open(Device.OnConnectionListener listener) {
        this.listener = listener;
        usbDevice = null;
        // If several attached devices match vid and pid, the last one in the list is used.
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() == vid && device.getProductId() == pid) {
                usbDevice = device;
            }
        }
        if (usbDevice == null) {
            listener.onNotFound();
            return;
        }
        // With permission already granted the connection opens at once and no receiver is
        // registered.
        if (usbManager.hasPermission(usbDevice)) {
            connect();
            return;
        }
        // The system adds its answer to the intent, so the PendingIntent must stay mutable.
        Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
        PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        // From API 33 a receiver for a non-system broadcast must say whether it is exported; this
        // one is not.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(permissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(permissionReceiver, filter);
        }
        usbManager.requestPermission(usbDevice, permissionIntent);
    }

    private synchronized void connect() {
        UsbDeviceConnection opened = usbManager.openDevice(usbDevice);
        // openDevice returns null when the device cannot be opened, and that is reported as a
        // denied permission.
        if (opened == null) {
            listener.onPermissionDenied();
            return;
        }
        usbInterface = usbDevice.getInterface(0);
        opened.claimInterface(usbInterface, true);
        // Only bulk endpoints are kept; if the interface has several in one direction, the last
        // one wins.
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    endpointIn = endpoint;
                } else {
                    endpointOut = endpoint;
                }
            }
        }
        connection = opened;
        listener.onConnected();
    }

    @Override
    public synchronized boolean close() {
        // Returns false and calls no listener when nothing is open, so closing twice reports the
        // disconnect only once.
        if (connection == null) {
            return false;
        }
        connection.releaseInterface(usbInterface);
        connection.close();
        connection = null;
        listener.onDisConnected();
        return true;
    }

    @Override
    public synchronized boolean isOpen() {
        return connection != null;
    }

    @Override
    public boolean send(byte[] prefix, byte[] data, int length) {
        return transfer(prefix, data, length, false);
    }

    @Override
    public boolean receive(byte[] prefix, byte[] data, int length) {
        return transfer(prefix, data, length, true);
    }

    private synchronized boolean transfer(byte[] prefix, byte[] data, int length, boolean in) {
        if (connection == null) {
            return false;
        }
        // The new tag must be in place before wrapper() builds both wrappers below, since each
        // reads it.
        tag++;
        byte[] cbw = wrapper('C', 31);
        // Bytes 8 to 11 give the data stage length, little-endian. Byte 12 sets the direction,
        // 0x80 for module to host. Byte 13 picks logical unit 0 and byte 14 gives the command
        // block length.
        ByteBuffer.wrap(cbw).order(ByteOrder.LITTLE_ENDIAN).putInt(8, length);
        cbw[12] = (byte) (in ? 0x80 : 0x00);
        cbw[13] = 0;
        cbw[14] = (byte) prefix.length;
        // The prefix fills the command block from byte 15; an 8-byte prefix ends at byte 22 of the
        // 31-byte wrapper.
        System.arraycopy(prefix, 0, cbw, 15, prefix.length);
        if (connection.bulkTransfer(endpointOut, cbw, cbw.length, TIMEOUT_MS) != cbw.length) {
            return false;
        }
        UsbEndpoint endpoint = in ? endpointIn : endpointOut;
        int done = 0;
        // The data stage is split into pieces of at most MAX_TRANSFER bytes at growing offsets, so
        // a half image of 36864 bytes moves as 16384, 16384 and 4096. A zero or negative count
        // means a timeout or error and ends the transfer with false.
        while (done < length) {
            int count = connection.bulkTransfer(endpoint, data, done, Math.min(MAX_TRANSFER, length - done), TIMEOUT_MS);
            if (count <= 0) {
                return false;
            }
            done += count;
        }
        // The status wrapper always comes on the IN endpoint, whatever the direction of the data
        // stage.
        byte[] csw = new byte[13];
        if (connection.bulkTransfer(endpointIn, csw, csw.length, TIMEOUT_MS) != csw.length) {
            return false;
        }
        // The first 8 bytes must be the status signature and this transfer's tag; byte 12 is the
        // status, and only 0 counts as success.
        byte[] expected = wrapper('S', 8);
        for (int i = 0; i < expected.length; i++) {
            if (csw[i] != expected[i]) {
                return false;
            }
        }
        return csw[12] == 0;
    }

    /**
     * Starts a command ('C') or status ('S') wrapper: its signature, then the current tag.
     */
    private byte[] wrapper(char kind, int size) {
        byte[] wrapper = new byte[size];
        wrapper[0] = 'U';
        wrapper[1] = 'S';
        wrapper[2] = 'B';
        wrapper[3] = (byte) kind;
        ByteBuffer.wrap(wrapper).order(ByteOrder.LITTLE_ENDIAN).putInt(4, tag);
        return wrapper;
    }
}
