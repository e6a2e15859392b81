/*
 * Raises a class's event subs by name through reflection on the events target, and keeps a queue
 * of runnables that the thread calling startMessageLoop or cleanMessageLoop runs. The queue is a
 * LinkedBlockingQueue, so any thread may post to it or stop the loop. Static helpers turn numbers
 * into text and log errors.
 */
package anywheresoftware.b4a;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class BA {
	public static boolean shellMode, debugMode, exitOnUnhandledExceptions;
	protected final String className;
	protected final Object eventsTarget;
	/** Event name to the sub's method. */
	protected HashMap<String, Method> htSubs = new HashMap<String, Method>();
	private final Thread ownerThread = Thread.currentThread();
	private final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
	/** Posted by stopMessageLoop; it ends the loop that takes it and does nothing elsewhere. */
	private static final Runnable STOP = new Runnable() {
		@Override
		public void run() {
		}
	};
	private Exception lastException;
	public BA(String processGlobals, String classname, Object eventsTarget) {
		this.className = classname;
		this.eventsTarget = eventsTarget;
	}
	/**
	 * A missing sub gives null unless throwErrorIfMissingSub is set. An exception thrown inside
	 * the sub arrives wrapped in InvocationTargetException and is rethrown as a RuntimeException
	 * around its cause.
	 */
	public Object raiseEvent2(Object sender, boolean allowDuringPause, String event, boolean throwErrorIfMissingSub, Object... params) {
		Method m = htSubs.get(event);
		if (m == null) {
			if (throwErrorIfMissingSub)
				throw new RuntimeException("Sub not found: " + event);
			return null;
		}
		try {
			return m.invoke(eventsTarget, params);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e.getCause());
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
	public void postRunnable(Runnable runnable) {
		queue.add(runnable);
	}
	/** Runs what is posted, on the calling thread, until stopMessageLoop. */
	public void startMessageLoop() throws InterruptedException {
		Runnable r;
		// take blocks while the queue is empty; the loop ends only on the STOP instance itself,
		// compared by identity.
		while ((r = queue.take()) != STOP) {
			r.run();
		}
	}
	public void stopMessageLoop() {
		queue.add(STOP);
	}
	public Thread getOwnerThread() {
		return ownerThread;
	}
	/** Runs what is queued now and returns. */
	public void cleanMessageLoop() throws InterruptedException {
		// The size is read once, so work posted while these run waits for a later call: with two
		// queued and the first posting a third, only two run.
		for (int n = queue.size(); n > 0; n--) {
			queue.take().run();
		}
	}
	public void setLastException(Exception e) {
		lastException = e;
	}
	public Exception getLastException() {
		return lastException;
	}
	public static void LogError(String msg) {
		System.err.println(msg);
	}
	public static String NumberToString(double value) {
		// A whole value prints without a fraction: 3.0 gives "3" and 2.5 gives "2.5", while 1e20,
		// whose cast saturates to Long.MAX_VALUE and so differs, gives "1.0E20".
		if ((long)value == value)
			return String.valueOf((long)value);
		return String.valueOf(value);
	}
	public static String NumberToString(long value) {
		return String.valueOf(value);
	}
}
