/*
 * Captures one fingerprint image and delivers it as a decoded Bitmap. Start, end and
 * upload-progress callbacks are relayed to the main thread by a RecvBitmapDispatcher. No features
 * are generated or stored; the image passes through the shared rawBuffer and bitmapBuffer of the
 * Device.
 */
package com.elbelix.finger.print;

import android.graphics.Bitmap;

final class RecvBitmapTask extends Device.DeviceTask {

    final Device outer;
    final Device.OnRecvBitmapListener listener;

    RecvBitmapTask(Device device, Device.OnRecvBitmapListener listener) {
        device.super();
        this.outer = device;
        this.listener = listener;
    }

    @Override
    public final void execute() {
        final Device.RecvBitmapDispatcher dispatcher = outer.new RecvBitmapDispatcher(listener);

        int code;
        // 打开光源
        outer.command.sledCtrl2(1);
        // 首先获取指纹图像
        // 通知收集状态
        dispatcher.onStartRecv();
        // Blocks until a capture succeeds, times out or the job is cancelled; onEndRecv is sent
        // only on success.
        code = Device.waitForBitmap(outer);
        if (code == 0) {
            dispatcher.onEndRecv();
        } else {
            // 关闭光源
            outer.command.sledCtrl2(0);
            dispatcher.onFailed(code);
            return;
        }


        int[] width = new int[1];
        int[] height = new int[1];
        // 开始发送
        code = outer.command.upLoadBitmap2(0, outer.rawBuffer, width, height, new FingerprintCommander.ProgressListener() {
            @Override
            public void onProgress(int percentage, int received, int total) {
                dispatcher.onBitmapProgress(percentage, received, total);
            }
        });
        if (code != 0) {
            // 关闭光源
            outer.command.sledCtrl2(0);
            dispatcher.onFailed(code);
            return;
        }
        Bitmap bitmap = BitmapDecoder.decode(outer.rawBuffer, outer.bitmapBuffer, width[0], height[0]);
        dispatcher.onBitmap(bitmap);
    }
}
