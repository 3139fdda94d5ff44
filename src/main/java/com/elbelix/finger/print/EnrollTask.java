/*
 * Enrolls a new fingerprint into the first free slot. It picks that slot and checks it again, then
 * captures three images whose features go into buffers 0, 1 and 2, merges them into buffer 0 and
 * stores that template. Progress, optional images and the new slot number reach the listener
 * through an EnrollDispatcher on the main thread. Every failure after the light is switched on
 * turns it off before reporting.
 */
package com.elbelix.finger.print;

import android.graphics.Bitmap;

final class EnrollTask extends Device.DeviceTask {

    final Device outer;
    final Device.OnEnrollListener listener;
    final boolean withBitmap;

    EnrollTask(Device device, Device.OnEnrollListener listener, boolean withBitmap) {
        // Required because DeviceTask is an inner class of Device and needs an enclosing instance.
        device.super();
        this.outer = device;
        this.listener = listener;
        this.withBitmap = withBitmap;
    }

    @Override
    public final void execute() {
        final Device.EnrollDispatcher dispatcher = outer.new EnrollDispatcher(listener);

        int realMax = outer.getMaxCount();
        int[] emptyIds = new int[1];
        int code = outer.command.getEmptyId2(1, realMax, emptyIds);

        if (code != 0) {
            dispatcher.onFailed(code);
            return;
        }

        // A slot outside 1..realMax is reported as code 29 even though the request itself
        // succeeded.
        if (emptyIds[0] <= 0 || emptyIds[0] > realMax) {
            dispatcher.onFailed(29);
            return;
        }

        int[] statusArray = new int[1];

        code = outer.command.getStatus2(emptyIds[0], statusArray);

        if (code != 0) {
            dispatcher.onFailed(code);
            return;
        }

        // The chosen slot is checked again; if its status is 1, the job stops with code 19 instead
        // of storing over it.
        if (statusArray[0] == 1) {
            // 调用确认空闲指纹id
            dispatcher.onFailed(19);
            return;
        }

        boolean needLiftFinger = false;
        // 打开光源
        outer.command.sledCtrl2(1);
        // 录入3个特征模板, 以便注册指纹
        int step = 0;
        // step only advances after a successful generate2, so code 25 repeats the same step. For
        // example, if the second capture returns 25, the listener gets onEnrollStep(2, 3, true)
        // again and the next image also goes into buffer 1.
        while (step < 3) {
            dispatcher.onEnrollStep(step + 1, 3, needLiftFinger);
            // 首先获取指纹图像
            code = Device.waitForBitmap(outer);
            // 不管是成功还是失败都不能直接失败退出, 至少要关闭补光灯
            if (code != 0) {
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
                    outer.command.sledCtrl2(0);
                    dispatcher.onFailed(code);
                    return;
                }
                Bitmap bm = BitmapDecoder.decode(outer.rawBuffer, outer.bitmapBuffer, width[0], height[0]);
                dispatcher.onBitmap(bm);
            }
            // 传输图像数据结束
            // 开始生成特征
            code = outer.command.generate2(step);
            if (code != 0) {
                if (code == 25) {
                    // 本步重新采集
                    needLiftFinger = true;
                    continue;
                } else {
                    outer.command.sledCtrl2(0);
                    dispatcher.onFailed(code);
                    return;
                }
            }
            needLiftFinger = false;
            step++;
            // 开始生成特征结束
        }

        code = outer.command.merge2(0, 3);// 合并特征
        if (code != 0) {
            outer.command.sledCtrl2(0);
            dispatcher.onFailed(code);
            return;
        }

        int[] resultArray = new int[1];
        code = outer.command.storeChar2(emptyIds[0], 0, resultArray); // 生成模板存储，模板可为后续的1:N验证等使用
        if (code != 0) {
            outer.command.sledCtrl2(0);
            dispatcher.onFailed(code);
            return;
        }
        // 关闭光源
        outer.command.sledCtrl2(0);

        dispatcher.onEnrollFinished(emptyIds[0]);
    }
}
