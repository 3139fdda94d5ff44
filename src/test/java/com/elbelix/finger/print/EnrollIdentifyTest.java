package com.elbelix.finger.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

public class EnrollIdentifyTest extends UsbModuleTestBase {

    @Test
    public void enrollTakesThreeCapturesIntoTheFirstFreeSlot() throws InterruptedException {
        assertEquals("enrolled 1", enroll());
        // A finger made with another seed differs from the stored one, so it goes to the next free
        // id, 2.
        module.putFinger(256, 288, Recorder.finger(256, 288, 11));
        Recorder second = new Recorder();
        device.enroll(true, second);
        // With true as the first argument, each of the three steps is followed by its image.
        assertEquals("enrolled 2", second.await("enrolled", "failed"));
        assertEquals(Arrays.asList("step 1/3", "bitmap", "step 2/3", "bitmap", "step 3/3", "bitmap", "enrolled 2"),
                second.events);
        assertEquals(1, device.getStatus(2));
        assertFalse(module.isLightOn());
    }

    @Test
    public void blankCaptureRepeatsTheStepAskingToLift() throws InterruptedException {
        module.putFinger(256, 288, new byte[256 * 288]);
        device.enroll(false, recorder);
        // An all-zero capture makes the step repeat: it is first announced as "step 1/3" and then
        // again with the lift flag, which is why the first recorded event has no lift.
        recorder.await("step 1/3 lift");
        module.putFinger(256, 288, FINGER);
        assertEquals("enrolled 1", recorder.await("enrolled", "failed"));
        assertEquals("step 1/3", recorder.events.get(0));
        assertTrue(recorder.events.contains("step 3/3"));
    }

    @Test
    public void failedStepsSwitchTheLightOff() throws InterruptedException {
        assertEquals("enrolled 1", enroll());
        // The same finger again: the store finds it at id 1.
        assertEquals("failed 24", enroll());
        assertFalse(module.isLightOn());

        // With no finger on the sensor, enroll waits at step one with the light on, which lets
        // cancel() be tested mid-step; 65 is the cancel code.
        module.liftFinger();
        device.enroll(false, recorder);
        recorder.await("step 1/3");
        assertTrue(module.isLightOn());
        device.cancel();
        assertEquals("failed 65", recorder.await("failed"));
        assertFalse(module.isLightOn());
    }

    @Test
    public void identifyNamesTheEnrolledFingerUntilCancelled() throws InterruptedException {
        enroll();
        device.identify(true, recorder);
        assertEquals("verified 1 true", recorder.await("verified"));
        // Direct calls from another thread while the identify loop sends its own commands.
        final int[] counted = new int[1];
        Thread caller = new Thread() {
            @Override
            public void run() {
                // Stops after 100 calls or at the first getCount() that does not return 1, so
                // counted reaching 100 shows that every direct call got the right answer while
                // identify kept running.
                while (counted[0] < 100 && device.getCount() == 1) {
                    counted[0]++;
                }
            }
        };
        caller.start();
        caller.join(10000);
        assertEquals(100, counted[0]);
        device.cancel();
        assertEquals("failed 65", recorder.await("failed"));
        // Identify keeps looping after a match until it is cancelled, so only the first four
        // events are fixed.
        assertEquals(Arrays.asList("start 0", "end 0", "bitmap", "verified 1 true"), recorder.events.subList(0, 4));
    }

    @Test
    public void identifyOfAnUnknownFingerGivesMinusOne() throws InterruptedException {
        enroll();
        module.putFinger(256, 288, Recorder.finger(256, 288, 11));
        device.identify(false, recorder);
        // Identify reports an unmatched capture as id -1 with success false and keeps going, so it
        // still has to be cancelled.
        assertEquals("verified -1 false", recorder.await("verified"));
        device.cancel();
        recorder.await("failed");
    }

    @Test
    public void verifyComparesTheCaptureWithOneId() throws InterruptedException {
        enroll();
        device.verify(1, false, recorder);
        assertEquals("verified 1 true", recorder.await("verified", "failed"));
        module.putFinger(256, 288, Recorder.finger(256, 288, 11));
        Recorder other = new Recorder();
        device.verify(1, false, other);
        // A new Recorder is needed because await() on the old one would find its first "verified"
        // event again.
        assertEquals("verified -1 false", other.await("verified", "failed"));
    }
}
