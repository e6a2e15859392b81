/*
 * Wraps each event raised through BA so that it reaches Shell.raiseEvent by reflection: every sub
 * name maps to that one Method, and raiseEvent2 repacks the arguments as instance key, event name,
 * original arguments and a target. Calls from a thread other than the recorded main thread are
 * reposted through postRunnable, and three shell control events are handled directly. Message-loop
 * and thread operations all forward to the static delegateBA, which must be set before they or any
 * cross-thread event run.
 */
package anywheresoftware.b4a;

import anywheresoftware.b4a.shell.Shell;

import java.lang.reflect.Method;
import java.util.HashMap;

public class ShellBA extends BA {
	/**
	 * Its parameter order matches the four-element array built in raiseEvent2.
	 */
	public static Method method;
	static {
		try {
			method = Shell.class.getMethod("raiseEvent", Integer.class, String.class, Object[].class, Object.class);
		} catch (Exception e) {
			throw new RuntimeException(e);
		} 
	}
	private static int keyCounter;
	private static Thread mainThread;
	private Integer key;
	private final boolean addRef;
	public static BA delegateBA;
	public ShellBA(String processGlobals, String classname, Object eventsTarget) {
		super(processGlobals, classname, eventsTarget);
		htSubs = new HashMap<String, Method>();
		htSubs.put("CREATE", method);
		htSubs.put("DESTROY", method);
		shellMode = true;
		// Keys come from a shared static counter, so the first instance gets 1.
		key = ++keyCounter;
		addRef = eventsTarget != null;
	}
	public void fillSubs(Object[] subs) {
		for (Object sub : subs) {
			htSubs.put((String)sub, method);
		}
	}
	@SuppressWarnings({"rawtypes", "unchecked"})
	@Override
    public Object raiseEvent2(final Object sender, final boolean allowDuringPause, final String event, final boolean throwErrorIfMissingSub, Object... params) {
        if (mainThread != null && Thread.currentThread() != mainThread) {
        	final Object[] p = params;
        	postRunnable(new Runnable() {
        		@Override
				public void run() {
	        		raiseEvent2(sender, allowDuringPause, event, throwErrorIfMissingSub, p);
	        	}
        	});
        	// The caller gets null at once, and the reposted call's result is dropped.
        	return null;
        }
        if (event.equals("SHELL")) {
        	if (Shell.INSTANCE == null) {
	        	new Shell(8937);
	        	Shell.INSTANCE.start(this);
        	}
        	return null;
        }
        if (event.equals("SEND_VIEWS_AFTER_LAYOUT")) {
        	Shell.INSTANCE.sendLayoutViews((HashMap)params[0], eventsTarget, key);
        	return null;
        }
        if (event.equals("CREATE_CUSTOM_VIEW")) {
        	Shell.INSTANCE.createDesignerView(params);
        	return null;
        }
        // The first non-CREATE event fixes the main thread used by the check above.
        if (mainThread == null && (event.equals("CREATE") == false)) {
        	mainThread = Thread.currentThread();
        }
        if (addRef) {
        	params = addItemToArray(eventsTarget, params);
        }
        Object pseudoTarget;
        if (eventsTarget != null) {
        	pseudoTarget = eventsTarget;
        }
        else {
        	pseudoTarget = className;
        }
        // For key 3, event "Click", target T and arguments {a}, the shell receives {3, "Click",
        // {T, a}, T}.
        params = new Object[] {key, event, params, pseudoTarget};
        return super.raiseEvent2(sender, false, event, throwErrorIfMissingSub, params);
	}
	/**
	 * A null args array yields just {item}.
	 */
	private static Object[] addItemToArray(Object item, Object[] args) {
		if (args == null)
			args = new Object[0];
		Object[] argsWithRef = new Object[args.length + 1];
		argsWithRef[0] = item;
		System.arraycopy(args, 0, argsWithRef, 1, args.length);
		return argsWithRef;
	}
	@Override
	public void postRunnable(Runnable runnable) {
		delegateBA.postRunnable(runnable);
	}

	@Override
	public void startMessageLoop() throws InterruptedException {
		delegateBA.startMessageLoop();
	}
	@Override
	public void stopMessageLoop() {
		delegateBA.stopMessageLoop();
	}
	@Override
	public Thread getOwnerThread() {
		return delegateBA.getOwnerThread();
	}
	@Override
	public void cleanMessageLoop() throws InterruptedException {
		delegateBA.cleanMessageLoop();
	}
}
