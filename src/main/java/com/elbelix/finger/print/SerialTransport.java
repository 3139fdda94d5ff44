/*
 * Moves frames to and from the module over a serial port opened through jSerialComm. open()
 * reports onNotFound when the device path does not exist and onPermissionDenied when the port will
 * not open. After that, send and receive work on the port held in a volatile field. close() clears
 * that field before closing the port, so callers on other threads see the link closed.
 */
package com.elbelix.finger.print;

import android.content.Context;

import com.fazecast.jSerialComm.SerialPort;

import java.io.File;

/**
 * Talks to the module over a serial line, 8N1. The prefix means nothing on a serial line: send
 * writes the data as it is, and receive reads exactly the bytes asked for or gives up after the
 * read timeout.
 */
public final class SerialTransport extends PacketTransport {
    /**
     * Each blocking read waits at most this long for bytes; a read that gets none returns 0, and
     * receive() then fails.
     */
    private static final int TIMEOUT_MS = 2000;

    private final String device;
    private final int baudRate;

    private Device.OnConnectionListener listener;
    private volatile SerialPort port;

    public SerialTransport(Context context, String device, int baudRate) {
        this.device = device;
        this.baudRate = baudRate;
    }

    @Override
    public void open(Device.OnConnectionListener listener) {
        this.listener = listener;
        if (!new File(device).exists()) {
            listener.onNotFound();
            return;
        }
        SerialPort serialPort = SerialPort.getCommPort(device);
        serialPort.setComPortParameters(baudRate, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
        serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING, TIMEOUT_MS, 0);
        if (!serialPort.openPort()) {
            listener.onPermissionDenied();
            return;
        }
        port = serialPort;
        listener.onConnected();
    }

    @Override
    public boolean close() {
        SerialPort serialPort = port;
        if (serialPort == null) {
            return false;
        }
        port = null;
        serialPort.closePort();
        listener.onDisConnected();
        return true;
    }

    @Override
    public boolean isOpen() {
        return port != null;
    }

    @Override
    public boolean send(byte[] prefix, byte[] data, int length) {
        // Reads the field once, so a concurrent close() cannot null it between the check and the
        // write.
        SerialPort serialPort = port;
        return serialPort != null && serialPort.writeBytes(data, length) == length;
    }

    @Override
    public boolean receive(byte[] prefix, byte[] data, int length) {
        SerialPort serialPort = port;
        if (serialPort == null) {
            return false;
        }
        int done = 0;
        // readBytes may return fewer bytes than asked for, so the loop keeps reading into data
        // from offset done until length bytes have come.
        while (done < length) {
            int count = serialPort.readBytes(data, length - done, done);
            if (count <= 0) {
                return false;
            }
            done += count;
        }
        return true;
    }
}
