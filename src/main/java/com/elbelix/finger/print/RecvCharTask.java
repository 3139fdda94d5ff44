/*
 * Reads the stored template of a registered id. It checks the slot status, loads the template into
 * buffer 0 and uploads it into a new array, which the listener receives on the main thread. No
 * image is captured, so the light is not touched.
 */
package com.elbelix.finger.print;

final class RecvCharTask extends Device.DeviceTask {

    final Device outer;
    final int id;
    final Device.OnRecvCharListener listener;

    RecvCharTask(Device device, Device.OnRecvCharListener listener, int id) {
        device.super();
        this.outer = device;
        this.listener = listener;
        this.id = id;
    }

    @Override
    public final void execute() {
        Device.RecvCharDispatcher dispatcher = outer.new RecvCharDispatcher(listener);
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

        code = outer.command.loadChar2(id, 0);
        if (code != 0) {
            dispatcher.onFailed(code);
            return;
        }

        // The array is sized to the commander's DATA_CHUNK_SIZE and filled in place by upChar2.
        byte[] tz = new byte[outer.command.DATA_CHUNK_SIZE];
        code = outer.command.upChar2(0, tz);

        if (code != 0) {
            dispatcher.onFailed(code);
        } else {
            dispatcher.onRecvChar(id, tz);
        }
    }
}
