package com.elbelix.finger.print;

/**
 * One link to the module. The prefix is the 8-byte header FingerprintCommander builds for each
 * transfer; a transport that has no use for it ignores it.
 */
public abstract class PacketTransport {

    /**
     * Reports the outcome through the listener: onConnected, onNotFound or onPermissionDenied.
     */
    public abstract void open(Device.OnConnectionListener listener);

    /**
     * Calls onDisConnected on the listener given to open() when the link was open.
     */
    public abstract boolean close();

    public abstract boolean isOpen();

    /**
     * Sends the first length bytes of data.
     */
    public abstract boolean send(byte[] prefix, byte[] data, int length);

    /**
     * Reads exactly length bytes into data, or returns false.
     */
    public abstract boolean receive(byte[] prefix, byte[] data, int length);
}
