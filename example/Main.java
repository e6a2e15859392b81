import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.ShellBA;
import anywheresoftware.b4a.debug.Debug;

import java.util.HashMap;
import javax.swing.JLabel;

/**
 * Does the part of an app generated for shell mode: every sub runs in the debugger.
 * Start after the build: java -cp target/classes example/Main.java [args]
 */
public class Main {
	public static void main(String[] args) throws Exception {
		ShellBA.delegateBA = new BA(null, "main", null);
		final ShellBA ba = new ShellBA(null, "main", null);
		ba.fillSubs(new Object[] {"APPSTART", "TICK"});
		ba.raiseEvent2(null, false, "SHELL", false);
		System.out.println("Waiting for the debugger on port 8937");
		Debug.StartFromShell(ba);
		ba.raiseEvent2(null, false, "CREATE", false);
		System.out.println("APPSTART returned " + ba.raiseEvent2(null, false, "APPSTART", false, (Object)args));
		HashMap<String, Object> views = new HashMap<String, Object>();
		views.put("Label1", new JLabel("Hello"));
		views.put("Label2", new JLabel("World"));
		ba.raiseEvent2(null, false, "SEND_VIEWS_AFTER_LAYOUT", false, views);
		ba.raiseEvent2(null, false, "CREATE_CUSTOM_VIEW", false, "CustomView1", views.get("Label1"));
		// A class instance: its events target is the instance.
		ShellBA person = new ShellBA(null, "person", new Object());
		person.raiseEvent2(null, false, "CREATE", false);
		// Raised on another thread, TICK waits in the message loop.
		new Thread(new Runnable() {
			@Override
			public void run() {
				ba.raiseEvent2(null, false, "TICK", false);
			}
		}).start();
		ba.startMessageLoop();
		ba.raiseEvent2(null, false, "DESTROY", false);
	}
}
