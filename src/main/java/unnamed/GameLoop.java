package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class GameLoop implements Runnable {

	// run() sets running=true as its last step.
	public boolean running = false;

	private Thread thread = null;
	public int frameCount = 0;
	public byte state = -1;

	/**
	 * running is cleared before the new thread starts, so callers see false until run finishes.
	 */
	public final void start() {
		running = false;
		if (thread != null) {
			thread = null;
		}
		try {
			thread = new Thread(this);
			java.lang.Thread.sleep(100L);
			thread.start();
		} catch (Exception e) {}
	}
	public abstract void setup();     // called by run() on the loop thread
	public abstract void tick();
	public abstract void cleanup();
	public abstract void paint(javax.microedition.lcdui.Graphics g);
	public abstract void onKey(int keyCode);
	public abstract void onPointer(int x, int y);

	/**
	 * Runs setup once on the new thread and only then sets running, so running stays false until
	 * setup has returned or failed.
	 */
	public final synchronized void run() {
		System.gc();
		try {
			setup();
		} catch (Throwable cause) {
			// errors from setup are ignored
		}
		System.gc();
		running = true;
	}
}
