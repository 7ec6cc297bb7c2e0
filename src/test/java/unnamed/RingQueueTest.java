/*
 * Checks RingQueue as a bounded FIFO: order kept while its slots wrap, offer refusing once full,
 * poll giving null when empty, and clear making the full capacity usable again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The send and resend queues of the connection are RingQueues. */
public class RingQueueTest {

    @Test
    public void keepsFifoOrderAcrossTheWrapAndRefusesWhenFull() {
        // Capacity 3: after a and b, polling a and adding c and d holds b, c and d, so e is
        // refused.
        RingQueue q = new RingQueue(3);
        assertTrue(q.offer("a"));
        assertTrue(q.offer("b"));
        assertEquals("a", q.poll());
        assertTrue(q.offer("c"));
        assertTrue(q.offer("d"));
        assertFalse(q.offer("e"));
        assertFalse(q.offer(null));
        assertEquals("b", q.poll());
        assertEquals("c", q.poll());
        assertEquals("d", q.poll());
        assertNull(q.poll());
        assertTrue(q.isEmpty());
    }

    @Test
    public void clearEmptiesAndStartsOver() {
        RingQueue q = new RingQueue(2);
        q.offer("a");
        q.poll();
        q.offer("b");
        q.clear();
        assertTrue(q.isEmpty());
        assertTrue(q.offer("x"));
        assertTrue(q.offer("y"));
        assertEquals("x", q.poll());
    }
}
