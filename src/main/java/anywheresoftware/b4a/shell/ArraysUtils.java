/*
 * Maps each of the eight primitive type names, spelled as Class.getName gives them (such as
 * "int"), to its class; the map is filled once when the class loads.
 */
package anywheresoftware.b4a.shell;

import java.util.HashMap;

public class ArraysUtils {
	/** The primitive type names and their classes. */
	public static final HashMap<String, Class<?>> primitives = new HashMap<String, Class<?>>();
	static {
		Class<?>[] types = new Class<?>[] {boolean.class, byte.class, char.class, short.class, int.class, long.class, float.class, double.class};
		for (Class<?> c : types) {
			primitives.put(c.getName(), c);
		}
	}
}
