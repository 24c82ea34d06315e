/*
 * Runs the game on one emulated phone against a local HTTP server started on port 18172 before
 * each test and stopped after it, while SecondPhone sends requests as the second player. Each test
 * enters an online entry of the main menu through online(), which expects a network-permission
 * alert and accepts it with FIRE, then waits on screenIds and on DuelCanvas fields. Together the
 * tests cover the saved guest token, registering and logging in, the rating list, searching and
 * cancelling, a relayed duel with rank changes, a passed turn and a timeout, and the server
 * stopping during a search.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The online jobs through the real IntroScreen against the server's stand-in; the test plays the second phone */
public class OnlineTest {
	static final String URL = "http://localhost:18172/";
	private static final int TURN_SECONDS = 8;
	private HttpServer server;
	private Phone phone;
	private final SecondPhone other = new SecondPhone();

	@Before
	public void start() throws Exception {
		// The port matches URL; every test gets a new server and a new phone already at the main
		// menu.
		server = GameServer.start(18172, TURN_SECONDS);
		phone = new Phone("duel.jad");
		phone.toMenu();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	/** Chooses an online entry of the main menu and allows the network */
	private void online(int index) throws Exception {
		phone.choose(index);
		// Dividing by ten accepts any screenId from 40 to 49.
		assertEquals("allow network", 4, phone.top().screenId / 10);
		phone.press(Phone.FIRE);
	}

	private DuelCanvas onlineDuel() throws Exception {
		// An online duel is recognised by gameMode 3 on the top DuelCanvas.
		Phone.waitFor("online duel", 10000, () -> phone.top() instanceof DuelCanvas && Phone.number((DuelCanvas) phone.top(), "gameMode") == 3);
		return (DuelCanvas) phone.top();
	}

	private void fireOnOwnTurn(DuelCanvas duel) throws Exception {
		Phone.waitForTurn(duel, Phone.number(duel, "localPlayer"), 20000);
		phone.hold(Phone.FIRE, 300);
	}

	@Test
	public void firstRequestSavesGuestTokenForTheNextStart() throws Exception {
		online(2);
		Phone.waitFor("rating of one: its alert at once", 5000, () -> phone.top().screenId == 30);
		// Record store 8172 holds the token, and a new IntroScreen must read the same bytes into
		// profileData, so the next start reuses it.
		byte[] token = GameCanvas.loadRecord("8172");
		assertNotNull(token);
		// Once a profile exists, the menu under the rating alert has seven entries.
		assertEquals("profile entry", 7, ((MenuList) phone.screen.overlayFor(phone.top())).items.size());
		assertArrayEquals(token, (byte[]) Phone.get(new IntroScreen(phone.midlet), "profileData"));
	}

	/** Opens the profile, chooses its button (register, change account), fills the form and sends it */
	private MenuList sendAccountForm(int button, String login, String password) throws Exception {
		phone.choose(2);
		Phone.waitFor("profile", 5000, () -> phone.top().screenId == 6);
		// Each RIGHT moves to the next button of the profile screen, button 0 registering and 1
		// changing account; the form that opens has id 7 + button.
		for (int i = 0; i < button; ++i) {
			phone.press(Phone.RIGHT);
		}
		phone.press(Phone.FIRE);
		MenuList form = (MenuList) phone.top();
		assertEquals(7 + button, form.screenId);
		((StringBuffer) form.itemAt(0).value).append(login);
		((StringBuffer) form.itemAt(1).value).append(password);
		// Text was appended straight into the items' StringBuffers, without the TextBox; entry 2
		// submits the form.
		phone.choose(2);
		return form;
	}

	@Test
	public void profileRegisterAndChangeAccount() throws Exception {
		online(2);
		Phone.waitFor("rating", 5000, () -> phone.top().screenId == 30);
		byte[] guest = GameCanvas.loadRecord("8172");
		phone.press(Phone.FIRE);
		sendAccountForm(0, "ann", "pw");
		Phone.waitFor("registered", 5000, () -> phone.top().screenId == 3);
		byte[] ann = GameCanvas.loadRecord("8172");
		// Registering replaces the stored guest token.
		assertFalse(Arrays.equals(guest, ann));

		MenuList change = sendAccountForm(1, "ann", "wrong");
		// A wrong password answers with the form back on top, and after 300 ms it must still be
		// there.
		Phone.waitFor("answer", 5000, () -> phone.top() == change);
		Thread.sleep(300);
		assertSame("a wrong password leaves the form open", change, phone.top());
		((StringBuffer) change.itemAt(1).value).replace(0, 5, "pw");
		// replace(0, 5, "pw") swaps all five letters of "wrong" for the right password, and FIRE
		// sends the form again.
		phone.press(Phone.FIRE);
		Phone.waitFor("logged in", 5000, () -> phone.top().screenId == 3);
		// Logging in restores the token saved at registration.
		assertArrayEquals(ann, GameCanvas.loadRecord("8172"));
	}

	@Test
	public void ratingListsAccountsWithRanks() throws Exception {
		// A type 1 request from the second phone comes first, so the rating lists two accounts
		// plus back, the first row's summary being "0".
		other.send(1);
		online(2);
		Phone.waitFor("rating", 5000, () -> phone.top().screenId == 9);
		MenuList rating = (MenuList) phone.top();
		assertEquals("two accounts and back", 3, rating.items.size());
		assertEquals("0", rating.itemAt(0).summary());
		phone.press(Phone.FIRE);
		assertEquals(30, phone.top().screenId);
	}

	@Test
	public void searchWaitsAndCancels() throws Exception {
		online(1);
		Phone.waitFor("waiting", 5000, () -> phone.top().screenId == 31);
		// RIGHT then FIRE chooses the second button of the waiting alert (id 31), cancelling the
		// search.
		phone.press(Phone.RIGHT);
		phone.press(Phone.FIRE);
		Phone.waitFor("cancelled", 5000, () -> phone.top().screenId == 3);
	}

	@Test
	public void practiceUntilFoundThenShotsAreRelayedAndRanksChange() throws Exception {
		online(1);
		Phone.waitFor("waiting", 5000, () -> phone.top().screenId == 31);
		// FIRE on the waiting alert starts a practice duel under it while the search goes on.
		phone.press(Phone.FIRE);
		Phone.waitFor("practice", 5000, () -> phone.screen.overlayFor(phone.top()) instanceof DuelCanvas);
		// The second phone's type 4 request answers 1, finding this phone; the practice duel then
		// turns online (gameMode 3) with a training-over alert over it.
		assertEquals(1, other.send(4));
		DuelCanvas duel = (DuelCanvas) phone.screen.overlayFor(onlineTrainingOver());
		assertArrayEquals(new String[]{"guest1", "guest2"}, (String[]) Phone.get(duel, "playerNames"));
		Phone.waitFor("training over alert closes", 5000, () -> phone.top() == duel);
		// A type 5 request answers 5 at the start, and key 23 of that answer says who shoots
		// first; when it is 0 this phone fires and a later type 5 poll answers 1 with its shot.
		assertEquals("start", 5, other.send(5));
		phone.press(Phone.RIGHT_SOFT);
		assertSame("back does not leave an online duel", duel, phone.top());
		if (((Integer) other.answer.get(23)).intValue() == 0) {
			fireOnOwnTurn(duel);
			Phone.waitFor("own shot relayed", 20000, () -> other.send(5) == 1);
		}
		// Phase 4 is the opponent's turn; the second phone then sends its shot, and the duel must
		// replay it with exactly that angle.
		Phone.waitFor("opponent's turn", 20000, () -> Phone.number(duel, "phase") == 4);
		int angle = (int) (-10119778278L >> 8);
		other.send(5, 1, angle, 2, 700);
		Phone.waitFor("opponent's shot replayed", 10000, () -> ((int[]) Phone.get(duel, "lastShotAngle"))[1] == angle);
		// After the own shot the opponent's target health is zeroed, ending the game at phase 8;
		// the relayed final angle arrives as key 20, and the ranks in key 22 become "1" for the
		// first row and "-1" for guest2.
		fireOnOwnTurn(duel);
		((int[]) Phone.get(duel, "healthTarget"))[1] = 0;
		Phone.waitFor("game over", 20000, () -> Phone.number(duel, "phase") == 8);
		Phone.waitFor("own shot relayed", 5000, () -> other.send(5) == 1);
		assertEquals(((int[]) Phone.get(duel, "lastShotAngle"))[0], ((Integer) other.answer.get(20)).intValue());
		Phone.waitFor("ranks", 5000, () -> other.send(1) == 1 && ((String[]) ((List<?>) other.answer.get(22)).get(0))[1].equals("1"));
		assertArrayEquals(new String[]{"guest2", "-1"}, (String[]) ((List<?>) other.answer.get(22)).get(1));
	}

	private AlertScreen onlineTrainingOver() throws Exception {
		Phone.waitFor("found: training over", 10000, () -> phone.top() instanceof AlertScreen && phone.screen.overlayFor(phone.top()) instanceof DuelCanvas
				&& Phone.number((DuelCanvas) phone.screen.overlayFor(phone.top()), "gameMode") == 3);
		return (AlertScreen) phone.top();
	}

	@Test
	public void passedTurnIsPlayedByComputerAndOwnTimeRunsOut() throws Exception {
		// While no one else searches, the second phone's type 4 answers 2; after this phone has
		// joined, it answers 1.
		assertEquals(2, other.send(4));
		online(1);
		DuelCanvas duel = onlineDuel();
		assertEquals("found", 1, other.send(4));
		assertEquals(5, other.send(5));
		// If key 23 names the local player, this phone shoots once; the test then waits for the
		// computer to play the second phone's passed turn (phase 6 or 7) and for the local time to
		// run out into game over with alert 30.
		if (((Integer) other.answer.get(23)).intValue() == Phone.number(duel, "localPlayer")) {
			fireOnOwnTurn(duel);
		}
		Phone.waitFor("computer plays the passed turn", 30000, () -> Phone.number(duel, "phase") == 6 || Phone.number(duel, "phase") == 7);
		Phone.waitFor("own time runs out", 30000, () -> Phone.number(duel, "phase") == 8 && phone.top().screenId == 30);
	}

	@Test
	public void serverStoppingDuringSearchShowsNetworkError() throws Exception {
		online(1);
		Phone.waitFor("waiting", 5000, () -> phone.top().screenId == 31);
		// Stopping the server during the search makes the next request fail, which shows the
		// network error alert, id 32.
		server.stop(0);
		Phone.waitFor("network error", 10000, () -> phone.top().screenId == 32);
	}
}
