/*
 * Links the app to the debugger over one TCP connection carrying lines both ways. start accepts
 * the connection on a background thread. raiseEvent and createDesignerView send a line, then block
 * and run each "call" line by reflection until a "return" line supplies their result.
 * sendLayoutViews only sends. Values travel as a type letter and text; other objects get numeric
 * ids that stay valid for later calls. The static raiseEvent goes through INSTANCE, the Shell
 * built last.
 */
package anywheresoftware.b4a.shell;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.debug.Debug;
import anywheresoftware.b4a.debug.RDebugUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The link to the IDE's debugger: lines of tab-separated fields, a word and then values, each
 * value a type letter and its text (see README).
 */
public class Shell {
	public static Shell INSTANCE;
	private final int port;
	private Socket socket;
	private BufferedReader in;
	private PrintWriter out;
	// Objects that the debugger names as r1, r2...: index + 1 is the id.
	private final ArrayList<Object> objects = new ArrayList<Object>();
	/**
	 * Keyed by identity, so two equal but distinct objects get separate ids and one object always
	 * keeps its id; entries are never removed.
	 */
	private final IdentityHashMap<Object, Integer> ids = new IdentityHashMap<Object, Integer>();
	public Shell(int port) {
		this.port = port;
		INSTANCE = this;
	}
	/** Listens on the port and returns; the debugger's connection releases Debug.StartFromShell. */
	public void start(BA ba) {
		// Encoding the BA first gives it id r1 when nothing was encoded before.
		encode(ba);
		final ServerSocket server;
		try {
			// Bound on the caller's thread, so the port already listens when start returns and a
			// bind failure reaches the caller.
			server = new ServerSocket(port);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					socket = server.accept();
					server.close();
					in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
					// Auto-flush sends each println at once, which sendAndWait needs because it
					// blocks reading right after sending.
					out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
				// Released only after in and out are set, so code waiting in Debug finds the
				// streams ready.
				Debug.stopWaiting();
			}
		}).start();
	}
	/**
	 * Fields go out as key, event, target, then each param; ShellTest's APPSTART gives
	 * "event\ti1\tsAPPSTART\tsmain\tsx".
	 */
	public static Object raiseEvent(Integer key, String event, Object[] params, Object target) {
		List<Object> values = new ArrayList<Object>(Arrays.asList(key, event, target));
		if (params != null)
			values.addAll(Arrays.asList(params));
		return INSTANCE.sendAndWait("event", values);
	}
	@SuppressWarnings("rawtypes")
	public void sendLayoutViews(HashMap views, Object target, Integer key) {
		List<Object> values = new ArrayList<Object>(Arrays.asList(key, target));
		for (Object o : views.entrySet()) {
			Map.Entry e = (Map.Entry)o;
			values.add(e.getKey());
			values.add(e.getValue());
		}
		send("views", values);
	}
	public void createDesignerView(Object[] params) {
		sendAndWait("createview", Arrays.asList(params));
	}
	public void stopProgram() {
		try {
			socket.close();
		} catch (IOException e) {
		}
		System.exit(0);
	}
	/** The class for a name written with dots; the dots of nested classes become $. */
	public static Class<?> getCorrectClassName(String name) throws ClassNotFoundException {
		// Each failure turns the rightmost remaining dot into $: "java.util.Map.Entry" fails, then
		// "java.util.Map$Entry" loads; with no dot left the original name is reported.
		String n = name;
		while (true) {
			try {
				return Class.forName(n);
			} catch (ClassNotFoundException e) {
				int dot = n.lastIndexOf('.');
				if (dot < 0)
					throw new ClassNotFoundException(name);
				n = n.substring(0, dot) + "$" + n.substring(dot + 1);
			}
		}
	}
	/** Carries out the debugger's calls until it returns a value. */
	private synchronized Object sendAndWait(String word, List<Object> values) {
		send(word, values);
		while (true) {
			String line;
			try {
				line = in.readLine();
			} catch (IOException e) {
				line = null;
			}
			if (line == null)
				stopProgram();
			String[] fields = line.split("\t", -1);
			if (fields[0].equals("return"))
				return decode(fields[1]);
			if (fields[0].equals("call"))
				call(fields);
		}
	}
	private void call(String[] fields) {
		try {
			Object target = decode(fields[1]);
			Class<?> cls;
			if (target instanceof String) {
				cls = getCorrectClassName((String)target);
				target = null;
			}
			else
				cls = target.getClass();
			String name = (String)decode(fields[2]);
			Object[] args = new Object[fields.length - 3];
			for (int i = 0; i < args.length; i++)
				args[i] = decode(fields[i + 3]);
			// The first public method with the right name and argument count is used; Number
			// arguments for primitive parameters are cast, so toHexString given d255.7 receives
			// 255 and returns "ff".
			for (Method m : cls.getMethods()) {
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					Class<?>[] types = m.getParameterTypes();
					for (int i = 0; i < args.length; i++) {
						if (types[i].isPrimitive() && args[i] instanceof Number)
							args[i] = RDebugUtils.numberCast(types[i].getName(), args[i]);
					}
					// A void method yields null, sent as "result\tn".
					send("result", Collections.singletonList(m.invoke(target, args)));
					return;
				}
			}
			throw new NoSuchMethodException(cls.getName() + "." + name);
		} catch (InvocationTargetException e) {
			// Reports the exception thrown inside the method rather than its reflective wrapper;
			// either way sendAndWait then keeps reading.
			out.println("error\t" + e.getCause());
		} catch (Exception e) {
			out.println("error\t" + e);
		}
	}
	private synchronized void send(String word, List<Object> values) {
		StringBuilder sb = new StringBuilder(word);
		for (Object v : values)
			sb.append('\t').append(encode(v));
		out.println(sb);
	}
	/**
	 * Short, Byte and Float take the Number branch and go out as doubles, e.g. 1.5f as "d1.5".
	 */
	private synchronized String encode(Object v) {
		if (v == null)
			return "n";
		if (v instanceof String)
			return "s" + v;
		if (v instanceof Integer)
			return "i" + v;
		if (v instanceof Long)
			return "l" + v;
		if (v instanceof Number)
			return "d" + ((Number)v).doubleValue();
		if (v instanceof Boolean)
			return "b" + v;
		Integer id = ids.get(v);
		if (id == null) {
			objects.add(v);
			// Ids start at 1, the list size after adding; decode subtracts 1.
			id = objects.size();
			ids.put(v, id);
		}
		return "r" + id;
	}
	/**
	 * Unknown letters, "n" among them, give null; an empty field throws from substring, and an
	 * unissued r id throws from get, which call reports as an error line.
	 */
	private synchronized Object decode(String value) {
		String text = value.substring(1);
		switch (value.charAt(0)) {
		case 's':
			return text;
		case 'i':
			return Integer.valueOf(text);
		case 'l':
			return Long.valueOf(text);
		case 'd':
			return Double.valueOf(text);
		case 'b':
			return Boolean.valueOf(text);
		case 'r':
			return objects.get(Integer.parseInt(text) - 1);
		default:
			return null;
		}
	}
}
