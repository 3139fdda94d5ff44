/*
 * Exercises the module's template store through the Device: reading a stored template, writing one
 * back, matching a capture against a caller's template, and the raw buffer and store commands with
 * their result codes. Templates are 498 bytes. Codes seen here are 0 for success, 16 when two
 * templates differ, 20 for an empty id and 24 when the store already holds the template.
 */
package com.elbelix.finger.print;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TemplateTest extends UsbModuleTestBase {

    /**
     * Enrolls the default finger at id 1 and fetches its template, leaving the inherited recorder
     * holding "enrolled 1" and "char 1"; later callback checks use new Recorders.
     */
    private byte[] enrolledTemplate() throws InterruptedException {
        assertEquals("enrolled 1", enroll());
        device.getChar(1, recorder);
        assertEquals("char 1", recorder.await("char", "failed"));
        return recorder.template;
    }

    @Test
    public void getCharReadsTheStoredTemplate() throws InterruptedException {
        byte[] template = enrolledTemplate();
        // The finger's feature, made again from a new capture.
        assertTrue(device.getBitmap());
        // The feature made from the new capture into buffer 1 must equal the stored template byte
        // for byte.
        assertEquals(0, device.generate(1));
        byte[] feature = new byte[498];
        assertEquals(0, device.upChar(1, feature));
        assertArrayEquals(feature, template);
    }

    @Test
    public void setCharStoresATemplateInTheFirstFreeSlot() throws InterruptedException {
        byte[] template = enrolledTemplate();
        assertTrue(device.removeId(1));
        Recorder saved = new Recorder();
        // After id 1 is removed it is the first free slot again, so setChar stores there.
        device.setChar(template, saved);
        assertEquals("saved 1", saved.await("saved", "failed"));
        Recorder verified = new Recorder();
        device.verify(1, false, verified);
        assertEquals("verified 1 true", verified.await("verified", "failed"));
    }

    @Test
    public void matchExComparesACaptureWithTheCallersTemplate() throws InterruptedException {
        byte[] template = enrolledTemplate();
        Recorder match = new Recorder();
        device.matchEx(1, template, false, match);
        assertEquals("matched 1", match.await("matched", "failed"));
        assertEquals("[startrecv, endrecv, bitmap, matched 1]", match.events.toString());

        // Changing one byte makes the template no longer match the capture, which gives failure
        // code 16.
        template[0]++;
        Recorder mismatch = new Recorder();
        device.matchEx(1, template, false, mismatch);
        assertEquals("failed 16", mismatch.await("matched", "failed"));
    }

    @Test
    public void emptyIdFailsWith20() throws InterruptedException {
        // All three operations fail with 20 for the empty id 3, whatever this template holds.
        byte[] template = new byte[498];
        Recorder verify = new Recorder();
        device.verify(3, false, verify);
        assertEquals("failed 20", verify.await("verified", "failed"));
        Recorder getChar = new Recorder();
        device.getChar(3, getChar);
        assertEquals("failed 20", getChar.await("char", "failed"));
        Recorder matchEx = new Recorder();
        device.matchEx(3, template, false, matchEx);
        assertEquals("failed 20", matchEx.await("matched", "failed"));
    }

    @Test
    public void templateStoreCountsAndRemoves() {
        assertEquals(CAPACITY, device.getMaxCount());
        assertEquals(0, device.getCount());
        int[] ids = new int[1];
        // Each template differs in its first byte, so none is a copy of another and the store
        // accepts all three.
        for (int id = 1; id <= 3; id++) {
            byte[] template = new byte[498];
            template[0] = (byte) id;
            assertEquals(0, device.downChar(0, template));
            assertEquals(0, device.storeChar(id, 0, ids));
        }
        assertEquals(3, device.getCount());
        assertTrue(device.removeId(2));
        assertEquals(0, device.getStatus(2));
        assertEquals(2, device.getCount());
        assertTrue(device.removeAll());
        assertEquals(0, device.getCount());
    }

    @Test
    public void rawCommandsBuildMatchSearchAndStoreTemplates() {
        int[] ids = new int[1];
        int[] scores = new int[1];
        int[] counts = new int[1];
        assertTrue(device.getBitmap());
        // Buffers 0 and 1 are both filled from the same capture, so match(0, 1) succeeds.
        assertEquals(0, device.generate(0));
        assertEquals(0, device.generate(1));
        assertEquals(0, device.merge(0, 2));
        assertEquals(0, device.match(0, 1));
        // Nothing is stored yet, so the first free id between 1 and CAPACITY is 1.
        assertEquals(1, device.getEmptyId(1, CAPACITY));
        assertEquals(0, device.storeChar(3, 0, ids));
        assertEquals(1, device.getStatus(3));
        assertEquals(0, device.search(0, 1, CAPACITY, ids, scores));
        assertEquals(3, ids[0]);
        assertTrue(scores[0] > 0);
        assertEquals(0, device.verify(3, 0, scores));
        assertTrue(scores[0] > 0);

        byte[] template = new byte[498];
        assertEquals(0, device.upChar(0, template));
        // Buffer 2 gets a copy with one byte changed, so it does not match buffer 0 until loadChar
        // copies id 3's stored template back into buffer 2.
        template[0]++;
        assertEquals(0, device.downChar(2, template));
        assertEquals(16, device.match(0, 2));
        assertEquals(0, device.loadChar(3, 2));
        assertEquals(0, device.match(0, 2));
        // The store refuses a second copy and names the id that holds it.
        assertEquals(24, device.storeChar(4, 0, ids));
        assertEquals(3, ids[0]);
        // No stored template is reported as broken.
        assertEquals(0, device.getBrokenIds(1, CAPACITY, ids, counts));
        assertEquals(0, counts[0]);
    }
}
