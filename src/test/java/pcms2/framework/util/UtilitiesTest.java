/*
 * Unit tests for small framework pieces: a sparse growing Matrix, a blocking FIFO Queue, the
 * merged stack trace of NestingRuntimeException, Anchor identity across serialization, and the
 * category check in CalculationResultImpl. Two private helpers serve the tests. serializedCopy
 * round-trips an object through in-memory Java serialization, and count tallies occurrences of a
 * substring. Each test builds its own objects, and only the queue test starts a second thread.
 */
package pcms2.framework.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import junit.framework.TestCase;
import pcms2.framework.Anchor;
import pcms2.framework.NestingRuntimeException;
import pcms2.framework.util.collections.Matrix;
import pcms2.framework.util.collections.Queue;
import pcms2.services.scoring.CalculationResult;
import pcms2.standings.generator.calc.CalculationResultImpl;

/**
 * The utilities the jobs rest on.
 */
public class UtilitiesTest extends TestCase {
    /**
     * Writes the object with Java serialization into a byte array and reads a new object back from
     * those bytes, so a test can compare an object with what a peer would receive. The try block
     * closes the output stream before the bytes are taken, which flushes all buffered data into
     * the array.
     */
    private static Object serializedCopy(Object o) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(o);
        }
        return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }

    /**
     * Counts matches including overlapping ones, because each search restarts one character after
     * the previous match; for example, count("aaa", "aa") gives 2.
     */
    private static int count(String text, String part) {
        int n = 0;
        for (int i = text.indexOf(part); i != -1; i = text.indexOf(part, i + 1))
            n++;
        return n;
    }

    /**
     * An empty matrix gets cells (3,5) and (1,0), which are read back. Unset cells, cells just
     * past the largest indices used, and negative indices must all give null rather than throw.
     */
    public void testMatrixGrowsOnPut() {
        Matrix matrix = new Matrix();
        matrix.put(3, 5, "x");
        matrix.put(1, 0, "y");
        assertEquals("x", matrix.get(3, 5));
        assertEquals("y", matrix.get(1, 0));
        assertNull(matrix.get(0, 0));
        assertNull(matrix.get(3, 6));
        assertNull(matrix.get(4, 0));
        assertNull(matrix.get(-1, 0));
        assertNull(matrix.get(3, -1));
    }

    public void testQueueKeepsOrderAsItGrowsAndPopWaits() throws Exception {
        Queue queue = new Queue();
        // Popping first moves the head, so the array grows while it wraps around.
        for (int i = 0; i < 5; i++)
            queue.push(new Integer(i));
        // Three pops leave 3 and 4 queued, and the 25 pushes that follow must come out after them
        // in order 3 through 29, leaving the queue empty.
        for (int i = 0; i < 3; i++)
            assertEquals(new Integer(i), queue.pop());
        for (int i = 5; i < 30; i++)
            queue.push(new Integer(i));
        for (int i = 3; i < 30; i++)
            assertEquals(new Integer(i), queue.pop());
        assertTrue(queue.isEmpty());

        // The one-element array lets the lambda hand its result back, because a lambda can only
        // capture effectively final locals.
        Object[] popped = new Object[1];
        Thread popper = new Thread(() -> {
            try {
                popped[0] = queue.pop();
            } catch (InterruptedException e) {
            }
        });
        popper.start();
        // The sleep gives the popper time to reach pop on the empty queue, and it must still be
        // alive then, which shows that pop waits rather than returning or throwing.
        Thread.sleep(100);
        assertTrue(popper.isAlive());
        queue.push("late");
        // The 5000 ms limit keeps a stuck popper from hanging the test. If pop never returns,
        // popped[0] stays null and the assertion fails.
        popper.join(5000);
        assertEquals("late", popped[0]);
    }

    /**
     * The cause is made in a method of its own so that this method's name is in the stack trace
     * captured when the exception is constructed, and the next test searches for that name.
     */
    private static Exception thrownInside() {
        return new IllegalStateException("inner");
    }

    public void testNestingRuntimeExceptionMergesTheCauseOnce() throws Exception {
        NestingRuntimeException e = new NestingRuntimeException("outer", thrownInside());
        String trace = e.getStackTraceString();
        // The merged trace must contain the cause's class and message, the frame that made it, and
        // the outer header exactly once each, with the cause's frame printed before the outer
        // header. A serialized copy must then produce the identical trace.
        assertEquals(trace, 1, count(trace, "java.lang.IllegalStateException: inner"));
        assertEquals(trace, 1, count(trace, "thrownInside"));
        assertEquals(trace, 1, count(trace, "NestingRuntimeException: outer"));
        assertTrue(trace, trace.indexOf("thrownInside") < trace.indexOf("NestingRuntimeException: outer"));
        assertEquals(trace, ((NestingRuntimeException) serializedCopy(e)).getStackTraceString());
    }

    /**
     * An Anchor must equal its own deserialized copy and share its hash code, while two anchors
     * made separately differ, so equality cannot rest on the object reference.
     */
    public void testAnchorEqualsItsSerializedCopyOnly() throws Exception {
        Anchor anchor = new Anchor();
        Object copy = serializedCopy(anchor);
        assertEquals(anchor, copy);
        assertEquals(anchor.hashCode(), copy.hashCode());
        assertFalse(anchor.equals(new Anchor()));
    }

    /**
     * Setting "solved" and reading it back works, but reading "penalty" must throw
     * UnknownCategoryException; fail() is reached only if nothing was thrown.
     */
    public void testCalculationResultImplKnowsOnlyItsCategories() {
        CalculationResultImpl result = new CalculationResultImpl();
        result.setCategoryScore("solved", 3);
        assertEquals(3, result.getCategoryScore("solved"));
        try {
            result.getCategoryScore("penalty");
            fail();
        } catch (CalculationResult.UnknownCategoryException e) {
        }
    }
}
