package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;

/**
 * The MIDlet: builds the game screen on the first start and hands it to the display.
 */
public class MonkeyApp extends MIDlet {

	public static MonkeyApp instance;

	// purchase flag: the full version adds a quit entry to the main menu
	public boolean fullVersion = false;

	private boolean started = false;
	private boolean destroyed = false;

	public MonkeyApp() {
		instance = this;
	}

	protected void startApp() {
		// startApp runs again after every pause, so a resume only shows the screen again and init
		// and the ticker run once.
		if (started) {
			Display.getDisplay(this).setCurrent(GameScreen.getInstance());
			return;
		}
		// Set before init so that a second startApp never builds a second game screen.
		started = true;
		GameScreen.init(this);
		Display.getDisplay(this).setCurrent(GameScreen.getInstance());
		GameScreen.getInstance().startTicker();
		GameScreen.getInstance().pauseGame();
	}

	protected void pauseApp() {
		GameScreen.getInstance().pause();
	}

	// The ticker calls this on every run once the game has stopped, so only the first call acts.
	public synchronized void destroyApp(boolean unconditional) {
		if (destroyed) {
			return;
		}
		destroyed = true;
		if (GameScreen.getInstance() != null) {
			GameScreen.getInstance().shutdown();
		}
		notifyDestroyed();
	}

	public void quit() {
		destroyApp(true);
	}
}
