/*
 * Performs a single 1:1 check of a live finger against the template stored under one id. After
 * confirming the id is registered, it captures an image, optionally uploads and decodes it,
 * generates features in buffer 0 and calls verify2. Both outcomes of verify2 arrive as
 * onVerifySuccess: the id and score > 0 on success, or -1 and false otherwise. Every callback
 * passes through a VerifyDispatcher to the main thread.
 */
package com.elbelix.finger.print;

import android.graphics.Bitmap;
import android.os.SystemClock;

final class VerifyIdTask extends Device.DeviceTask {

    final Device outer;
    final Device.OnVerifyListener listener;
    final int id;
    final boolean withBitmap;

    VerifyIdTask(Device device, Device.OnVerifyListener listener, int id, boolean withBitmap) {
        device.super();
        this.outer = device;
        this.listener = listener;
        this.id = id;
        this.withBitmap = withBitmap;
    }

    @Override
    public final void execute() {
        final Device.VerifyDispatcher dispatcher = outer.new VerifyDispatcher(listener);

        int code;

        int[] statusArray = new int[1];

        code = outer.command.getStatus2(id, statusArray);

        if (code != 0) {
            dispatcher.onFailed(code);
            return;
        }

        if (statusArray[0] == 0) {
            // id 模板已被注销
            dispatcher.onFailed(20);
            return;
        }

        // 打开光源
        outer.command.sledCtrl2(1);

        // The count is always 0 here because there is only one attempt; VerifyTask passes a
        // running count instead.
        dispatcher.onStartVerify(0);
        // 首先获取指纹图像
        code = Device.waitForBitmap(outer);
        if (code == 0) {
            dispatcher.onEndVerify(0);
        } else {
            // 关闭光源
            outer.command.sledCtrl2(0);
            dispatcher.onFailed(code);
            return;
        }
        // 传输图像数据
        if (withBitmap) {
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
        // 传输图像数据结束
        long st = SystemClock.uptimeMillis();
        // 开始生成特征
        code = outer.command.generate2(0);
        if (code != 0) {
            // 关闭光源
            outer.command.sledCtrl2(0);
            dispatcher.onFailed(code);
            return;
        }
        // 与指定 id 的模板比对
        int[] scoreArray = new int[1];
        // The elapsed time covers only feature generation and the verify request, because st is
        // taken after any image upload. For example, st at 5000 ms and et at 5120 ms reports 120.
        code = outer.command.verify2(id, 0, scoreArray);
        if (code == 0) {
            // 匹配成功
            long et = SystemClock.uptimeMillis();
            dispatcher.onVerifySuccess(id, scoreArray[0] > 0, (int) (et - st));
        } else {
            long et = SystemClock.uptimeMillis();
            // A failed verify is not sent to onFailed; it becomes a result with fid -1 and success
            // false, so the listener must check fid.
            dispatcher.onVerifySuccess(-1, false, (int) (et - st));
        }
    }
}
