/*
 * Exposes a fingerprint module, reached over USB bulk transfer or a serial port, as one API of
 * blocking calls and listener-based jobs. Most blocking methods run one FingerprintCommander
 * request under the Device monitor and turn its status code into a boolean, a value or a -1/empty
 * fallback. Job methods post a DeviceTask subclass to a private worker thread. Each task holds the
 * class-wide LOCK while it runs, reuses the two shared image buffers, and reports through a
 * dispatcher that re-posts every callback to the main thread. cancel() and close() stop a running
 * capture by setting the cancelled flag that waitForBitmap polls.
 */
package com.elbelix.finger.print;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.fazecast.jSerialComm.SerialPort;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Device implements ErrorCode {
    private final String TAG = "Device";

    public static final int DEVICE_TYPE_USB = 1;

    public static final int DEVICE_TYPE_UART = 2;

    private PacketTransport transport;
    FingerprintCommander command;

    /**
     * Static, so jobs of every Device instance are serialized against each other, not only those
     * of this object; the synchronized wrapper methods use the instance monitor instead and do not
     * take this lock.
     */
    private static Object LOCK = new Object();
    /**
     * Polled by waitForBitmap. DeviceTask.run sets it to false before each job and to true
     * afterwards, so a cancel() issued before a job starts is overwritten and only stops a job
     * that is already running.
     */
    volatile boolean cancelled = false;

    /**
     * Both 100 KiB arrays are shared by every task: rawBuffer receives the uploaded image and
     * bitmapBuffer is the second array given to BitmapDecoder.decode. Jobs run one at a time,
     * which keeps their contents from mixing.
     */
    byte[] rawBuffer;// 用来存储位图数据
    byte[] bitmapBuffer;

    private Looper looper;
    private Handler workHandler;
    private Handler mainHandler;

    /**
     * Fallback slot count returned when the device info cannot be read or parsed; it is not
     * cached, so the next getMaxCount call asks the device again.
     */
    private final int DEFAULT_MAX_COUNT = 1700;
    /**
     * Zero means unknown; close() resets it so that a reopened module is queried afresh.
     */
    private int cachedMaxCount = 0;

    /**
     * Any type other than DEVICE_TYPE_USB selects the serial path on /dev/ttySAC1 at 115200 baud.
     * The two USB numbers go to BulkTransport in the same positions that the (vid, pid) overload
     * fills.
     */
    public Device(Context context, int deviceType) {
        this(deviceType == DEVICE_TYPE_USB ? new BulkTransport(context, 8201, 30264) :
                new SerialTransport(context, "/dev/ttySAC1", 115200));
    }

    public Device(Context context, int vid, int pid) {
        this(new BulkTransport(context, vid, pid));
    }

    public Device(Context context, String device, int baudRate) {
        this(new SerialTransport(context, device, baudRate));
    }

    /**
     * Every public constructor ends here. The worker HandlerThread starts at once and runs until
     * destory() quits its looper; mainHandler is where all listener callbacks are delivered.
     */
    private Device(PacketTransport transport) {
        this.transport = transport;
        this.command = new FingerprintCommander(transport);
        HandlerThread thread = new HandlerThread("FPDevice-Thread");
        thread.start();
        looper = thread.getLooper();
        workHandler = new Handler(looper);
        mainHandler = new Handler(Looper.getMainLooper());
        rawBuffer = new byte[1024 * 100];
        bitmapBuffer = new byte[1024 * 100];
    }

    /**
     * Transports of any other class are also reported as USB.
     */
    public final int getDeviceType() {
        if (transport instanceof BulkTransport) {
            return DEVICE_TYPE_USB;
        } else if (transport instanceof SerialTransport) {
            return DEVICE_TYPE_UART;
        }
        return DEVICE_TYPE_USB;
    }

    public final void open(OnConnectionListener listener) {
        transport.open(listener);
    }

    /**
     * Sets cancelled first so that a waitForBitmap loop on the worker thread exits with code 65,
     * then drops the cached slot count before closing the transport; the worker thread keeps
     * running.
     */
    public final boolean close() {
        cancelled = true;
        cachedMaxCount = 0;
        return transport.close();
    }

    /**
     * Once the looper has quit, Handler posts are no longer run, so jobs from enroll, identify and
     * the other async methods never execute after this call.
     */
    public final void destory() {
        close();
        if (looper != null) {
            looper.quit();
            looper = null;
        }
    }

    public final void cancel() {
        cancelled = true;
    }

    public final boolean isOpend() {
        return transport.isOpen();
    }

    /**
     * Each synchronous wrapper treats a commander status of 0 as success.
     */
    public final synchronized boolean connectionTest() {
        return command.testConnection2() == 0;
    }

    /**
     * Returns at once. The job queues behind any earlier job on the worker thread, and all of its
     * results, failures included, arrive on the main thread.
     */
    public final synchronized void enroll(boolean returnBitmap, OnEnrollListener listener) {
        if (listener == null) throw new NullPointerException();
        workHandler.post(new EnrollTask(this, listener, returnBitmap));
    }

    public final synchronized void identify(boolean returnBitmap, OnVerifyListener listener) {
        if (listener == null)
            throw new NullPointerException();
        workHandler.post(new VerifyTask(this, listener, returnBitmap));
    }

    public final synchronized void verify(int id, boolean returnBitmap, OnVerifyListener listener) {
        if (listener == null)
            throw new NullPointerException();
        workHandler.post(new VerifyIdTask(this, listener, id, returnBitmap));
    }

    public final synchronized void recvBitmap(OnRecvBitmapListener listener) {
        if (listener == null)
            throw new NullPointerException();
        workHandler.post(new RecvBitmapTask(this, listener));
    }

    public final synchronized void getChar(int id, OnRecvCharListener listener) {
        if (listener == null)
            throw new NullPointerException();
        workHandler.post(new RecvCharTask(this, listener, id));
    }

    public final synchronized void setChar(byte[] data, OnSaveCharListener listener) {
        if (listener == null)
            throw new NullPointerException();
        workHandler.post(new SaveCharTask(this, listener, data));
    }

    public final synchronized void matchEx(int id, byte[] data, boolean returnBitmap, OnMatchExListener listener) {
        if (listener == null)
            throw new NullPointerException();
        workHandler.post(new MatchExTask(this, listener, id, data));
    }

    public final synchronized boolean removeId(int id) {
        // Deletes the range id..id, so only that one slot.
        return command.deleteChar2(id, id) == 0;
    }

    public final synchronized boolean removeAll() {
        // Covers slots 1 through getMaxCount(), which is 1700 when the device info could not be
        // parsed.
        return command.deleteChar2(1, getMaxCount()) == 0;
    }

    public final synchronized int getCount() {
        int[] resultArray = new int[1];
        // The count request spans the full slot range; -1 means the request failed, not that the
        // library is empty.
        if (command.getEnrollCount2(getMaxCount(), resultArray) == 0)
            return resultArray[0];
        return -1;
    }

    /**
     * Parses the capacity from the device info text as the digits between the first '(' and the
     * first 'fp)'. For example, "X(1000fp)" gives start 1, end 6 and substring(2, 6) = "1000". A
     * missing marker, an 'fp)' that comes before the '(' or non-numeric text returns
     * DEFAULT_MAX_COUNT; only a positive result is reused on later calls.
     */
    public final synchronized int getMaxCount() {
        if (cachedMaxCount > 0) {
            return cachedMaxCount;
        } else {
            String[] resultArray = new String[1];
            if (command.getDeviceInfo2(resultArray) != 0 || TextUtils.isEmpty(resultArray[0])) {
                return DEFAULT_MAX_COUNT;
            }
            int start = resultArray[0].indexOf("(");
            int end = resultArray[0].indexOf("fp)");
            if (start < 0 || end <= 0 || end <= start) {
                return DEFAULT_MAX_COUNT;
            } else {
                try {
                    cachedMaxCount = Integer.valueOf(resultArray[0].substring(start + 1, end));
                    return cachedMaxCount;
                } catch (Exception e) {
                    return DEFAULT_MAX_COUNT;
                }
            }
        }
    }

    public final synchronized boolean setParam(int type, int value) {
        return command.setParam2(type, value) == 0;
    }

    public final synchronized int getParam(int type) {
        int[] resultArray = new int[1];
        if (command.getParam2(type, resultArray) == 0) {
            return resultArray[0];
        }
        return -1;
    }

    public final synchronized String getDeviceInfo() {
        String[] resultArray = new String[1];
        if (command.getDeviceInfo2(resultArray) == 0) {
            return resultArray[0];
        }
        return "";
    }

    public final synchronized boolean setIdNote(int id, String note) {
        return command.setIdNote2(id, note) == 0;
    }

    public final synchronized String getIdNote(int id) {
        String[] resultArray = new String[1];
        if (command.getIdNote2(id, resultArray) == 0) {
            return resultArray[0];
        }
        return "";
    }

    public final synchronized boolean setModuleSn(String sn) {
        return command.setModuleSn2(sn) == 0;
    }

    public final synchronized String getModuleSn() {
        String[] resultArray = new String[1];
        if (command.getModuleSn2(resultArray) == 0) {
            return resultArray[0];
        }
        return "";
    }

    /**
     * Makes a single capture attempt, with no retry and no cancellation check, unlike
     * waitForBitmap.
     */
    public final synchronized boolean getBitmap() {
        return command.getBitmap2() == 0;
    }

    public final synchronized boolean detectFinger() {
        int[] result = new int[1];
        if (command.detectFinger2(result) == 0) {
            // A finger counts as present only when the reported state is exactly 1.
            return result[0] == 1;
        }
        return false;
    }

    public final synchronized int upLoadBitmap(int bufferId, byte[] data, int[] width, int[] height) {
        // No progress listener is passed, so this upload gives no progress callbacks.
        return command.upLoadBitmap2(bufferId, data, width, height, null);
    }

    public final synchronized int downLoadBitmap(byte[] data, int width, int height) {
        // 仅记录日志，不向设备发送数据
        Log.d("CmdAction", "downLoadBitmap(); cmd: " + String.format("0x%02x", command.CMD_DOWNLOAD_IMAGE));
        return 0;
    }

    public final synchronized boolean sledCtrl(int value) {
        return command.sledCtrl2(value) == 0;
    }

    /**
     * From here down the low-level wrappers return the raw commander status. The tasks call the
     * same steps on command directly: generate into a buffer, then merge, store, match, search or
     * verify.
     */
    public final synchronized int storeChar(int id, int bufferId, int[] resultArray) {
        return command.storeChar2(id, bufferId, resultArray);
    }

    public final synchronized int loadChar(int id, int bufferId) {
        return command.loadChar2(id, bufferId);
    }

    public final synchronized int upChar(int bufferId, byte[] data) {
        return command.upChar2(bufferId, data);
    }

    public final synchronized int downChar(int bufferId, byte[] data) {
        return command.downChar2(bufferId, data);
    }

    /**
     * Looks for an unused slot in min..max; -1 means the request failed.
     */
    public final synchronized int getEmptyId(int min, int max) {
        int[] resultArray = new int[1];
        if (command.getEmptyId2(min, max, resultArray) == 0) {
            return resultArray[0];
        }
        return -1;
    }

    public final synchronized int getStatus(int id) {
        int[] resultArray = new int[1];
        if (command.getStatus2(id, resultArray) == 0) {
            return resultArray[0];
        }
        return -1;
    }

    public final synchronized int getBrokenIds(int min, int max, int[] ids, int[] count) {
        return command.getBrokenIds2(min, max, ids, count);
    }

    public final synchronized int generate(int bufferId) {
        return command.generate2(bufferId);
    }

    public final synchronized int merge(int outBufferId, int count) {
        return command.merge2(outBufferId, count);
    }

    public final synchronized int match(int buffer1, int buffer2) {
        return command.match2(buffer1, buffer2);
    }

    public final synchronized int search(int bufferId, int min, int max, int[] ids, int[] scores) {
        return command.search2(bufferId, min, max, ids, scores);
    }

    public final synchronized int verify(int id, int bufferId, int[] scores) {
        return command.verify2(id, bufferId, scores);
    }

    /**
     * Any exception while listing the ports yields an empty list instead of propagating.
     */
    public static List<String> getSerialPortNams() {
        try {
            List<String> paths = new ArrayList<String>();
            for (SerialPort port : SerialPort.getCommPorts()) {
                paths.add(port.getSystemPortPath());
            }
            return paths;
        } catch (Exception e) {
            return new ArrayList<String>(1);
        }
    }

    public static List<Integer> getSerialPortBaundRates() {
        // A fixed list offered to callers, not read from the hardware.
        return Arrays.asList(9600, 19200, 38400, 57600, 115200, 230400, 460800, 921600);
    }

    // 反复采集指纹图像，直到成功(0)、超时(2)或被取消(65)
    static int waitForBitmap(Device device) {
        // Polls getBitmap2 back to back without sleeping. Codes other than 0 and 2 are retried, so
        // only those two codes or a cancellation end the wait.
        int code = 0;
        while (!device.cancelled) {
            if ((code = device.command.getBitmap2()) == 2 || code == 0) {
                return code;
            }
        }
        // The loop can only end here because cancelled was set, so the result is 65. It is also 65
        // when the flag is already set on entry.
        if (device.cancelled) {
            code = 65;
        }
        return code;
    }

    /**
     * Handed to PacketTransport.open; which of these callbacks fires depends on the transport.
     */
    public interface OnConnectionListener {
        void onConnected();

        void onDisConnected();

        void onPermissionDenied();

        void onNotFound();
    }

    /**
     * The two private bases hold the callbacks that several public listeners share: onFailed for
     * every job, plus image progress and image delivery for jobs that capture.
     */
    private interface OnSimpleListener {
        void onFailed(int code);
    }

    private interface OnBaseListener extends OnSimpleListener {
        void onBitmapProgress(int percentage, int received, int total);

        void onBitmap(Bitmap bitmap);
    }

    public interface OnEnrollListener extends OnBaseListener {
        void onEnrollStep(int step, int total, boolean needLift);

        void onEnrollFinished(int newTid);
    }

    public interface OnVerifyListener extends OnBaseListener {
        void onStartVerify(int count);

        void onEndVerify(int count);

        void onVerifySuccess(int fid, boolean success, int elapsedMS);
    }

    public interface OnRecvBitmapListener extends OnBaseListener {
        void onStartRecv();

        void onEndRecv();
    }

    public interface OnRecvCharListener extends OnSimpleListener {
        void onRecvChar(int id, byte[] tz);
    }

    public interface OnSaveCharListener extends OnSimpleListener {
        void onSaveCharSuccess(int id);
    }

    public interface OnMatchExListener extends OnRecvBitmapListener {
        void onMatchSuccess(int id);
    }

    /**
     * Adapters that forward each callback by posting it to mainHandler, so worker code can call
     * them at any point. Posts from one task run on the main thread in call order, after the
     * worker has already moved on.
     */
    private abstract class MainThreadSimpleListener implements OnSimpleListener {
        protected OnSimpleListener target;

        public MainThreadSimpleListener(OnSimpleListener target) {
            this.target = target;
        }

        @Override
        public void onFailed(final int code) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    target.onFailed(code);
                }
            });
        }
    }

    /**
     * Subclasses cast target back to their own listener type; each constructor accepts only the
     * matching interface, so the casts hold.
     */
    private abstract class BaseListener extends MainThreadSimpleListener implements OnBaseListener {
        public BaseListener(OnBaseListener target) {
            super(target);
        }

        @Override
        public void onBitmapProgress(final int percentage, final int received, final int total) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ((OnBaseListener) target).onBitmapProgress(percentage, received, total);
                }
            });
        }

        @Override
        public void onBitmap(final Bitmap bitmap) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ((OnBaseListener) target).onBitmap(bitmap);
                }
            });
        }
    }

    final class EnrollDispatcher extends BaseListener implements OnEnrollListener {
        public EnrollDispatcher(OnEnrollListener target) {
            super(target);
        }

        @Override
        public final void onEnrollStep(final int step, final int total, final boolean needLift) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ((OnEnrollListener) target).onEnrollStep(step, total, needLift);
                }
            });
        }

        @Override
        public final void onEnrollFinished(final int newTid) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ((OnEnrollListener) target).onEnrollFinished(newTid);
                }
            });
        }
    }

    final class VerifyDispatcher extends BaseListener implements OnVerifyListener {
        public VerifyDispatcher(OnVerifyListener target) {
            super(target);
        }

        @Override
        public final void onStartVerify(final int count) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ((OnVerifyListener) target).onStartVerify(count);
                }
            });
        }

        @Override
        public final void onEndVerify(final int count) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ((OnVerifyListener) target).onEndVerify(count);
                }
            });
        }

        @Override
        public final void onVerifySuccess(final int fid, final boolean success, final int elapsedMS) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ((OnVerifyListener) target).onVerifySuccess(fid, success, elapsedMS);
                }
            });
        }
    }

    class RecvBitmapDispatcher extends BaseListener implements OnRecvBitmapListener {
        public RecvBitmapDispatcher(OnRecvBitmapListener target) {
            super(target);
        }

        @Override
        public void onStartRecv() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ((OnRecvBitmapListener) target).onStartRecv();
                }
            });
        }

        @Override
        public void onEndRecv() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ((OnRecvBitmapListener) target).onEndRecv();
                }
            });
        }
    }

    final class RecvCharDispatcher extends MainThreadSimpleListener implements OnRecvCharListener {
        public RecvCharDispatcher(OnRecvCharListener target) {
            super(target);
        }

        @Override
        public final void onRecvChar(final int id, final byte[] tz) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ((OnRecvCharListener) target).onRecvChar(id, tz);
                }
            });
        }
    }

    final class SaveCharDispatcher extends MainThreadSimpleListener implements OnSaveCharListener {
        public SaveCharDispatcher(OnSaveCharListener target) {
            super(target);
        }

        @Override
        public final void onSaveCharSuccess(final int id) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ((OnSaveCharListener) target).onSaveCharSuccess(id);
                }
            });
        }
    }

    /**
     * Extends the bitmap dispatcher, so a match job also gets start and end of capture and the
     * image callbacks.
     */
    final class MatchExDispatcher extends RecvBitmapDispatcher implements OnMatchExListener {
        public MatchExDispatcher(OnMatchExListener target) {
            super(target);
        }

        @Override
        public final void onMatchSuccess(final int id) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ((OnMatchExListener) target).onMatchSuccess(id);
                }
            });
        }
    }

    /**
     * Base for every queued job. run() holds the static LOCK for the whole job and brackets
     * execute() with the cancelled flag, which lets cancel() interrupt waitForBitmap and leaves
     * the flag set between jobs.
     */
    abstract class DeviceTask implements Runnable {
        @Override
        public final void run() {
            synchronized (Device.LOCK) {
                cancelled = false;
                execute();
                cancelled = true;
            }
        }

        /**
         * Called on the worker thread with LOCK held. Implementations use command directly rather
         * than the synchronized Device wrappers, except for getMaxCount.
         */
        public abstract void execute();
    }
}
