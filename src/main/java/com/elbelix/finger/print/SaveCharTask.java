/*
 * Stores a template supplied by the caller in the first free slot and reports that slot number. It
 * uses the same free-slot lookup and checks as EnrollTask but captures nothing: the data is
 * downloaded into buffer 0 and stored from there.
 */
package com.elbelix.finger.print;

final class SaveCharTask extends Device.DeviceTask {

    final Device outer;
    final byte[] data;
    final Device.OnSaveCharListener listener;

    SaveCharTask(Device device, Device.OnSaveCharListener listener, byte[] data) {
        device.super();
        this.outer = device;
        this.listener = listener;
        this.data = data;
    }

    @Override
    public final void execute() {
        Device.SaveCharDispatcher dispatcher = outer.new SaveCharDispatcher(listener);

        int realMax = outer.getMaxCount();
        int[] emptyIds = new int[1];
        int code = outer.command.getEmptyId2(1, realMax, emptyIds);

        if (code != 0) {
            dispatcher.onFailed(code);
            return;
        }

        // Codes 29 and 19 work as in EnrollTask: a slot outside 1..realMax, or one whose status is
        // already 1, ends the job before anything is written.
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

        if (statusArray[0] == 1) {
            // 调用确认空闲指纹id
            dispatcher.onFailed(19);
            return;
        }

        code = outer.command.downChar2(0, data);

        if (code != 0) {
            dispatcher.onFailed(code);
            return;
        }

        int[] resultArray = new int[1];

        // The extra result of storeChar2 is not inspected; a zero status counts as success.
        code = outer.command.storeChar2(emptyIds[0], 0, resultArray);
        if (code != 0) {
            dispatcher.onFailed(code);
            return;
        }

        dispatcher.onSaveCharSuccess(emptyIds[0]);
    }
}
