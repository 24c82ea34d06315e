/*
 * Tests duel rules by building a DuelCanvas directly, calling its tick by hand and editing its
 * internal arrays, fetched by field name, between calls. Shells are put straight into the
 * projectile list so each test decides where a shot passes: through a tank for damage and
 * umbrellas, over crates for bonuses, and through the plane for a dropped load. Each check reads
 * the duel's arrays or effects right after the ticks that should change them.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The rules of the duel, stepped frame by frame on a duel against the computer */
public class DuelRulesTest {
	private final Phone phone;
	private final DuelCanvas duel;
	private final Vector projectiles, effects;
	private final int[] tankX, tankY, health, umbrellas;

	public DuelRulesTest() throws Exception {
		phone = new Phone("duel.jad");
		duel = new DuelCanvas(4, 1, 7, 0, new String[]{"", ""}, new int[2]);
		// Setting controller lets the duel reach the phone's canvas without being pushed onto its
		// screen stack.
		duel.controller = phone.screen;
		duel.tick();
		// The arrays are fetched once, after a first tick; the tests then change these same arrays
		// and expect the duel to see it.
		projectiles = (Vector) Phone.get(duel, "projectiles");
		effects = (Vector) Phone.get(duel, "effects");
		tankX = (int[]) Phone.get(duel, "tankX");
		tankY = (int[]) Phone.get(duel, "tankY");
		health = (int[]) Phone.get(duel, "healthTarget");
		umbrellas = (int[]) Phone.get(duel, "umbrellas");
	}

	private void shell(int x, int y, long speedY) {
		// x and y are in 32.32 fixed point, index 2 is zero, index 3 is speedY and index 4 the
		// shell type, 1 here and 7 for the special shell checked later.
		projectiles.addElement(new long[]{(long) x << 32, (long) y << 32, 0L, speedY, 1L});
	}

	private boolean hasEffect(int kind) {
		for (int i = 0; i < effects.size(); ++i) {
			// Index 2 of an effect is its kind; these tests use 0 for crates, 3 for the umbrella
			// label and 4 for the plane's load.
			if (((int[]) effects.elementAt(i))[2] == kind) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void hitsDamageByHowCloseTheyPassAndUmbrellaTakesOne() throws Exception {
		// The shell starts 18 pixels above the tank's position and falls 1.0 per tick.
		shell(tankX[1], tankY[1] - 18, 1L << 32);
		duel.tick();
		// A shell through the tank's x takes all 100 health, while one 7 pixels off leaves 85 to
		// 89, so damage falls with distance.
		assertEquals("direct hit through the middle", 0, health[1]);
		health[1] = 100;
		shell(tankX[1] + 7, tankY[1] - 18, 1L << 32);
		duel.tick();
		assertTrue("grazing hit: " + health[1], health[1] >= 85 && health[1] <= 89);
		// With an umbrella the same hit shows label kind 3 and takes no health; the umbrella count
		// drops only after a render and one more tick.
		umbrellas[1] = 1;
		shell(tankX[1], tankY[1] - 18, 1L << 32);
		duel.tick();
		assertTrue("umbrella label", hasEffect(3));
		assertTrue("no damage under the umbrella", health[1] >= 85);
		// Rendered into a 128 x 127 image, the size the layouts in these screens assume.
		duel.renderFrame(Image.createImage(128, 127).getGraphics(), true);
		duel.tick();
		assertEquals("umbrella used up", 0, umbrellas[1]);
	}

	@Test
	public void shellTakesCrateBonusesAndFiresSpecialShellNext() throws Exception {
		for (int i = 0; i < 200 && ((Boolean) Phone.get(duel, "cratesFalling")).booleanValue(); ++i) {
			duel.tick();
		}
		// Crates are retyped to 7, 16 and 17 and each gets a still shell on it, so one tick
		// collects all three: a queued special shell, 50 health (40 to 90) and an umbrella.
		int[] types = {7, 16, 17};
		for (int i = 0, crate = 0; i < effects.size(); ++i) {
			int[] effect = (int[]) effects.elementAt(i);
			if (effect[2] == 0) {
				effect[3] = types[crate++];
				shell(effect[0], effect[1], 0L);
			}
		}
		health[0] = 40;
		duel.tick();
		int[][] abilities = (int[][]) Phone.get(duel, "abilities");
		assertArrayEquals("special shell queued", new int[]{7}, abilities[0]);
		assertEquals("repair", 90, health[0]);
		assertEquals("umbrella", 1, umbrellas[0]);
		projectiles.removeAllElements();
		((int[]) Phone.get(duel, "cooldowns"))[0] = 11;
		// After the cooldown is set to 11 and eight more ticks, player 0 has fired and the newest
		// projectile must have type 7.
		for (int i = 0; i < 8; ++i) {
			duel.tick();
		}
		assertEquals("fired next", 7L, ((long[]) projectiles.lastElement())[4]);
	}

	@Test
	public void planeHitDropsLoadThatMarksTheGround() throws Exception {
		Field planeX = DuelCanvas.class.getDeclaredField("planeX"), planeY = DuelCanvas.class.getDeclaredField("planeY");
		planeX.setAccessible(true);
		planeY.setAccessible(true);
		// The shell is placed 2 pixels right of the plane at the same height, so one tick hits it.
		planeX.setInt(duel, 120);
		planeY.setInt(duel, 10);
		shell(122, 10, 0L);
		duel.tick();
		int[] load = (int[]) effects.firstElement();
		assertEquals("load dropped", 4, load[2]);
		projectiles.removeAllElements();
		// Before the load lands the ground under its x is not grey 0x808080; once it has left the
		// effects list, it is.
		assertNotEquals(0x808080, groundPixel(load[0]));
		for (int i = 0; i < 100 && effects.contains(load); ++i) {
			duel.tick();
		}
		assertFalse("load landed", effects.contains(load));
		assertEquals("mark on the ground", 0x808080, groundPixel(load[0]));
	}

	/** The colour of the ground's surface just right of x */
	private int groundPixel(int x) throws Exception {
		Field ground = DuelCanvas.class.getDeclaredField("ground");
		ground.setAccessible(true);
		// ground is a static Image; getRGB reads one pixel one column right of x, on the row given
		// by landscapeHeight[x].
		int[] pixel = new int[1];
		((Image) ground.get(null)).getRGB(pixel, 0, 1, x + 1, ((byte[]) Phone.get(duel, "landscapeHeight"))[x], 1, 1);
		return pixel[0] & 0xFFFFFF;
	}
}
