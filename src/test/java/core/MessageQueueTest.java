/*
 * Checks that a listener stored under a message id fires only for a frame with that id and is used
 * up after one call. Also checks that getTargetSn returns the text between "sn:" and the following
 * semicolon, and null if either marker is absent.
 */
package core;

import core.model.Msg;
import org.junit.Test;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.*;

public class MessageQueueTest {

    @Test
    public void listenerIsCalledOnceForItsMessageId() {
        final AtomicInteger calls = new AtomicInteger();
        MessageQueue queue = new MessageQueue();
        queue.putListener("1", bytes -> calls.incrementAndGet());
        Msg msg = new Msg();
        msg.setMsgId("2");
        assertFalse(queue.callBack(msg));
        msg.setMsgId("1");
        assertTrue(queue.callBack(msg));
        assertFalse(queue.callBack(msg));
        assertEquals(1, calls.get());
    }

    @Test
    public void getTargetSnReadsTheIdBetweenSnAndSemicolon() {
        MessageQueue queue = new MessageQueue();
        assertEquals("ABC", queue.getTargetSn("sn:ABC;rest".getBytes()));
        assertNull(queue.getTargetSn("sn:ABC".getBytes()));
        assertNull(queue.getTargetSn("id:ABC;".getBytes()));
    }
}
