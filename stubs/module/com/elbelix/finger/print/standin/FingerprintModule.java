/*
 * Stand-in for the fingerprint module, a device these machines lack: not the real firmware, a plain
 * model that lets the library run. It keeps the module's state (templates 1..N, three feature
 * buffers, parameters, notes, serial number, light, the finger on the sensor) and answers the
 * frames FingerprintCommander sends, working on what it is given. UsbFrontEnd and SerialFrontEnd
 * carry the bytes.
 */
package com.elbelix.finger.print.standin;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class FingerprintModule {
    static final int FEATURE_SIZE = 498;
    private static final int CHUNK_SIZE = 496;

    private final int capacity;
    private final byte[][] templates;
    private final byte[][] buffers = new byte[3][FEATURE_SIZE];
    private final Map<Integer, Integer> params = new HashMap<Integer, Integer>();
    private final Map<Integer, byte[]> notes = new HashMap<Integer, byte[]>();
    private byte[] serialNumber = new byte[16];
    private boolean lightOn;

    private int fingerWidth;
    private int fingerHeight;
    private byte[] finger;
    private int captureWidth;
    private int captureHeight;
    private byte[] capture;

    // Over USB an uploaded image follows as raw bytes, over serial as long replies.
    boolean rawImage;
    private final ByteArrayOutputStream input = new ByteArrayOutputStream();
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private int outputRead;

    public FingerprintModule(int capacity) {
        this.capacity = capacity;
        this.templates = new byte[capacity + 1][];
    }

    public synchronized void putFinger(int width, int height, byte[] pixels) {
        fingerWidth = width;
        fingerHeight = height;
        finger = pixels.clone();
    }

    public synchronized void liftFinger() {
        finger = null;
    }

    public synchronized boolean isLightOn() {
        return lightOn;
    }

    /**
     * Takes bytes from the host and answers each whole frame among them.
     */
    synchronized void write(byte[] data, int offset, int length) {
        input.write(data, offset, length);
        byte[] pending = input.toByteArray();
        int start = 0;
        while (pending.length - start >= 8) {
            int sync = word(pending, start);
            int size;
            if (sync == 0xAA55) {
                size = 26;
            } else if (sync == 0xA55A) {
                size = 10 + word(pending, start + 6);
            } else {
                start++;
                continue;
            }
            if (pending.length - start < size) {
                break;
            }
            byte[] frame = Arrays.copyOfRange(pending, start, start + size);
            start += size;
            if (checksum(frame, size - 2) == word(frame, size - 2)) {
                if (sync == 0xAA55) {
                    command(word(frame, 4), Arrays.copyOfRange(frame, 8, 24));
                } else {
                    dataFrame(word(frame, 4), Arrays.copyOfRange(frame, 8, size - 2));
                }
            }
        }
        input.reset();
        input.write(pending, start, pending.length - start);
    }

    /**
     * Gives up to length bytes of the module's answers; returns how many there were.
     */
    synchronized int read(byte[] data, int offset, int length) {
        byte[] pending = output.toByteArray();
        int count = Math.min(length, pending.length - outputRead);
        System.arraycopy(pending, outputRead, data, offset, count);
        outputRead += count;
        if (outputRead == pending.length) {
            output.reset();
            outputRead = 0;
        }
        return count;
    }

    private void command(int cmd, byte[] d) {
        byte[] reply = new byte[14];
        int result = 0;
        switch (cmd) {
            case 0x01: // test connection
            case 0x06: // set note: the data frame follows
            case 0x08: // set serial number: the data frame follows
            case 0x43: // download template: the data frame follows
                break;
            case 0x02:
                params.put(d[0] & 0xFF, (d[1] & 0xFF) | (d[2] & 0xFF) << 8 | (d[3] & 0xFF) << 16 | (d[4] & 0xFF) << 24);
                break;
            case 0x03: {
                Integer value = params.get(d[0] & 0xFF);
                int v = value == null ? 0 : value;
                for (int i = 0; i < 4; i++) {
                    reply[i] = (byte) (v >> (8 * i));
                }
                break;
            }
            case 0x04: {
                byte[] info = ("Fingerprint module stand-in (" + capacity + "fp)").getBytes();
                putWord(reply, 0, info.length);
                shortReply(cmd, 0, reply);
                longReply(cmd, 0, info);
                return;
            }
            case 0x07: {
                byte[] note = notes.get(word(d, 0));
                shortReply(cmd, 0, reply);
                longReply(cmd, 0, note == null ? new byte[64] : note);
                return;
            }
            case 0x09:
                shortReply(cmd, 0, reply);
                longReply(cmd, 0, serialNumber);
                return;
            case 0x20:
                if (finger == null) {
                    result = 40;
                } else {
                    capture = finger.clone();
                    captureWidth = fingerWidth;
                    captureHeight = fingerHeight;
                }
                break;
            case 0x21:
                reply[0] = (byte) (finger == null ? 0 : 1);
                break;
            case 0x22:
                if (capture == null) {
                    result = 40;
                    break;
                }
                putWord(reply, 0, captureWidth);
                putWord(reply, 2, captureHeight);
                shortReply(cmd, 0, reply);
                uploadImage(cmd);
                return;
            case 0x24:
                lightOn = word(d, 0) != 0;
                break;
            case 0x40: {
                int id = word(d, 0);
                byte[] feature = buffers[word(d, 2)];
                if (id < 1 || id > capacity) {
                    result = 29;
                    break;
                }
                for (int other = 1; other <= capacity; other++) {
                    if (other != id && Arrays.equals(templates[other], feature)) {
                        result = 24;
                        putWord(reply, 0, other);
                        break;
                    }
                }
                if (result == 0) {
                    templates[id] = feature.clone();
                }
                break;
            }
            case 0x41: {
                byte[] template = template(word(d, 0));
                if (template == null) {
                    result = 18;
                } else {
                    buffers[word(d, 2)] = template.clone();
                }
                break;
            }
            case 0x42:
                shortReply(cmd, 0, reply);
                longReply(cmd, 0, buffers[word(d, 0)]);
                return;
            case 0x44:
                for (int id = Math.max(1, word(d, 0)); id <= Math.min(capacity, word(d, 2)); id++) {
                    templates[id] = null;
                }
                break;
            case 0x45:
                result = 21;
                for (int id = Math.max(1, word(d, 0)); id <= Math.min(capacity, word(d, 2)); id++) {
                    if (templates[id] == null) {
                        result = 0;
                        putWord(reply, 0, id);
                        break;
                    }
                }
                break;
            case 0x46:
                reply[0] = (byte) (template(word(d, 0)) == null ? 0 : 1);
                break;
            case 0x47: // no template is ever broken: first id 0, count 0
                break;
            case 0x48: {
                int count = 0;
                for (int id = Math.max(1, word(d, 0)); id <= Math.min(capacity, word(d, 2)); id++) {
                    if (templates[id] != null) {
                        count++;
                    }
                }
                putWord(reply, 0, count);
                break;
            }
            case 0x60:
                result = generate(word(d, 0));
                break;
            case 0x61: {
                for (int i = 1; i < (d[2] & 0xFF); i++) {
                    if (!Arrays.equals(buffers[0], buffers[i])) {
                        result = 26;
                    }
                }
                if (result == 0) {
                    buffers[word(d, 0)] = buffers[0].clone();
                }
                break;
            }
            case 0x62:
                result = Arrays.equals(buffers[word(d, 0)], buffers[word(d, 2)]) ? 0 : 16;
                break;
            case 0x63: {
                byte[] feature = buffers[word(d, 0)];
                result = 17;
                for (int id = Math.max(1, word(d, 2)); id <= Math.min(capacity, word(d, 4)); id++) {
                    if (Arrays.equals(templates[id], feature)) {
                        result = 0;
                        putWord(reply, 0, id);
                        reply[2] = (byte) score(templates[id], feature);
                        break;
                    }
                }
                break;
            }
            case 0x64: {
                byte[] template = template(word(d, 0));
                byte[] feature = buffers[word(d, 2)];
                if (template == null) {
                    result = 18;
                } else if (!Arrays.equals(template, feature)) {
                    result = 16;
                } else {
                    reply[2] = (byte) score(template, feature);
                }
                break;
            }
        }
        shortReply(cmd, result, reply);
    }

    private void dataFrame(int cmd, byte[] payload) {
        switch (cmd) {
            case 0x06:
                notes.put(word(payload, 0), Arrays.copyOfRange(payload, 2, 66));
                break;
            case 0x08:
                serialNumber = Arrays.copyOf(payload, 16);
                break;
            case 0x43:
                buffers[word(payload, 0)] = Arrays.copyOfRange(payload, 2, 2 + FEATURE_SIZE);
                break;
        }
        longReply(cmd, 0, new byte[0]);
    }

    /**
     * Folds every pixel of the capture into a feature. A capture of one gray level holds no ridges
     * and gives 25.
     */
    private int generate(int buffer) {
        if (capture == null) {
            return 25;
        }
        boolean blank = true;
        for (byte pixel : capture) {
            blank &= pixel == capture[0];
        }
        if (blank) {
            return 25;
        }
        byte[] feature = new byte[FEATURE_SIZE];
        for (int i = 0; i < capture.length; i++) {
            // A feature is a byte fold of the pixels, so only an identical image gives an
            // identical feature, and matching here succeeds only on byte equality; a real module
            // compares ridge features and tolerates a finger placed a little differently.
            feature[i % FEATURE_SIZE] = (byte) (feature[i % FEATURE_SIZE] * 31 + (capture[i] & 0xFF));
        }
        buffers[buffer] = feature;
        return 0;
    }

    // The share of equal bytes, in percent.
    private static int score(byte[] a, byte[] b) {
        int same = 0;
        for (int i = 0; i < FEATURE_SIZE; i++) {
            if (a[i] == b[i]) {
                same++;
            }
        }
        return same * 100 / FEATURE_SIZE;
    }

    private byte[] template(int id) {
        return id >= 1 && id <= capacity ? templates[id] : null;
    }

    private void uploadImage(int cmd) {
        if (rawImage) {
            output.write(capture, 0, capture.length);
            return;
        }
        for (int index = 0; index * CHUNK_SIZE < capture.length; index++) {
            int size = Math.min(CHUNK_SIZE, capture.length - index * CHUNK_SIZE);
            byte[] chunk = new byte[2 + size];
            putWord(chunk, 0, index);
            System.arraycopy(capture, index * CHUNK_SIZE, chunk, 2, size);
            longReply(cmd, 0, chunk);
        }
    }

    private void shortReply(int cmd, int result, byte[] data) {
        reply(0x55AA, cmd, result, data, 26);
    }

    private void longReply(int cmd, int result, byte[] data) {
        reply(0x5AA5, cmd, result, data, 12 + data.length);
    }

    // The length field counts the result code and the data after it.
    private void reply(int sync, int cmd, int result, byte[] data, int size) {
        byte[] frame = new byte[size];
        putWord(frame, 0, sync);
        putWord(frame, 4, cmd);
        putWord(frame, 6, size - 10);
        putWord(frame, 8, result);
        System.arraycopy(data, 0, frame, 10, data.length);
        putWord(frame, size - 2, checksum(frame, size - 2));
        output.write(frame, 0, size);
    }

    private static int checksum(byte[] frame, int size) {
        int sum = 0;
        for (int i = 0; i < size; i++) {
            sum += frame[i] & 0xFF;
        }
        return sum & 0xFFFF;
    }

    private static int word(byte[] data, int offset) {
        return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8;
    }

    private static void putWord(byte[] data, int offset, int value) {
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >> 8);
    }
}
