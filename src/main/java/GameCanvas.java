/*
 * Keeps a stack of GameBase screens in a Vector whose last element is the one painted, ticked and
 * given keys, and drives it from run(), which loops until exitGame clears alive. Each pass stamps
 * the top screen's now, calls its tick and then the subclass's refresh, and sleeps for the
 * returned pause unless the screen sets its own frameDelay. Key presses go to the top screen first
 * and reach onKeyAction only when the screen returns false. Errors from ticks, keys and requests
 * go to showError instead of escaping. Network requests run on their own threads, and loadRecord
 * and saveRecord keep one record per named record store.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/** Стек экранов, игровой цикл, клавиши, хранилище записей и сетевые запросы */
public abstract class GameCanvas extends Canvas implements Runnable {
	public final MIDlet midlet;
	public long currentTime;
	private final Vector screens = new Vector();
	/**
	 * Volatile so that a change made on another thread is seen by the loop in run().
	 */
	private volatile boolean alive = true;

	/**
	 * The root stays at index 0; currentScreen calls lastElement, which throws
	 * NoSuchElementException if every screen has been removed.
	 */
	public GameCanvas(MIDlet midlet, GameBase root) {
		this.midlet = midlet;
		root.controller = this;
		screens.addElement(root);
	}

	public abstract void paintScreen(Graphics graphics, GameBase screen);

	/** Пауза до следующего кадра */
	public abstract int refresh(GameBase screen);

	public abstract void onKeyAction(int key, GameBase screen) throws Exception;

	public abstract void handleMenuAction(GameBase screen, int index, Object item) throws IOException;

	public abstract void onNetResponse(GameBase owner, NetRequest request, Throwable error) throws Exception;

	public abstract void showError(String label, GameBase screen, String title, Throwable error, boolean replace);

	public GameBase currentScreen() {
		return (GameBase) screens.lastElement();
	}

	/** Экран непосредственно под screen */
	public GameBase overlayFor(GameBase screen) {
		// indexOf gives -1 for a screen not on the stack, so both that case and the root (index 0)
		// give null.
		int i = screens.indexOf(screen);
		return i > 0 ? (GameBase) screens.elementAt(i - 1) : null;
	}

	/**
	 * With closeAbove, every screen above parent is dropped first, so the new screen lands
	 * directly over it; if parent is not on the stack nothing is dropped and the screen simply
	 * goes on top.
	 */
	public void showScreen(GameBase parent, GameBase screen, boolean closeAbove) {
		if (closeAbove) {
			closeScreensAbove(parent);
		}
		screen.controller = this;
		screen.resetClock();
		screens.addElement(screen);
		repaint();
	}

	public void closeScreen(GameBase screen) {
		// Only a screen actually on the stack counts; the one now on top gets its now reset to the
		// current time before the repaint.
		if (screens.removeElement(screen)) {
			currentScreen().resetClock();
			repaint();
		}
	}

	/** Закрыть все экраны над screen */
	public void closeScreensAbove(GameBase screen) {
		// setSize(i + 1) truncates the Vector so screen becomes the top; e.g. with [menu, duel,
		// alert] and screen = menu, i = 0 and the size becomes 1. Nothing happens if screen is
		// absent or already on top.
		int i = screens.indexOf(screen);
		if (i >= 0 && i < screens.size() - 1) {
			screens.setSize(i + 1);
			screen.resetClock();
			repaint();
		}
	}

	public void replaceScreen(GameBase old, GameBase screen) {
		int i = screens.indexOf(old);
		// If old is not on the stack, screen is pushed on top instead, with nothing closed.
		if (i < 0) {
			showScreen(null, screen, false);
			return;
		}
		screen.controller = this;
		screen.resetClock();
		// The replacement takes old's position, so screens above old stay above it.
		screens.setElementAt(screen, i);
		repaint();
	}

	public void refreshLayout() {
		repaint();
	}

	protected void paint(Graphics g) {
		paintScreen(g, currentScreen());
	}

	public void run() {
		while (alive) {
			GameBase screen = currentScreen();
			// now is set before tick so the screen sees this pass's time.
			currentTime = System.currentTimeMillis();
			screen.now = currentTime;
			int delay;
			try {
				screen.tick();
				delay = refresh(screen);
			} catch (Throwable t) {
				showError("tick", screen, null, t, false);
				delay = 100;
			}
			if (screen.frameDelay > 0) {
				delay = screen.frameDelay;
			}
			try {
				// Math.max keeps the sleep at one millisecond or more even when refresh returns
				// zero or less.
				Thread.sleep(Math.max(delay, 1));
			} catch (InterruptedException e) {
				// An interrupt ends the loop for good.
				return;
			}
		}
	}

	/** Левая подэкранная клавиша - 3, правая - 4, иначе игровое действие */
	private int keyFor(int code) {
		return code == -6 ? 3 : code == -7 ? 4 : getGameAction(code);
	}

	protected void keyPressed(int code) {
		// The top screen is read once, so the screen that handled the press is the one passed on
		// to onKeyAction and showError.
		GameBase screen = currentScreen();
		try {
			int key = keyFor(code);
			if (!screen.handleKeyPress(code, key)) {
				onKeyAction(key, screen);
			}
		} catch (Throwable t) {
			showError("key", screen, null, t, false);
		}
		// Repaints after every press, including one that threw.
		repaint();
	}

	protected void keyReleased(int code) {
		GameBase screen = currentScreen();
		try {
			screen.handleKeyRelease(keyFor(code));
		} catch (Throwable t) {
			showError("key", screen, null, t, false);
		}
	}

	/** Запрос уходит в своем потоке; пока он идет, над owner виден его экран, если запрос не тихий */
	public void sendRequest(final GameBase owner, final NetRequest request) {
		// A non-silent request is pushed as a screen over owner, showing its loading animation
		// until the worker closes it.
		if (!request.silent) {
			showScreen(owner, request, false);
		}
		final String url = midlet.getAppProperty("Server-URL");
		new Thread() {
			public void run() {
				Throwable error = null;
				try {
					request.exchange(url);
				} catch (Throwable t) {
					error = t;
				}
				// The loading screen is removed before any handler runs; for a silent request it
				// was never pushed and closeScreen does nothing.
				closeScreen(request);
				try {
					// owner gets the first chance at the result, error being null on success; only
					// when it returns false does onNetResponse see it.
					if (!owner.onRequestComplete(request, error)) {
						onNetResponse(owner, request, error);
					}
				} catch (Throwable t) {
					showError("net", owner, null, t, false);
				}
				repaint();
			}
		}.start();
	}

	/** Последний пункт главного меню: выход */
	public void exitGame() {
		// Clearing alive stops run() after its current pass.
		alive = false;
		midlet.notifyDestroyed();
	}

	static byte[] loadRecord(String name) {
		try {
			// false means a missing store throws, and the catch reports that as null, the same as
			// an empty store.
			RecordStore store = RecordStore.openRecordStore(name, false);
			try {
				// Only record id 1 is read; the finally closes the store even when reading fails.
				return store.getNumRecords() > 0 ? store.getRecord(1) : null;
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			return null;
		}
	}

	static void saveRecord(String name, byte[] data) {
		try {
			// true creates the store on first save; record 1 is overwritten if present, otherwise
			// added, so the store keeps a single record. Failures are ignored.
			RecordStore store = RecordStore.openRecordStore(name, true);
			if (store.getNumRecords() > 0) {
				store.setRecord(1, data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}
}
