/*
 * Runs the app's side through ShellBA and plays the debugger over a socket to port 8937, sharing
 * one connection and one ShellBA across all tests. Replies a sub needs are written before the sub
 * is raised, since raising blocks this thread until the shell reads a return line; the lines the
 * shell sent are then read and checked.
 */
package anywheresoftware.b4a.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.ShellBA;
import anywheresoftware.b4a.debug.Debug;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;

/** Starts the app's side as the generated app does, and plays the debugger on localhost:8937. */
public class ShellTest {
	private static ShellBA ba;
	private static BufferedReader in;
	private static PrintWriter out;

	@BeforeClass
	public static void start() throws Exception {
		// delegateBA is set before any ShellBA is made, as Main does; messageLoopActsOnTheDelegate
		// shows that posts on ba run from its queue.
		ShellBA.delegateBA = new BA(null, "main", null);
		ba = new ShellBA(null, "main", null);
		ba.fillSubs(new Object[] {"APPSTART", "TICK"});
		// Raising SHELL makes the shell listen on 8937, so the socket below can connect.
		ba.raiseEvent2(null, false, "SHELL", false);
		Socket socket = new Socket("localhost", 8937);
		in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
		out = new PrintWriter(socket.getOutputStream(), true);
		Debug.StartFromShell(ba);
	}
	/** Queues the debugger's lines; the shell reads them while the next sub waits. */
	private static void debugger(String... lines) {
		for (String line : lines)
			out.println(line);
	}
	/**
	 * The reply i5 makes APPSTART return Integer 5; the event line carries key i1, the name, the
	 * class name main as target, and the param.
	 */
	private static Object appStart() throws Exception {
		debugger("return\ti5");
		Object result = ba.raiseEvent2(null, false, "APPSTART", false, "x");
		assertEquals("event\ti1\tsAPPSTART\tsmain\tsx", in.readLine());
		return result;
	}

	@Test
	public void shellEventStartsTheShellOnce() {
		Shell shell = Shell.INSTANCE;
		ba.raiseEvent2(null, false, "SHELL", false);
		assertSame(shell, Shell.INSTANCE);
		assertTrue(BA.debugMode && BA.shellMode);
	}
	@Test
	public void subsRunThroughTheDebugger() throws Exception {
		assertEquals(5, appStart());
		ShellBA person = new ShellBA(null, "person", new Object());
		debugger("return\tn");
		assertNull(person.raiseEvent2(null, false, "CREATE", false));
		// The person's key is i2, and one object reference fills both last fields.
		assertTrue(in.readLine().matches("event\ti2\tsCREATE\t(r\\d+)\t\\1"));
		// An unknown sub gives null, or a RuntimeException naming it when asked to throw.
		assertNull(ba.raiseEvent2(null, false, "MISSING", false));
		try {
			ba.raiseEvent2(null, false, "MISSING", true);
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().contains("MISSING"));
		}
	}
	@Test
	public void debuggerCallsWhileASubWaits() throws Exception {
		// These run while TICK waits: r1 is the BA, encoded first by Shell.start; 255.7 is cast to
		// int for toHexString; parseInt of "xyz" comes back as an error line, and the wait goes on
		// until return.
		debugger("call\tr1\tstoString", "call\tsjava.lang.Integer\tstoHexString\td255.7",
				"call\tsjava.lang.Integer\tsparseInt\tsxyz", "return\tn");
		ba.raiseEvent2(null, false, "TICK", false);
		assertEquals("event\ti1\tsTICK\tsmain", in.readLine());
		assertEquals("result\ts" + ba, in.readLine());
		assertEquals("result\tsff", in.readLine());
		assertEquals("error\tjava.lang.NumberFormatException: For input string: \"xyz\"", in.readLine());
	}
	@Test
	public void eventFromAnotherThreadRunsOnTheLoop() throws Exception {
		appStart();
		final Object[] result = {"not returned"};
		Thread other = new Thread(new Runnable() {
			@Override
			public void run() {
				// From a thread other than the owner, TICK returns null at once and its event
				// waits in the delegate's queue.
				result[0] = ba.raiseEvent2(null, false, "TICK", false);
			}
		});
		other.start();
		other.join();
		assertNull(result[0]);
		// The reply is queued before cleanMessageLoop runs the event, which blocks until it reads
		// it.
		debugger("return\ti1");
		ShellBA.delegateBA.cleanMessageLoop();
		assertEquals("event\ti1\tsTICK\tsmain", in.readLine());
	}
	@Test
	public void messageLoopActsOnTheDelegate() throws Exception {
		final StringBuilder ran = new StringBuilder();
		ba.postRunnable(new Runnable() {
			@Override
			public void run() {
				ran.append("a");
			}
		});
		// The runnable posted on ba runs here, and the stop posted on ba from another thread ends
		// ba's loop after "b", so ba's posts land in the delegate's queue.
		ShellBA.delegateBA.cleanMessageLoop();
		ShellBA.delegateBA.postRunnable(new Runnable() {
			@Override
			public void run() {
				ran.append("b");
			}
		});
		new Thread(new Runnable() {
			@Override
			public void run() {
				ba.stopMessageLoop();
			}
		}).start();
		ba.startMessageLoop();
		assertEquals("ab", ran.toString());
		assertSame(ShellBA.delegateBA.getOwnerThread(), ba.getOwnerThread());
	}
	@Test
	public void layoutViewsAreSent() throws Exception {
		HashMap<String, Object> views = new HashMap<String, Object>();
		views.put("Label1", new Object());
		ba.raiseEvent2(null, false, "SEND_VIEWS_AFTER_LAYOUT", false, views);
		// Views go out without waiting: key i1, a null target as n, then each name and its
		// object's r id.
		assertTrue(in.readLine().matches("views\ti1\tn\tsLabel1\tr\\d+"));
	}
	@Test
	public void customViewWaitsForTheDebugger() throws Exception {
		debugger("return\tn");
		// Params go out as given, the Integer 3 as i3, and the call waits for the queued return.
		ba.raiseEvent2(null, false, "CREATE_CUSTOM_VIEW", false, "CustomView1", 3);
		assertEquals("createview\tsCustomView1\ti3", in.readLine());
	}
}
