/*
 * Runs the game in a headless MicroEmulator and drives it from tests by calling key handlers on
 * its IntroScreen directly. The constructor must finish first, because it captures the IntroScreen
 * that press, hold and top use. Waits poll a condition every 20 milliseconds until a timeout.
 * Private DuelCanvas state is read by reflection.
 */
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Test helper: the game in headless MicroEmulator, driven by key codes */
class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	final MIDlet midlet;
	final IntroScreen screen;

	Phone(String jad) throws Exception {
		Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory", "--propertiesjad", jad, "GameMIDlet"});
		midlet = MIDletBridge.getCurrentMIDlet();
		// Polls for up to 10 seconds until the current Displayable is an IntroScreen. Only then is
		// it cast and kept.
		waitFor("start", 10000, () -> Display.getDisplay(midlet).getCurrent() instanceof IntroScreen);
		screen = (IntroScreen) Display.getDisplay(midlet).getCurrent();
	}

	GameBase top() {
		return screen.currentScreen();
	}

	void press(int code) {
		// The pressed and released events follow each other at once on the calling thread. hold
		// puts a sleep between them instead.
		screen.keyPressed(code);
		screen.keyReleased(code);
	}

	void hold(int code, int millis) throws InterruptedException {
		screen.keyPressed(code);
		Thread.sleep(millis);
		screen.keyReleased(code);
	}

	/** From the intro to the main menu */
	void toMenu() throws Exception {
		// Screen 1 or 2 is accepted at first. After each FIRE it waits up to 5 seconds for the
		// expected screenId: 2, and then 3.
		waitFor("title", 5000, () -> top().screenId == 2 || top().screenId == 1);
		press(FIRE);
		waitFor("title", 5000, () -> top().screenId == 2);
		press(FIRE);
		waitFor("menu", 5000, () -> top().screenId == 3);
	}

	/** Chooses the menu entry at index from the top of the current menu */
	void choose(int index) {
		for (int i = 0; i < index; ++i) {
			press(DOWN);
		}
		press(FIRE);
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	static void waitFor(String what, long millis, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// The condition is checked before the clock, so one that already holds returns even with
		// millis 0. An exception it throws passes straight out.
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	static int number(DuelCanvas duel, String name) throws Exception {
		return ((Integer) get(duel, name)).intValue();
	}

	/** Until player may aim and fire: planning, and no crates falling */
	static void waitForTurn(DuelCanvas duel, int player, long millis) throws Exception {
		waitFor("turn of " + player, millis, () -> number(duel, "phase") == 2 && number(duel, "currentPlayer") == player
				&& !((Boolean) get(duel, "cratesFalling")).booleanValue());
	}

	static Object get(Object object, String name) throws Exception {
		// getDeclaredField sees only the runtime class's own fields, so an inherited field throws
		// NoSuchFieldException.
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}
}
