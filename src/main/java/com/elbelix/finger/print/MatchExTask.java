/*
 * Checks one live fingerprint against a template supplied by the caller. The template is loaded
 * into buffer 1; a fresh capture is uploaded, decoded and turned into features in buffer 0; then
 * the two buffers are matched. The id is only checked for being registered and is then echoed back
 * in onMatchSuccess; the template stored under that id is not read. Callbacks go through a
 * MatchExDispatcher to the main thread.
 */
package com.elbelix.finger.print;

import android.graphics.Bitmap;

final class MatchExTask extends Device.DeviceTask {

    final Device outer;
    final Device.OnMatchExListener listener;
    final int id;
    final byte[] data;

    MatchExTask(Device device, Device.OnMatchExListener listener, int id, byte[] data) {
        device.super();
        this.outer = device;
        this.listener = listener;
        this.id = id;
        this.data = data;
    }

    @Override
    public final void execute() {
        final Device.MatchExDispatcher dispatcher = outer.new MatchExDispatcher(listener);

        int code;
        int[] statusArray = new int[1];

        code = outer.command.getStatus2(id, statusArray);

        if (code != 0) {
            dispatcher.onFailed(code);
            return;
        }

        // A status of 0 for the id ends the job with code 20, before the light is turned on.
        if (statusArray[0] == 0) {
            // id 模板已被注销
            dispatcher.onFailed(20);
            return;
        }

        // Buffer 1 holds the supplied template, so the capture can use buffer 0 without
        // overwriting it.
        code = outer.command.downChar2(1, data);
        if (code != 0) {
            dispatcher.onFailed(code);
            return;
        }

        // 打开光源
        outer.command.sledCtrl2(1);
        // 首先获取指纹图像
        // 通知收集状态
        dispatcher.onStartRecv();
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

        code = outer.command.generate2(0);
        if (code != 0) {
            // 关闭光源
            outer.command.sledCtrl2(0);
            dispatcher.onFailed(code);
            return;
        }

        // Any non-zero result, including a plain mismatch, is reported through onFailed with that
        // code.
        code = outer.command.match2(1, 0);
        if (code != 0) {
            // 关闭光源
            outer.command.sledCtrl2(0);
            dispatcher.onFailed(code);
        } else {
            dispatcher.onMatchSuccess(id);
        }
    }
}
