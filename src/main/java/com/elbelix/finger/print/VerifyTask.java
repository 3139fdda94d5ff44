/*
 * Runs continuous 1:N identification. With the light on, it repeatedly captures a finger,
 * optionally uploads the image, generates features in buffer 0 and searches slots
 * 1..getMaxCount(), reporting each outcome through a VerifyDispatcher on the main thread. The loop
 * has no normal exit. It ends only when capture fails (including after cancel(), which makes
 * waitForBitmap return 65), when an upload fails, or when feature generation returns code 2.
 */
package com.elbelix.finger.print;

import android.graphics.Bitmap;
import android.os.SystemClock;

final class VerifyTask extends Device.DeviceTask {

    final Device outer;
    final Device.OnVerifyListener listener;
    final boolean withBitmap;

    VerifyTask(Device device, Device.OnVerifyListener listener, boolean withBitmap) {
        device.super();
        this.outer = device;
        this.listener = listener;
        this.withBitmap = withBitmap;
    }

    @Override
    public final void execute() {
        int tryCount = 0;
        final Device.VerifyDispatcher dispatcher = outer.new VerifyDispatcher(listener);

        int code;

        // 打开光源
        outer.command.sledCtrl2(1);
        // 循环识别，直到出错或被取消
        while (true) {
            dispatcher.onStartVerify(tryCount);
            // 首先获取指纹图像
            code = Device.waitForBitmap(outer);
            if (code != 0) {
                // 关闭光源
                outer.command.sledCtrl2(0);
                dispatcher.onFailed(code);
                return;
            }
            // tryCount is reported to onStartVerify and onEndVerify before it is increased, so the
            // first attempt reports 0 to both and the next one reports 1.
            dispatcher.onEndVerify(tryCount++);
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
                Bitmap bm = BitmapDecoder.decode(outer.rawBuffer, outer.bitmapBuffer, width[0], height[0]);

                dispatcher.onBitmap(bm);
            }
            // 传输图像数据结束
            long st = SystemClock.uptimeMillis();
            // 开始生成特征
            code = outer.command.generate2(0);
            // Other generate2 errors go to onFailed but do not end the session. The loop waits one
            // second and captures again, so a listener may see onFailed followed by more
            // onStartVerify calls.
            if (code != 0) {
                dispatcher.onFailed(code);
                if (code == 2) {
                    // 关闭光源
                    outer.command.sledCtrl2(0);
                    return;
                }
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {

                }
                continue;
            }
            // 这里采用全是搜索的方式
            int[] resultArray = new int[1];
            int[] scoreArray = new int[1];
            // A failed search is reported as onVerifySuccess(-1, false, ms), and the loop
            // continues with the next capture.
            code = outer.command.search2(0, 1, outer.getMaxCount(), resultArray, scoreArray);
            if (code == 0) {
                // 匹配成功
                long et = SystemClock.uptimeMillis();
                dispatcher.onVerifySuccess(resultArray[0], scoreArray[0] > 0, (int) (et - st));
            } else {
                long et = SystemClock.uptimeMillis();
                dispatcher.onVerifySuccess(-1, false, (int) (et - st));
            }
            // 开始生成特征结束
        }
    }
}
