/*
 * Pins down the Debug and RDebugUtils helpers through what they return: waiting and release,
 * operator evaluation with precedence, boolean tests, number casts, text, the last exception and
 * error logging.
 */
package anywheresoftware.b4a.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import anywheresoftware.b4a.BA;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.AbstractMap;

import org.junit.Test;

public class DebugTest {
	@Test
	public void waitBlocksUntilStopWaiting() throws Exception {
		// A stopWaiting made first lets this wait return at once; the thread below shows the next
		// wait blocks again until another stopWaiting.
		Debug.stopWaiting();
		Debug.wait(null, 0, null);
		Thread waiter = new Thread(new Runnable() {
			@Override
			public void run() {
				Debug.wait(null, 0, null);
			}
		});
		waiter.start();
		// 300 ms gives the waiter time to reach wait; still alive means it is blocked.
		waiter.join(300);
		assertTrue(waiter.isAlive());
		Debug.stopWaiting();
		waiter.join(5000);
		assertFalse(waiter.isAlive());
	}
	@Test
	public void solveKeepsPrecedenceInEachType() {
		// Doubles: 2+3*4-1/2 multiplies and divides first, 2+12-0.5 = 13.5.
		assertEquals(13.5, RDebugUtils.solve(new Object[] {2, 3, 4, 1, 2}, "+*-/", 2, 0));
		// Integers divide without remainder: 2-7/2*3 is 2-3*3 = -7; longs give 10-7%4 = 10-3 = 7;
		// 1-2+3 runs left to right to 2.
		assertEquals(-7, RDebugUtils.solve(new Object[] {2, 7, 2, 3}, "-/*", 1, 1));
		assertEquals(7L, RDebugUtils.solve(new Object[] {10L, 7L, 4L}, "-%", 1, 2));
		assertEquals(0.5, RDebugUtils.solve(new Object[] {1.5, 2, 3}, "+-", 2, 0));
		assertEquals(2, RDebugUtils.solve(new Object[] {1, 2, 3}, "-+", 2, 1));
		assertEquals(-1L, RDebugUtils.solve(new Object[] {1L, 2L}, "-", 1, 2));
	}
	@Test
	public void solveBooleanOperators() throws Exception {
		// = compares numerically across types, so 1 equals 1.0.
		assertTrue(RDebugUtils.solveBoolean("=", new Object[] {1, 1.0}));
		assertFalse(RDebugUtils.solveBoolean("!", new Object[] {null, null}));
		assertTrue(RDebugUtils.solveBoolean("<", new Object[] {1L, 2.5}));
		assertFalse(RDebugUtils.solveBoolean(">", new Object[] {1.5, 2}));
		assertTrue(RDebugUtils.solveBoolean("k", new Object[] {2, 2}));
		assertFalse(RDebugUtils.solveBoolean("g", new Object[] {1, 2}));
		assertTrue(RDebugUtils.solveBoolean(".", new Object[] {true}));
		assertTrue(RDebugUtils.solveBoolean("n", new Object[] {null}));
		assertFalse(RDebugUtils.solveBoolean("N", new Object[] {null}));
		// The type name uses dots even for the nested Map.Entry; null is not an instance of
		// String, and an unknown type throws ClassNotFoundException.
		assertTrue(RDebugUtils.solveBoolean("i", new Object[] {new AbstractMap.SimpleEntry<String, String>("a", "b"), "java.util.Map.Entry"}));
		assertFalse(RDebugUtils.solveBoolean("i", new Object[] {null, "java.lang.String"}));
		assertTrue(RDebugUtils.solveBoolean("=<", new Object[] {1, 2, 3, 4}));
		try {
			RDebugUtils.solveBoolean("i", new Object[] {"a", "no.such.Type"});
			fail();
		} catch (ClassNotFoundException e) {
		}
	}
	@Test
	public void castsAndText() {
		// Casts truncate and wrap: 3.9 gives 3, and 300 as a byte gives 300-256 = 44; text from a
		// String or StringBuilder is parsed, and "char" is refused with a message naming the
		// value.
		assertEquals(3, RDebugUtils.numberCast("int", 3.9));
		assertEquals((byte)44, RDebugUtils.numberCast("byte", 300));
		assertEquals((short)2, RDebugUtils.numberCast("short", 2L));
		assertEquals(1.5f, RDebugUtils.numberCast("float", "1.5"));
		assertEquals(7L, RDebugUtils.numberCast("long", new StringBuilder("7")));
		assertEquals(2.5, RDebugUtils.numberCast("double", new StringBuilder("2.5")));
		try {
			RDebugUtils.numberCast("char", 1);
			fail();
		} catch (RuntimeException e) {
			assertEquals("Unknown type: 1", e.getMessage());
		}
		// Whole doubles lose their fraction (3.0 to "3"), longs print in full and null prints as
		// "null".
		assertEquals("a32.59223372036854775807null", RDebugUtils.concat(new Object[] {"a", 3.0, 2.5, Long.MAX_VALUE, null}));
		assertEquals("null", RDebugUtils.ObjectToString(null));
	}
	@Test
	public void lastExceptionDropsTheDebuggerPrefix() {
		BA ba = new BA(null, "main", null);
		// The prefix up to the colon is dropped, leaving " oops" with its space.
		RDebugUtils.setLastException(ba, "anywheresoftware.b4a.shell.ShellConnector$DeviceException: oops");
		assertEquals(" oops", ba.getLastException().getMessage());
	}
	@Test
	public void fatalErrorIsLogged() {
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true));
		try {
			// Both calls return, and only "boom" reaches System.err; the empty message writes
			// nothing.
			RDebugUtils.LogErrorAndExit("boom");
			RDebugUtils.LogErrorAndExit("");
		} finally {
			System.setErr(err);
		}
		assertEquals("boom" + System.lineSeparator(), log.toString());
	}
	@Test
	public void smallAnswers() {
		BA ba = new BA(null, "main", null);
		assertFalse(RDebugUtils.msgboxDismissing());
		assertSame(ba, RDebugUtils.processBAFromBA(ba));
	}
}
