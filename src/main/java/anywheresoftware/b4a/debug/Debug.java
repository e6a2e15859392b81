/*
 * Parks the calling thread on a semaphore that starts with no permits until stopWaiting releases
 * one; StartFromShell sets debug and shell modes and then parks the same way.
 */
package anywheresoftware.b4a.debug;

import anywheresoftware.b4a.BA;

import java.util.concurrent.Semaphore;

public class Debug {
	private static final Semaphore semaphore = new Semaphore(0);
	public static void StartFromShell(BA ba) {
		BA.debugMode = true;
		BA.shellMode = true;		
		wait(ba, 0, null);
	}

	public static void wait(BA ba, int line, String lineText) {
		try {
			semaphore.acquire();
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		} 
	}

	public static void stopWaiting() {
		semaphore.release();
	}
}
