/*
 * Drives the whole game on one emulated phone from the intro onwards by pressing keys and choosing
 * menu entries, and checks the top screen by its screenId after each step. startDuel goes to the
 * main menu, picks the first entry and then the entry for the number of players, and expects a
 * hint alert (id 30) over the new duel that FIRE dismisses. The tests cover a duel against the
 * computer to its end, turns passing between two local players, the help and about alerts, back
 * navigation, exiting, and the online entry failing without a server.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The jobs on one phone, through the real IntroScreen */
public class OfflineTest {
	private final Phone phone;

	public OfflineTest() throws Exception {
		phone = new Phone("duel.jad");
	}

	private DuelCanvas startDuel(int players) throws Exception {
		phone.toMenu();
		phone.choose(0);
		phone.choose(players - 1);
		assertEquals("hint over the first duel", 30, phone.top().screenId);
		// overlayFor gives the duel directly under the hint.
		DuelCanvas duel = (DuelCanvas) phone.screen.overlayFor(phone.top());
		phone.press(Phone.FIRE);
		assertSame(duel, phone.top());
		return duel;
	}

	@Test
	public void introSkipsToTitleThenMenu() throws Exception {
		assertEquals(1, phone.top().screenId);
		phone.toMenu();
		// The main menu has six entries, and entry 5 exits.
		assertEquals(6, ((MenuList) phone.top()).items.size());
	}

	@Test
	public void onePlayerAgainstComputerUntilGameOver() throws Exception {
		DuelCanvas duel = startDuel(1);
		int local = Phone.number(duel, "localPlayer");
		Phone.waitForTurn(duel, local, 30000);
		long[] angles = (long[]) Phone.get(duel, "shotAngle");
		long angle = angles[local];
		// Holding UP for 200 ms must turn the local barrel; holding FIRE then shoots, and once the
		// turn passes the landscape must differ from the copy, showing a crater.
		phone.hold(Phone.UP, 200);
		assertTrue("barrel turned", angles[local] != angle);
		byte[] landscape = ((byte[]) Phone.get(duel, "landscapeHeight")).clone();
		phone.hold(Phone.FIRE, 600);
		Phone.waitFor("computer's turn", 10000, () -> Phone.number(duel, "currentPlayer") != local);
		assertFalse("crater", java.util.Arrays.equals(landscape, (byte[]) Phone.get(duel, "landscapeHeight")));
		// On the next own turn the opponent's target health is set to 0, so the shot ends the game
		// with phase 8 and alert 30 on top; FIRE closes the alert back to the duel, and a second
		// FIRE leaves it for screen 3.
		Phone.waitForTurn(duel, local, 30000);
		((int[]) Phone.get(duel, "healthTarget"))[1 - local] = 0;
		phone.hold(Phone.FIRE, 300);
		Phone.waitFor("game over", 10000, () -> phone.top().screenId == 30 && Phone.number(duel, "phase") == 8);
		phone.press(Phone.FIRE);
		assertSame(duel, phone.top());
		phone.press(Phone.FIRE);
		assertEquals(3, phone.top().screenId);
	}

	@Test
	public void twoPlayersTakeTurns() throws Exception {
		DuelCanvas duel = startDuel(2);
		Phone.waitForTurn(duel, 0, 30000);
		phone.hold(Phone.FIRE, 300);
		Phone.waitForTurn(duel, 1, 30000);
	}

	@Test
	public void helpAndAboutCloseWithFireAndBack() throws Exception {
		phone.toMenu();
		MenuList menu = (MenuList) phone.top();
		phone.choose(3);
		assertEquals(30, phone.top().screenId);
		phone.press(Phone.FIRE);
		assertSame(menu, phone.top());
		phone.choose(1);
		assertEquals(30, phone.top().screenId);
		// RIGHT_SOFT closes the alert just as FIRE does.
		phone.press(Phone.RIGHT_SOFT);
		assertSame(menu, phone.top());
	}

	@Test
	public void backClosesMenusAlertsAndOfflineDuelAndHintShowsOnce() throws Exception {
		startDuel(1);
		// Back from the duel gives screen 3; entry 0 opens screen 5, whose entry 2 is its back
		// entry; starting a duel again skips the hint, and two more backs reach the title, id 2.
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(3, phone.top().screenId);
		phone.choose(0);
		assertEquals(5, phone.top().screenId);
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(3, phone.top().screenId);
		phone.choose(0);
		phone.choose(2);
		assertEquals("back entry", 3, phone.top().screenId);
		phone.choose(0);
		phone.choose(0);
		assertTrue("the hint shows once a run", phone.top() instanceof DuelCanvas);
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(3, phone.top().screenId);
		phone.press(Phone.RIGHT_SOFT);
		assertEquals("title", 2, phone.top().screenId);
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		phone.toMenu();
		phone.choose(5);
		// Passes once the emulator no longer reports this MIDlet as current.
		Phone.waitFor("exit", 5000, () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
	}

	@Test
	public void onlineWithoutServerShowsNetworkError() throws Exception {
		phone.toMenu();
		phone.choose(1);
		// Online entries first ask to allow the network (id 41); without a server the request
		// fails, the error alert id 32 appears, and FIRE closes it back to screen 3.
		assertEquals("allow network", 41, phone.top().screenId);
		phone.press(Phone.FIRE);
		Phone.waitFor("network error", 10000, () -> phone.top().screenId == 32);
		phone.press(Phone.FIRE);
		assertEquals(3, phone.top().screenId);
	}
}
