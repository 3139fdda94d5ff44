package com.elbelix.finger.print;

import android.os.SystemClock;
import android.util.Log;

import java.util.Arrays;

/**
 * Every command writes its outgoing frame into rxBuffer and reads the reply back into that same
 * array. packetLength and dataBuffer are shared as well. So one instance can carry only one
 * command at a time, which its synchronized commands ensure, and any reply field must be read
 * before the next frame is built.
 */
public final class FingerprintCommander implements ErrorCode {
    private final String LOG_TAG = "CmdAction";
    private final boolean debugEnabled = true;

    // Communication parameters
    private final int TIMEOUT_MS = 5000;
    private final int POLL_DELAY_MS = 40;

    // Transport
    private PacketTransport transport;

    // Source and destination IDs
    private byte sourceId = 0;
    /**
     * Both IDs go into bytes 2 and 3 of every outgoing frame.
     */
    private byte destId = 0;

    // Current packet length
    private int packetLength;

    // Buffers
    private byte[] rxBuffer = new byte[65536];
    /**
     * Staging area for long-frame payloads and for the second half of a 73728-byte image. Its size
     * caps the payload lengths the receive helpers accept.
     */
    private byte[] dataBuffer = new byte[65536];

    // ============================================================
    // Constants: transmission patterns
    // ============================================================

    protected final int SYNC_AA55 = 0xAA55;
    protected final int SYNC_A55A = 0xA55A;
    protected final int SYNC_55AA = 0x55AA;
    protected final int SYNC_5AA5 = 0x5AA5;

    protected final int RX_TIMEOUT_MS = 2000;

    protected final int DATA_CHUNK_SIZE = 498;
    protected final int NAME_LENGTH = 64;
    protected final int MODULE_SN_LENGTH = 16;
    protected final int SHORT_PACKET_SIZE = 26;
    protected final int ACK_PACKET_SIZE = 26;
    protected final int LONG_HEADER_SIZE = 10; // header (8) + checksum (2)

    // ============================================================
    // Constants: command identifiers
    // ============================================================

    protected final short CMD_TEST_CONNECTION = 0x01;
    protected final short CMD_SET_PARAM = 0x02;
    protected final short CMD_GET_PARAM = 0x03;
    protected final short CMD_GET_DEVICE_INFO = 0x04;
    protected final short CMD_CODE_5 = 0x05;
    protected final short CMD_SET_ID_NOTE = 0x06;
    protected final short CMD_GET_ID_NOTE = 0x07;
    protected final short CMD_SET_MODULE_SN = 0x08;
    protected final short CMD_GET_MODULE_SN = 0x09;

    protected final short CMD_GET_IMAGE = 0x20;
    protected final short CMD_DETECT_FINGER = 0x21;
    protected final short CMD_UPLOAD_IMAGE = 0x22;
    protected final short CMD_DOWNLOAD_IMAGE = 0x23;
    protected final short CMD_SLED_CTRL = 0x24;

    protected final short CMD_STORE_CHAR = 0x40;
    protected final short CMD_LOAD_CHAR = 0x41;
    protected final short CMD_UPLOAD_CHAR = 0x42;
    protected final short CMD_DOWNLOAD_CHAR = 0x43;
    protected final short CMD_DELETE_CHAR = 0x44;
    protected final short CMD_GET_EMPTY_ID = 0x45;
    protected final short CMD_GET_STATUS = 0x46;
    protected final short CMD_GET_BROKEN_IDS = 0x47;
    protected final short CMD_GET_ENROLL_COUNT = 0x48;

    protected final short CMD_GENERATE = 0x60;
    protected final short CMD_MERGE = 0x61;
    protected final short CMD_MATCH = 0x62;
    protected final short CMD_SEARCH = 0x63;
    protected final short CMD_VERIFY = 0x64;

    // ============================================================
    // Constructor
    // ============================================================

    public FingerprintCommander(PacketTransport transport) {
        this.transport = transport;
    }

    // ============================================================
    // Public API: device
    // ============================================================

    public interface ProgressListener {
        /**
         * percentage runs from 0 to 100. totalReceived and totalExpected count image bytes, and
         * the call after a remainder chunk reports 100 with both equal to the image size.
         */
        void onProgress(int percentage, int totalReceived, int totalExpected);
    }

    /**
     * Tests the connection with the device.
     *
     * @return 0 if successful, 2 on a transmission error, or the device's result code
     */
    public synchronized int testConnection2() {
        if (debugEnabled) Log.d(LOG_TAG, "testConnection(); cmd: " + String.format("0x%02x", CMD_TEST_CONNECTION));
        buildCommandFrame(CMD_TEST_CONNECTION, sourceId, destId, dataBuffer, 0);
        if (!sendPacket(CMD_TEST_CONNECTION)) {
            return 2;
        }
        return getResultCode();
    }

    /**
     * Sets a parameter value.
     *
     * @param code  parameter code
     * @param param parameter value, sent as 4 little-endian bytes
     * @return 0 if successful, 2 on a transmission error, or the device's result code
     */
    public synchronized int setParam2(int code, int param) {
        if (debugEnabled) Log.d(LOG_TAG, "setParam(" + code + ", " + param + "); cmd: " + String.format("0x%02x", CMD_SET_PARAM));

        byte[] data = new byte[5];
        // The parameter code byte is followed by the value, low byte first: 0x12345678 goes out as
        // 78 56 34 12.
        data[0] = (byte) code;
        data[1] = (byte) (param & 0xff);
        data[2] = (byte) (((param & 0xff00) >> 8));
        data[3] = (byte) (((param & 0xff0000) >> 16));
        data[4] = (byte) (((param & 0xff000000) >> 24));

        buildCommandFrame(CMD_SET_PARAM, sourceId, destId, data, data.length);
        if (!sendPacket(CMD_SET_PARAM)) {
            return 2;
        }
        return getResultCode();
    }

    /**
     * Gets a parameter value.
     *
     * @param code   parameter code
     * @param result receives the 4-byte parameter value in result[0]
     * @return 0 if successful, 2 on a transmission error, or the device's result code
     */
    public synchronized int getParam2(int code, int[] result) {
        if (debugEnabled) Log.d(LOG_TAG, "getParam(" + code + "); cmd: " + String.format("0x%02x", CMD_GET_PARAM));
        byte[] dataPacket = new byte[1];
        dataPacket[0] = (byte) code;
        buildCommandFrame(CMD_GET_PARAM, sourceId, destId, dataPacket, dataPacket.length);
        if (!sendPacket(CMD_GET_PARAM)) {
            return 2;
        }
        short resultCode = getResultCode();
        if (resultCode == 0) {
            // The value is read as four little-endian bytes from offset 10: 78 56 34 12 gives
            // 0x12345678.
            result[0] = ((rxBuffer[13] << 24) & 0xFF000000) |
                    ((rxBuffer[12] << 16) & 0xFF0000) |
                    ((rxBuffer[11] << 8) & 0xFF00) | (rxBuffer[10] & 0xFF);
            return 0;
        } else {
            return resultCode;
        }
    }

    /**
     * Gets the device information string.
     *
     * @param result receives the device information in result[0]
     * @return 0 if successful, 2 on a transmission error, or the device's result code
     */
    public synchronized int getDeviceInfo2(String[] result) {
        if (debugEnabled) Log.d(LOG_TAG, "getDeviceInfo(); cmd: " + String.format("0x%02x", CMD_GET_DEVICE_INFO));
        int dataLength;
        int errCode;
        buildCommandFrame(CMD_GET_DEVICE_INFO, sourceId, destId, dataBuffer, 0);
        if (!sendPacket(CMD_GET_DEVICE_INFO)) {
            return 2;
        }
        errCode = getResultCode();
        if (errCode != 0) {
            return errCode;
        }
        // The announced length comes from the first reply, so it is read here. receiveDataResponse
        // overwrites rxBuffer with the data reply.
        dataLength = bytesToShort(rxBuffer[10], rxBuffer[11]);

        if (!receiveDataResponse(CMD_GET_DEVICE_INFO)) {
            return 2;
        }
        // This check runs only after the second reply has arrived. A negative length, or one
        // reaching past the end of rxBuffer from offset 10, is reported as 2.
        if (dataLength < 0 || 10 + dataLength > rxBuffer.length) {
            return 2;
        }
        errCode = getResultCode();
        if (errCode != 0) {
            return errCode;
        }
        System.arraycopy(rxBuffer, 10, dataBuffer, 0, dataLength);
        result[0] = new String(dataBuffer, 0, dataLength);
        return 0;
    }

    /**
     * Sets the note for a fingerprint ID.
     * The note is sent in a 66-byte data packet: the ID (2 bytes) followed by the note bytes.
     *
     * @param id   Fingerprint ID
     * @param note Note string
     * @return 0 if successful, 2 on a transmission error, or the device's result code
     */
    public synchronized int setIdNote2(int id, String note) {
        if (debugEnabled) Log.d(LOG_TAG, "setIdNote(" + id + ", " + note + "); cmd: " + String.format("0x%02x", CMD_SET_ID_NOTE));
        // The command frame announces the size of the data frame that follows: 66, sent as bytes
        // 0x42 0x00.
        short nameLength = (short) 66;
        byte[] data = new byte[66];
        byte[] paramData = new byte[2];
        byte[] nameBytes = note.getBytes();
        paramData[0] = (byte) (nameLength & 0xff);
        paramData[1] = highByte(nameLength);
        buildCommandFrame(CMD_SET_ID_NOTE, sourceId, destId, paramData, paramData.length);
        if (!sendPacket(CMD_SET_ID_NOTE)) {
            return 2;
        }
        short resultCode = getResultCode();
        if (resultCode != 0) {
            return resultCode;
        }
        Arrays.fill(data, 0, 66, (byte) 0);
        short idValue = (short) id;
        data[0] = (byte) (idValue & 0xff);
        data[1] = highByte(idValue);
        // The note bytes use the platform default charset and must fit the 64 bytes after the ID;
        // longer notes make arraycopy throw. Shorter notes stay zero-padded.
        System.arraycopy(nameBytes, 0, data, 2, nameBytes.length);
        buildDataFrame(CMD_SET_ID_NOTE, sourceId, destId, data, 66);
        if (!sendDataPacket(CMD_SET_ID_NOTE)) {
            return 2;
        }
        return getResultCode();
    }

    /**
     * Gets the note for a fingerprint ID.
     *
     * @param id     Fingerprint ID
     * @param result receives the 64-byte note in result[0]
     * @return 0 if successful, 2 on a transmission error, or the device's result code
     */
    public synchronized int getIdNote2(int id, String[] result) {
        if (debugEnabled) Log.d(LOG_TAG, "getIdNote(" + id + "); cmd: " + String.format("0x%02x", CMD_GET_ID_NOTE));
        byte[] data = new byte[2];
        short idValue = (short) id;
        data[0] = (byte) (idValue & 0xff);
        data[1] = highByte(idValue);
        buildCommandFrame(CMD_GET_ID_NOTE, sourceId, destId, data, data.length);
        if (!sendPacket(CMD_GET_ID_NOTE)) {
            return 2;
        }
        short resultCode = getResultCode();
        if (resultCode != 0) {
            return resultCode;
        }
        if (!receiveDataResponse(CMD_GET_ID_NOTE)) {
            return 2;
        }
        resultCode = getResultCode();
        if (resultCode != 0) {
            return resultCode;
        }
        // The string is decoded from the 64 note bytes alone, so the note's trailing zero bytes
        // remain in it.
        System.arraycopy(rxBuffer, 10, dataBuffer, 0, NAME_LENGTH);
        result[0] = new String(dataBuffer, 0, NAME_LENGTH);
        return 0;
    }

    /**
     * Sets the module serial number.
     * Serial numbers longer than 16 characters are cut to 16.
     *
     * @param sn Module serial number string
     * @return 0 if successful, 2 on a transmission error, or the device's result code
     */
    public synchronized int setModuleSn2(String sn) {
        if (debugEnabled) Log.d(LOG_TAG, "setModuleSn(" + sn + "); cmd: " + String.format("0x%02x", CMD_SET_MODULE_SN));
        // Only the character count is capped. Characters that encode to more than one byte can
        // still yield over 16 bytes, and arraycopy then throws.
        if (sn.length() > MODULE_SN_LENGTH) {
            sn = sn.substring(0, MODULE_SN_LENGTH);
        }
        byte[] snBytes = sn.getBytes();
        byte[] dataPacket = new byte[2];
        byte[] data = new byte[MODULE_SN_LENGTH];
        Arrays.fill(data, 0, MODULE_SN_LENGTH, (byte) 0);
        System.arraycopy(snBytes, 0, data, 0, snBytes.length);
        dataPacket[0] = (byte) (MODULE_SN_LENGTH & 0xff);
        dataPacket[1] = highByte((short) MODULE_SN_LENGTH);
        buildCommandFrame(CMD_SET_MODULE_SN, sourceId, destId, dataPacket, dataPacket.length);
        if (!sendPacket(CMD_SET_MODULE_SN)) {
            return 2;
        }
        short resultCode = getResultCode();
        if (resultCode != 0) {
            return resultCode;
        }
        buildDataFrame(CMD_SET_MODULE_SN, sourceId, destId, data, MODULE_SN_LENGTH);
        if (!sendDataPacket(CMD_SET_MODULE_SN)) {
            return 2;
        }
        return getResultCode();
    }

    /**
     * Gets the module serial number.
     *
     * @param result receives the 16-byte serial number in result[0]
     * @return 0 if successful, 2 on a transmission error, or the device's result code
     */
    public synchronized int getModuleSn2(String[] result) {
        if (debugEnabled) Log.d(LOG_TAG, "getModuleSn(); cmd: " + String.format("0x%02x", CMD_GET_MODULE_SN));
        buildCommandFrame(CMD_GET_MODULE_SN, sourceId, destId, dataBuffer, 0);
        if (!sendPacket(CMD_GET_MODULE_SN)) {
            return 2;
        }
        short resultCode = getResultCode();
        if (resultCode != 0) {
            return resultCode;
        }
        if (!receiveDataResponse(CMD_GET_MODULE_SN)) {
            return 2;
        }
        resultCode = getResultCode();
        if (resultCode != 0) {
            return resultCode;
        }
        System.arraycopy(rxBuffer, 10, dataBuffer, 0, MODULE_SN_LENGTH);
        result[0] = new String(dataBuffer, 0, MODULE_SN_LENGTH);
        return 0;
    }

    /**
     * Gets a fingerprint image (stored on the sensor).
     *
     * @return 0 if successful, 2 on a transmission error, or the device's result code
     */
    public synchronized int getBitmap2() {
        if (debugEnabled) Log.d(LOG_TAG, "getBitmap(); cmd: " + String.format("0x%02x", CMD_GET_IMAGE));
        buildCommandFrame(CMD_GET_IMAGE, sourceId, destId, dataBuffer, 0);
        if (!sendPacket(CMD_GET_IMAGE)) {
            return 2;
        }
        return getResultCode();
    }

    /**
     * Detects if a finger is pressed on the fingerprint sensor.
     *
     * @param result receives the finger status byte in result[0]
     * @return 0 if successful, 2 on a transmission error, or the device's result code
     */
    public synchronized int detectFinger2(int[] result) {
        if (debugEnabled) Log.d(LOG_TAG, "detectFinger(); cmd: " + String.format("0x%02x", CMD_DETECT_FINGER));
        buildCommandFrame(CMD_DETECT_FINGER, sourceId, destId, dataBuffer, 0);
        if (!sendPacket(CMD_DETECT_FINGER)) {
            return 2;
        }
        short resultCode = getResultCode();
        if (resultCode != 0) {
            return resultCode;
        }
        // The status byte is sign-extended, so values of 0x80 and above arrive negative.
        result[0] = rxBuffer[10];
        return 0;
    }

    /**
     * Uploads an image from the sensor to the host.
     * Over a bulk transport the image is read directly (in two halves for a 73728-byte image; any
     * other size of 65536 bytes or more gives 2); otherwise it is read in data packets of 496
     * image bytes each.
     *
     * @param setting  upload setting, sent as 1 byte
     * @param result   image buffer
     * @param w        receives the image width in w[0]
     * @param h        receives the image height in h[0]
     * @param progress progress listener, may be null
     * @return 0 if successful, 2 on a transmission error, or the device's result code
     */
    public synchronized int upLoadBitmap2(int setting, byte[] result, int[] w, int[] h, ProgressListener progress) {
        if (debugEnabled) Log.d(LOG_TAG, "upLoadBitmap(" + setting + "); cmd: " + String.format("0x%02x", CMD_UPLOAD_IMAGE));
        int dataLength;
        int errCode;
        byte[] data = new byte[1];
        data[0] = (byte) setting;
        buildCommandFrame(CMD_UPLOAD_IMAGE, sourceId, destId, data, data.length);
        if (!sendPacket(CMD_UPLOAD_IMAGE)) {
            return 2;
        }
        errCode = getResultCode();
        if (errCode != 0) {
            return errCode;
        }
        int width = bytesToShort(rxBuffer[10], rxBuffer[11]);
        int height = bytesToShort(rxBuffer[12], rxBuffer[13]);
        if (debugEnabled) Log.d(LOG_TAG, "up load bitmap: w = " + width + ", h = " + height);
        boolean transfer;
        if (transport instanceof BulkTransport) {
            int imgSize = width * height;
            byte[] header = new byte[8];
            Arrays.fill(header, (byte) 0);
            // Over a bulk transport, images under 65536 bytes come in a single read with the 0xEF
            // 0x16 prefix.
            if (imgSize < 65536) {
                header[0] = (byte) 0xEF;
                header[1] = 0x16;
                transfer = transport.receive(header, result, imgSize);
            } else if (imgSize == 73728) {
                header[0] = (byte) 0xEF;
                header[1] = 0x16;
                header[2] = (byte) 0x00;
                if (!transport.receive(header, result, imgSize / 2)) {
                    return 2;
                }
                header[0] = (byte) 0xEF;
                header[1] = 0x16;
                header[2] = (byte) 0x01;
                if (!transport.receive(header, dataBuffer, imgSize / 2)) {
                    return 2;
                }
                System.arraycopy(dataBuffer, 0, result, imgSize / 2, imgSize / 2);
                transfer = true;
            } else {
                transfer = false;
            }
        } else {
            // result must hold width * height bytes.
            transfer = readDataChunks(result, width * height, progress);
        }
        if (!transfer) {
            return 2;
        }
        w[0] = width;
        h[0] = height;
        return 0;
    }

    /**
     * Controls the LED of the fingerprint sensor.
     *
     * @param mode control mode, sent as 2 bytes
     * @return 0 if successful, 2 on a transmission error, or the device's result code
     */
    public synchronized int sledCtrl2(int mode) {
        if (debugEnabled) Log.d(LOG_TAG, "sledCtrl(" + mode + "); cmd: " + String.format("0x%02x", CMD_SLED_CTRL));
        byte[] data = new byte[2];
        data[0] = (byte)(mode&0xff);
        data[1] = highByte((short)mode);

        buildCommandFrame(CMD_SLED_CTRL, sourceId, destId, data, data.length);
        if (!sendPacket(CMD_SLED_CTRL)) {
            return 2;
        }
        return getResultCode();
    }

    // ============================================================
    // Public API: fingerprint library
    // ============================================================

    /**
     * Stores the template of a buffer to the library.
     *
     * @param id     fingerprint ID
     * @param buffer buffer ID
     * @param result receives the ID reported by the device in result[0] when the result code is 24
     * @return 0 if successful, 2 on a transmission error, or the device's result code
     */
    public synchronized int storeChar2(int id, int buffer, int[] result) {
        if (debugEnabled) Log.d(LOG_TAG, "storeChar(" + id + ", " + buffer + "); cmd: " + String.format("0x%02x", CMD_STORE_CHAR));
        short storageId;
        byte[] params = new byte[4];
        // IDs and counts go out as their low 16 bits only: 70000 is sent as 4464, bytes 0x70 0x11.
        storageId = (short) id;
        params[0] = (byte) (storageId & 0xFF);
        params[1] = highByte(storageId);
        storageId = (short) buffer;
        params[2] = (byte) (storageId & 0xFF);
        params[3] = highByte(storageId);
        buildCommandFrame(CMD_STORE_CHAR, sourceId, destId, params, params.length);
        if (!sendPacket(CMD_STORE_CHAR)) {
            return 2;
        }
        short errorCode = getResultCode();

        // Only result code 24 fills result[0], from reply bytes 10-11. For every other code it is
        // left as passed.
        if (errorCode == 24) {
            result[0] = bytesToShort(rxBuffer[10], rxBuffer[11]);
        }

        return errorCode;
    }

    /**
     * Loads a fingerprint template to the buffer.
     *
     * @param id     fingerprint ID
     * @param buffer buffer ID
     * @return 0 if successful, 2 on a transmission error, or the device's result code
     */
    public synchronized int loadChar2(int id, int buffer) {
        if (debugEnabled) Log.d(LOG_TAG, "loadChar(" + id + ", " + buffer + "); cmd: " + String.format("0x%02x", CMD_LOAD_CHAR));
        byte[] data = new byte[4];
        short idValue = (short) id;
        data[0] = (byte) (idValue & 0xFF);
        data[1] = highByte(idValue);
        idValue = (short) buffer;
        data[2] = (byte) (idValue & 0xFF);
        data[3] = highByte(idValue);
        buildCommandFrame(CMD_LOAD_CHAR, sourceId, destId, data, data.length);
        if (!sendPacket(CMD_LOAD_CHAR)) {
            return 2;
        }
        return getResultCode();
    }

    /**
     * Uploads the template of the specified buffer to the host.
     *
     * @param buffer buffer ID
     * @param result receives 498 bytes of template data
     * @return 0 if successful, 2 on a transmission error, or the device's result code
     */
    public synchronized int upChar2(int buffer, byte[] result) {
        if (debugEnabled) Log.d(LOG_TAG, "upChar(" + buffer + "); cmd: " + String.format("0x%02x", CMD_UPLOAD_CHAR));
        int errCode;
        byte[] data = new byte[2];
        short idValue = (short) buffer;
        data[0] = (byte) (idValue & 0xFF);
        data[1] = highByte(idValue);
        buildCommandFrame(CMD_UPLOAD_CHAR, sourceId, destId, data, data.length);
        if (!sendPacket(CMD_UPLOAD_CHAR)) {
            return 2;
        }
        errCode = getResultCode();
        if (errCode != 0) {
            return errCode;
        }
        if (!receiveDataResponse(CMD_UPLOAD_CHAR)) {
            return 2;
        }
        errCode = getResultCode();
        if (errCode != 0) {
            return errCode;
        }
        // result must hold at least 498 bytes. Template data starts at reply byte 10.
        System.arraycopy(rxBuffer, 10, result, 0, DATA_CHUNK_SIZE);
        return 0;
    }

    /**
     * Downloads a template from the host to the device's buffer.
     * The data packet holds the buffer ID (2 bytes) followed by 498 template bytes.
     *
     * @param buffer buffer ID
     * @param data   498 bytes of template data
     * @return 0 if successful, 2 on a transmission error, or the device's result code
     */
    public synchronized int downChar2(int buffer, byte[] data) {
        if (debugEnabled) Log.d(LOG_TAG, "downChar(" + buffer + "); cmd: " + String.format("0x%02x", CMD_DOWNLOAD_CHAR));
        int errCode;
        // The announced length is the 2-byte buffer ID plus 498 template bytes: 500, sent as 0xF4
        // 0x01. data must hold at least 498 bytes, or arraycopy throws.
        short dataLength = (short) (DATA_CHUNK_SIZE + 2);
        byte[] dataBuf = new byte[DATA_CHUNK_SIZE + 2];
        byte[] dataLengthBytes = new byte[2];
        short idValue = (short) buffer;
        dataLengthBytes[0] = (byte) (dataLength & 0xFF);
        dataLengthBytes[1] = highByte(dataLength);
        buildCommandFrame(CMD_DOWNLOAD_CHAR, sourceId, destId, dataLengthBytes, dataLengthBytes.length);
        if (!sendPacket(CMD_DOWNLOAD_CHAR)) {
            return 2;
        }
        errCode = getResultCode();
        if (errCode != 0) {
            return errCode;
        }
        dataBuf[0] = (byte) (idValue & 0xFF);
        dataBuf[1] = highByte(idValue);
        System.arraycopy(data, 0, dataBuf, 2, DATA_CHUNK_SIZE);
        buildDataFrame(CMD_DOWNLOAD_CHAR, sourceId, destId, dataBuf, dataBuf.length);
        if (!sendDataPacket(CMD_DOWNLOAD_CHAR)) {
            return 2;
        }
        return getResultCode();
    }

    /**
     * Deletes the templates from the first ID through the last.
     *
     * @param id  first fingerprint ID
     * @param end last fingerprint ID
     * @return 0 if successful, 2 on a transmission error, or the device's result code
     */
    public synchronized int deleteChar2(int id, int end) {
        if (debugEnabled) Log.d(LOG_TAG, "deleteChar(" + id + ", " + end + "); cmd: " + String.format("0x%02x", CMD_DELETE_CHAR));
        byte[] dataBuf = new byte[4];
        short idValue = (short) id;
        dataBuf[0] = (byte) (idValue & 0xFF);
        dataBuf[1] = highByte(idValue);
        idValue = (short) end;
        dataBuf[2] = (byte) (idValue & 0xFF);
        dataBuf[3] = highByte(idValue);
        buildCommandFrame(CMD_DELETE_CHAR, sourceId, destId, dataBuf, dataBuf.length);
        if (!sendPacket(CMD_DELETE_CHAR)) {
            return 2;
        }
        return getResultCode();
    }

    /**
     * Gets an empty ID.
     *
     * @param start  starting position for searching an empty ID
     * @param end    last ID to search
     * @param result receives the empty ID in result[0]
     * @return 0 if successful, 2 on a transmission error, or the device's result code
     */
    public synchronized int getEmptyId2(int start, int end, int[] result) {
        if (debugEnabled) Log.d(LOG_TAG, "getEmptyId(" + start + ", " + end + "); cmd: " + String.format("0x%02x", CMD_GET_EMPTY_ID));
        byte[] dataBuf = new byte[4];
        short idValue = (short) start;
        dataBuf[0] = (byte) (idValue & 0xFF);
        dataBuf[1] = highByte(idValue);
        idValue = (short) end;
        dataBuf[2] = (byte) (idValue & 0xFF);
        dataBuf[3] = highByte(idValue);
        buildCommandFrame(CMD_GET_EMPTY_ID, sourceId, destId, dataBuf, dataBuf.length);
        if (!sendPacket(CMD_GET_EMPTY_ID)) {
            return 2;
        }
        short errCode = getResultCode();
        if (errCode != 0) {
            return errCode;
        }
        result[0] = bytesToShort(rxBuffer[10], rxBuffer[11]);
        return 0;
    }

    /**
     * Gets the status of a fingerprint ID.
     *
     * @param id     fingerprint ID
     * @param result receives the status byte in result[0]
     * @return 0 if successful, 2 on a transmission error, or the device's result code
     */
    public synchronized int getStatus2(int id, int[] result) {
        if (debugEnabled) Log.d(LOG_TAG, "getStatus(" + id + "); cmd: " + String.format("0x%02x", CMD_GET_STATUS));
        byte[] data = new byte[2];
        short idValue = (short) id;
        data[0] = (byte) (idValue & 0xFF);
        data[1] = highByte(idValue);
        buildCommandFrame(CMD_GET_STATUS, sourceId, destId, data, data.length);
        if (!sendPacket(CMD_GET_STATUS)) {
            return 2;
        }
        short errCode = getResultCode();
        if (errCode != 0) {
            return errCode;
        }
        result[0] = rxBuffer[10];
        return 0;
    }

    /**
     * Gets damaged fingerprint IDs.
     *
     * @param id          fingerprint ID to start searching from
     * @param end         last fingerprint ID to search
     * @param faultId     receives the first damaged fingerprint ID in faultId[0]
     * @param brokenCount receives the number of damaged fingerprints in brokenCount[0]
     * @return 0 if successful, 2 on a transmission error, or the device's result code
     */
    public synchronized int getBrokenIds2(int id, int end, int[] faultId, int[] brokenCount) {
        if (debugEnabled) Log.d(LOG_TAG, "getBrokenIds(" + id + ", " + end + "); cmd: " + String.format("0x%02x", CMD_GET_BROKEN_IDS));
        byte[] data = new byte[4];
        short idValue = (short) id;
        data[0] = (byte) (idValue & 0xFF);
        data[1] = highByte(idValue);
        idValue = (short) end;
        data[2] = (byte) (idValue & 0xFF);
        data[3] = highByte(idValue);
        buildCommandFrame(CMD_GET_BROKEN_IDS, sourceId, destId, data, data.length);
        if (!sendPacket(CMD_GET_BROKEN_IDS)) {
            return 2;
        }
        short errCode = getResultCode();
        if (errCode != 0) {
            return errCode;
        }
        faultId[0] = bytesToShort(rxBuffer[10], rxBuffer[11]);
        brokenCount[0] = bytesToShort(rxBuffer[12], rxBuffer[13]);
        return 0;
    }

    /**
     * Gets the number of enrolled fingerprints.
     * The first request parameter is always 1.
     *
     * @param end    last fingerprint ID to count
     * @param result receives the number of enrolled fingerprints in result[0]
     * @return 0 if successful, 2 on a transmission error, or the device's result code
     */
    public synchronized int getEnrollCount2(int end, int[] result) {
        if (debugEnabled) Log.d(LOG_TAG, "getEnrollCount(" + 1 + ", " + end + "); cmd: " + String.format("0x%02x", CMD_GET_ENROLL_COUNT));
        byte[] data = new byte[4];
        short idValue = (short) 1;
        data[0] = (byte) (idValue & 0xFF);
        data[1] = highByte(idValue);
        idValue = (short) end;
        data[2] = (byte) (idValue & 0xFF);
        data[3] = highByte(idValue);
        buildCommandFrame(CMD_GET_ENROLL_COUNT, sourceId, destId, data, data.length);
        if (!sendPacket(CMD_GET_ENROLL_COUNT)) {
            return 2;
        }
        short errCode = getResultCode();
        if (errCode != 0) {
            return errCode;
        }
        result[0] = bytesToShort(rxBuffer[10], rxBuffer[11]);
        return 0;
    }

    /**
     * Generates a fingerprint feature and stores it in the specified buffer.
     *
     * @param buffer buffer ID
     * @return 0 if successful, 2 on a transmission error, or the device's result code
     */
    public synchronized int generate2(int buffer) {
        if (debugEnabled) Log.d(LOG_TAG, "generate(" + buffer + "); cmd: " + String.format("0x%02x", CMD_GENERATE));
        short idValue;
        byte[] data = new byte[2];
        idValue = (short) buffer;
        data[0] = (byte) (idValue & 0xFF);
        data[1] = highByte(idValue);
        buildCommandFrame(CMD_GENERATE, sourceId, destId, data, data.length);
        if (!sendPacket(CMD_GENERATE)) {
            return 2;
        }
        return getResultCode();
    }

    /**
     * Merges feature values into a template and saves it in the specified buffer.
     *
     * @param buffer buffer ID
     * @param count  number of feature buffers to merge, sent as 1 byte
     * @return 0 if successful, 2 on a transmission error, or the device's result code
     */
    public synchronized int merge2(int buffer, int count) {
        if (debugEnabled) Log.d(LOG_TAG, "merge(" + buffer + ", " + count + "); cmd: " + String.format("0x%02x", CMD_MERGE));
        short idValue;
        byte[] data = new byte[3];
        idValue = (short) buffer;
        data[0] = (byte) (idValue & 0xFF);
        data[1] = highByte(idValue);
        // Only the low 8 bits of count are sent.
        data[2] = (byte) count;
        buildCommandFrame(CMD_MERGE, sourceId, destId, data, data.length);
        if (!sendPacket(CMD_MERGE)) {
            return 2;
        }
        return getResultCode();
    }

    /**
     * Matches two feature buffers.
     *
     * @param id1 feature buffer 1
     * @param id2 feature buffer 2
     * @return 0 if successful, 2 on a transmission error, or the device's result code
     */
    public synchronized int match2(int id1, int id2) {
        if (debugEnabled) Log.d(LOG_TAG, "match(" + id1 + ", " + id2 + "); cmd: " + String.format("0x%02x", CMD_MATCH));
        short idValue;
        byte[] data = new byte[4];
        idValue = (short) id1;
        data[0] = (byte) (idValue & 0xFF);
        data[1] = highByte(idValue);
        idValue = (short) id2;
        data[2] = (byte) (idValue & 0xFF);
        data[3] = highByte(idValue);
        buildCommandFrame(CMD_MATCH, sourceId, destId, data, data.length);
        if (!sendPacket(CMD_MATCH)) {
            return 2;
        }
        return getResultCode();
    }

    /**
     * Searches the fingerprint library for a fingerprint that matches the feature buffer.
     *
     * @param buffer   feature buffer for search
     * @param start    starting ID for search
     * @param end      last ID to search
     * @param idResult receives the matched ID in idResult[0]
     * @param score    receives the score in score[0]
     * @return 0 if successful, 2 on a transmission error, or the device's result code
     */
    public synchronized int search2(int buffer, int start, int end, int[] idResult, int[] score) {
        if (debugEnabled) Log.d(LOG_TAG, "search(" + buffer + ", " + start + ", " + end + "); cmd: " + String.format("0x%02x", CMD_SEARCH));
        short parameter;
        byte[] data = new byte[6];
        parameter = (short) buffer;
        data[0] = (byte) (parameter & 0xFF);
        data[1] = highByte(parameter);
        parameter = (short) start;
        data[2] = (byte) (parameter & 0xFF);
        data[3] = highByte(parameter);
        parameter = (short) end;
        data[4] = (byte) (parameter & 0xFF);
        data[5] = highByte(parameter);
        buildCommandFrame(CMD_SEARCH, sourceId, destId, data, data.length);
        if (!sendPacket(CMD_SEARCH)) {
            return 2;
        }
        short errCode = getResultCode();
        if (errCode == 0) {
            idResult[0] = bytesToShort(rxBuffer[10], rxBuffer[11]);
            // The score is one signed byte, so values 128-255 arrive as -128 to -1.
            score[0] = rxBuffer[12];
        }
        return errCode;
    }

    /**
     * Verifies a feature against a fingerprint in the library.
     *
     * @param id     fingerprint ID
     * @param buffer feature buffer ID
     * @param result receives the score in result[0]
     * @return 0 if successful, 2 on a transmission error, or the device's result code
     */
    public synchronized int verify2(int id, int buffer, int[] result) {
        if (debugEnabled) Log.d(LOG_TAG, "verify(" + id + ", " + buffer + "); cmd: " + String.format("0x%02x", CMD_VERIFY));
        short uint16;
        byte[] data = new byte[4];
        uint16 = (short) id;
        data[0] = (byte) (uint16 & 0xFF);
        data[1] = highByte(uint16);
        uint16 = (short) buffer;
        data[2] = (byte) (uint16 & 0xFF);
        data[3] = highByte(uint16);
        buildCommandFrame(CMD_VERIFY, sourceId, destId, data, data.length);
        if (!sendPacket(CMD_VERIFY)) {
            return 2;
        }
        short errCode = getResultCode();
        if (errCode == 0) {
            // The score is taken from byte 12, not byte 10, and is sign-extended in the same way.
            result[0] = rxBuffer[12];
        }
        return errCode;
    }

    // ============================================================
    // Private helper methods - communication
    // ============================================================

    private boolean sendPacket(short code) {
        if (debugEnabled) Log.d(LOG_TAG, "sendPacket(" + String.format("0x%02x", code) + ");");
        byte[] prefix = new byte[8];
        Arrays.fill(prefix, (byte) (0x00));

        prefix[0] = (byte) (0xEF);
        prefix[1] = 0x11; // Send short packet
        // The transport sends the first packetLength bytes of rxBuffer, exactly as the last build
        // call left them. The receive helpers replace both, so every send must directly follow its
        // own build.
        prefix[4] = (byte) packetLength;
        if (!transport.send(prefix, rxBuffer, packetLength)) {
            return false;
        }
        return receiveShortResponse(code);
    }

    private boolean sendDataPacket(short code) {
        if (debugEnabled) Log.d(LOG_TAG, "sendDataPacket(" + String.format("0x%02x", code) + ");");
        byte[] prefix = new byte[8];
        Arrays.fill(prefix, (byte) (0x00));

        prefix[0] = (byte) (0xEF);
        prefix[1] = 0x13; // Send long packet
        // Data frames can exceed 255 bytes (510 for downChar2). Their length therefore goes out as
        // two little-endian bytes, unlike the single byte used for the 26-byte short frame.
        prefix[4] = (byte)(packetLength&0xff);
        prefix[5] = (byte)((packetLength>>8)&0xff);
        if (!transport.send(prefix, rxBuffer, packetLength)) {
            return false;
        }
        return receiveLongResponse(code);
    }

    // Polls until the reply differs from the 0xAF idle pattern, then checks it
    private boolean receiveShortResponse(short code) {
        byte[] prefix = new byte[8];
        byte[] response = new byte[ACK_PACKET_SIZE];
        Arrays.fill(prefix, (byte) (0x00));
        Arrays.fill(response, (byte) (0xaf));

        // No timeout applies here; TIMEOUT_MS and RX_TIMEOUT_MS are not consulted. Every read,
        // including the one that yields the reply, is followed by a 40 ms pause.
        while (true) {
            Arrays.fill(rxBuffer, 0, ACK_PACKET_SIZE, (byte) (0x00));

            prefix[0] = (byte) (0xEF);
            prefix[1] = 0x12;
            if (!transport.receive(prefix, rxBuffer, ACK_PACKET_SIZE)) {
                return false;
            }

            SystemClock.sleep(POLL_DELAY_MS);
            if (!bytesEqual(rxBuffer, response, ACK_PACKET_SIZE)) {
                packetLength = ACK_PACKET_SIZE;
                return checkPacket(rxBuffer, packetLength, (short) SYNC_55AA, code);
            }
        }
    }

    private boolean receiveDataResponse(short code) {
        return receiveLongResponse(code);
    }

    // Polls for the 8-byte header, then reads the payload and checksum it announces
    private boolean receiveLongResponse(short code) {
        byte[] prefix = new byte[8];
        byte[] response = new byte[LONG_HEADER_SIZE];
        Arrays.fill(prefix, (byte) (0x00));
        Arrays.fill(response, (byte) (0xaf));
        int dataLength;

        while (true) {
            prefix[0] = (byte) (0xEF);
            prefix[1] = 0x15;
            if (!transport.receive(prefix, rxBuffer, 8)) {
                return false;
            }
            SystemClock.sleep(POLL_DELAY_MS);
            if (!bytesEqual(rxBuffer, response, 8)) {
                // The header's length field counts the payload only, so 2 is added for the
                // trailing checksum. The cast happens before the addition. Bytes 0xF4 0x01 give
                // 500 + 2 = 502 bytes to read. Bytes 0xFF 0xFF become -1 + 2 = 1, which the check
                // below rejects.
                dataLength = (short) ((((rxBuffer[7] << 8) & 0xFF00) | (rxBuffer[6] & 0xFF))) + 2;
                // Lengths that would overrun rxBuffer after the 8 header bytes, or overrun
                // dataBuffer, are rejected before anything more is read.
                if (dataLength < 2 || 8 + dataLength > rxBuffer.length || dataLength > dataBuffer.length) {
                    return false;
                }
                // Reads payload and checksum with the 0x14 prefix into dataBuffer. They are then
                // placed behind the header so checkPacket sees one contiguous frame.
                if (!receiveRawData(dataBuffer, dataLength)) {
                    return false;
                }
                System.arraycopy(dataBuffer, 0, rxBuffer, 8, dataLength);
                packetLength = 8 + dataLength;
                return checkPacket(rxBuffer, packetLength, (short) SYNC_5AA5, code);
            }
        }
    }

    private boolean receiveRawData(byte[] result, int length) {
        byte[] prefix = new byte[8];
        Arrays.fill(prefix, (byte) (0x00));
        prefix[0] = (byte) (0xEF);
        prefix[1] = 0x14; // Receive long packet
        return transport.receive(prefix, result, length);
    }

    private boolean readDataChunks(byte[] result, int size, ProgressListener progress) {
        byte[] response = new byte[8];
        // Each chunk carries 496 image bytes. A 73728-byte image gives 148 full chunks (73408
        // bytes) and a remainder of 320 bytes, read in one more chunk.
        int count = size / (DATA_CHUNK_SIZE - 2);
        int remain = size % (DATA_CHUNK_SIZE - 2);
        int len;
        int i;
        response[0] = (byte) (0xEF);
        response[1] = 0x15;
        for (i = 0; i < count; i++) {
            if (!transport.receive(response, rxBuffer, 10)) {
                return false;
            }
            // The 10-byte head already holds two bytes past the 8-byte header, so no checksum
            // allowance is added here. The frame is 10 + len bytes, the same total as
            // receiveLongResponse's 8 + N + 2 for the same length field N: for N = 500, both read
            // 510 bytes. Values of 0x8000 and above turn negative through the cast and are
            // rejected.
            len = (short) ((((rxBuffer[7] << 8) & 0xFF00) | (rxBuffer[6] & 0xFF)));
            if (len < 0 || 10 + len > rxBuffer.length || len > dataBuffer.length) {
                return false;
            }
            if (!receiveRawData(dataBuffer, len)) {
                return false;
            }
            System.arraycopy(dataBuffer, 0, rxBuffer, 10, len);
            packetLength = 10 + len;

            if (checkPacket(rxBuffer, packetLength, (short) SYNC_5AA5, CMD_UPLOAD_IMAGE)) {
                // Image bytes start at offset 12, after the 8-byte header, the result-code bytes
                // and two more bytes of the head.
                System.arraycopy(rxBuffer, 12, result, i * (DATA_CHUNK_SIZE - 2), DATA_CHUNK_SIZE - 2);
                if (progress != null) {
                    // Progress reaches 100 after the last full chunk, before any remainder is
                    // read. Inside the loop count is at least 1.
                    int percentage = (int) (((float) (i + 1) / (float) count) * 100f);
                    progress.onProgress(percentage, (i + 1) * (DATA_CHUNK_SIZE - 2), size);
                }
            } else {
                return false;
            }
        }
        if (remain > 0) {
            if (!transport.receive(response, rxBuffer, 10)) {
                return false;
            }
            len = (short) ((((rxBuffer[7] << 8) & 0xFF00) | (rxBuffer[6] & 0xFF)));
            if (len < 0 || 10 + len > rxBuffer.length || len > dataBuffer.length) {
                return false;
            }
            if (!receiveRawData(dataBuffer, len)) {
                return false;
            }
            System.arraycopy(dataBuffer, 0, rxBuffer, 10, len);
            packetLength = 10 + len;
            if (checkPacket(rxBuffer, packetLength, (short) SYNC_5AA5, CMD_UPLOAD_IMAGE)) {
                // After the loop, i equals count, so the remainder lands right behind the last
                // full chunk. With fewer than 496 bytes in total, count is 0 and this is the only
                // read.
                System.arraycopy(rxBuffer, 12, result, i * (DATA_CHUNK_SIZE - 2), remain);
                if (progress != null) {
                    progress.onProgress(100, size, size);
                }
            } else {
                return false;
            }
        }
        return true;
    }

    // ============================================================
    // Private helper methods - packet building
    // ============================================================

    private short getResultCode() {
        // Replies carry a 16-bit little-endian result code in bytes 8-9 and any payload from byte
        // 10 on.
        return (short) ((((rxBuffer[9] << 8) & 0xFF00) | (rxBuffer[8] & 0xFF)));
    }

    /**
     * Builds the fixed 26-byte command frame in rxBuffer. It holds the sync bytes, source and
     * destination IDs, and the command and payload length, both little-endian. The payload starts
     * at byte 8, followed by zero padding, with the checksum of bytes 0-23 in bytes 24-25. The
     * payload must fit in bytes 8-23, so dataLen may be at most 16. With dataLen 0 the data array
     * is not read, which is why dataBuffer can be passed there.
     */
    private void buildCommandFrame(short cmd, byte srcId, byte dstId, byte[] data, int dataLen) {
        Arrays.fill(rxBuffer, 0, SHORT_PACKET_SIZE, (byte) 0x00);
        // Bytes 0x55 0xAA read as the little-endian word 0xAA55 (SYNC_AA55). Data frames use 0x5A
        // 0xA5, i.e. SYNC_A55A.
        rxBuffer[0] = (byte) 0x55;
        rxBuffer[1] = (byte) 0xAA;
        rxBuffer[2] = srcId;
        rxBuffer[3] = dstId;
        rxBuffer[4] = (byte) ((cmd) & 0xFF);
        rxBuffer[5] = (byte) (((cmd) >> 8) & 0xFF);
        rxBuffer[6] = (byte) ((dataLen) & 0xFF);
        rxBuffer[7] = (byte) (((dataLen) >> 8) & 0xFF);
        if (dataLen > 0) {
            System.arraycopy(data, 0, rxBuffer, 8, dataLen);
        }
        short checksum = checksum(rxBuffer, SHORT_PACKET_SIZE - 2);
        rxBuffer[SHORT_PACKET_SIZE - 2] = (byte) ((checksum) & 0xFF);
        rxBuffer[SHORT_PACKET_SIZE - 1] = (byte) (((checksum) >> 8) & 0xFF);
        packetLength = SHORT_PACKET_SIZE;
    }

    /**
     * Builds a variable-length data frame in rxBuffer: an 8-byte header, dataLen payload bytes,
     * then a checksum over header and payload. Bytes after the frame are not cleared. For
     * downChar2, dataLen 500 gives a 510-byte frame.
     */
    private void buildDataFrame(short cmd, byte srcId, byte dstId, byte[] data, int dataLen) {
        rxBuffer[0] = (byte) 0x5A;
        rxBuffer[1] = (byte) 0xA5;
        rxBuffer[2] = srcId;
        rxBuffer[3] = dstId;
        rxBuffer[4] = (byte) ((cmd) & 0xFF);
        rxBuffer[5] = (byte) (((cmd) >> 8) & 0xFF);
        rxBuffer[6] = (byte) ((dataLen) & 0xFF);
        rxBuffer[7] = (byte) (((dataLen) >> 8) & 0xFF);

        System.arraycopy(data, 0, rxBuffer, 8, dataLen);

        int len = dataLen + 8;
        short checksum = checksum(rxBuffer, len);

        rxBuffer[len] = (byte) ((checksum) & 0xFF);
        rxBuffer[len + 1] = (byte) (((checksum) >> 8) & 0xFF);
        packetLength = 10 + dataLen;
    }

    // ============================================================
    // Private helper methods - validation
    // ============================================================

    private static boolean checkPacket(byte[] buffer, int length, short packet, short cmd) {
        short value;

        // Checks run in this order: sync word, then the checksum over everything before the last
        // two bytes, then the echoed command in bytes 4-5. A well-formed reply to a different
        // command is therefore still rejected. The first byte is the low half, so a short reply
        // must start with 0xAA 0x55 (SYNC_55AA) and a long one with 0xA5 0x5A (SYNC_5AA5).
        value = (short) ((((buffer[1] << 8) & 0xFF00) | (buffer[0] & 0xFF)));
        if (value != packet) {
            Log.d("CmdAction", "chkPacket prefix failed");
            return false;
        }
        value = (short) ((((buffer[length - 1] << 8) & 0xFF00) | (buffer[length - 2] & 0xFF)));
        if (checksum(buffer, length - 2) != value) {
            Log.d("CmdAction", "chkPacket chkSum failed");
            return false;
        }
        value = (short) ((((buffer[5] << 8) & 0xFF00) | (buffer[4] & 0xFF)));
        if (value != cmd) {
            Log.d("CmdAction", "chkPacket chkCmd failed");
            return false;
        }
        return true;
    }

    /**
     * Adds each byte as an unsigned value from 0 to 255 and keeps the low 16 bits. A 26-byte short
     * frame sums to at most 6630, so only longer frames wrap: a sum of 70000 returns 4464.
     */
    private static short checksum(byte[] buffer, int size) {
        int sum = 0;

        for (int i = 0; i < size; i++) {
            if (buffer[i] < 0) {
                sum += buffer[i] + 256;
            } else {
                sum += buffer[i];
            }
        }
        return (short) sum;
    }

    // ============================================================
    // Private helper methods - utilities
    // ============================================================

    private static boolean bytesEqual(byte[] src, byte[] dst, int length) {
        for (int i = 0; i < length; i++) {
            if (src[i] != dst[i]) {
                return false;
            }
        }
        return true;
    }

    private static short bytesToShort(byte low, byte high) {
        // Low 0x34 and high 0x12 give 0x1234. A high byte of 0x80 or more gives a negative value,
        // which callers copy unchanged into their int results.
        return (short) (((high << 8) & 0xFF00) | (low & 0xFF));
    }

    private static byte highByte(short value) {
        return (byte) ((value >> 8) & 0xFF);
    }
}
