/*
 * Creates the intro screen once, runs it on a new thread, and makes it the current display on
 * every start or resume.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** Начало: заставка, затем игра */
public class GameMIDlet extends MIDlet {
	private IntroScreen screen;

	protected void startApp() {
		if (screen == null) {
			screen = new IntroScreen(this);
			new Thread(screen).start();
		}
		Display.getDisplay(this).setCurrent(screen);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
