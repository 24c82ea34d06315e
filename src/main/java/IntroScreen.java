/*
 * Runs the game's front end: a timed intro animation, a press-to-start screen with falling sprite
 * particles, the main menu, and the online flows that use network requests. The constructor pushes
 * intro screen 1 over base screen 2. paintScreen draws whichever screen is current, and the intro
 * timeline depends on how far currentTime is past splashStart. Menu choices arrive in
 * handleMenuAction and key presses in onKeyAction, and both open screens or build NetRequest
 * objects. onNetResponse reads the replies. For the match search, refresh resends pendingRequest
 * whenever more than syncThreshold milliseconds have passed since lastSync, and the state field
 * decides whether search replies are acted on.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class IntroScreen
extends GameCanvas {
    private Image logoImage;
    /**
     * Each element is a long[5] particle, created and removed only in the screen-2 branch of
     * paintScreen, so the list is bounded there to about ten entries.
     */
    private Vector particles = new Vector();
    private int frameCount;
    /**
     * One row per intro bar: x, y, and a 0..255 intensity. Some phases write only some columns, so
     * later phases reuse values that earlier phases left behind.
     */
    private final int[][] barLayout = new int[5][3];
    /**
     * Time origin for the intro timeline and for the press-to-start timers. The intro's end resets
     * it to the current time, and leaving screen 2 sets it to Long.MAX_VALUE so those timers stay
     * below their thresholds.
     */
    private long splashStart;
    private Image barImage;
    public static Image splashImage;
    private boolean connected;
    /**
     * Milliseconds refresh waits between sends of pendingRequest. Integer.MAX_VALUE disables
     * polling, and 0 sends on the next refresh after any time has passed.
     */
    private int syncThreshold = Integer.MAX_VALUE;
    private long lastSync;
    private NetRequest pendingRequest;
    /**
     * Match-search state: 1 while the first search reply is awaited, 2 once the waiting alert is
     * shown, 3 during a practice game, and 0 when type-4 replies are ignored.
     */
    private int state = 0;
    /**
     * Profile bytes kept in the record store. When they are present, the main menu gets the extra
     * profile entry and outgoing requests carry them.
     */
    private byte[] profileData;
    private MenuList mainMenu;
    private static final int[] noRanks = new int[2];
    /**
     * Makes the post-game alert appear only on the first game started from this instance.
     */
    private boolean profileShown;
    private final Command backCommand = new Command("", Command.SCREEN, 1);
    private final Command exitCommand = new Command("", Command.SCREEN, 2);

    public IntroScreen(MIDlet midlet) {
        super(midlet, new GameBase(2));
        this.setCommandListener(new CommandListener(){
            public final void commandAction(Command command, Displayable displayable) {
                // Both soft commands are turned into key codes, so command handling goes through
                // the same keyPressed path as hardware keys.
                keyPressed(command == backCommand ? -6 : -7);
            }
        });
        this.addCommand(this.backCommand);
        this.addCommand(this.exitCommand);
        // Screen 1 (the intro) is pushed over the base screen 2 passed to the superclass, so
        // closing the intro reveals the press-to-start screen.
        this.showScreen(this.currentScreen(), new GameBase(1), false);
        this.refreshLayout();
        String profiles;
        // Full-screen mode is only requested when the device reports MIDP-2.0, because
        // setFullScreenMode is a MIDP 2.0 call.
        if ((profiles = System.getProperty("microedition.profiles")) != null && profiles.indexOf("MIDP-2.0") >= 0) {
            this.enterFullScreen();
        }
        this.logoImage = GameBase.loadImage("/logo.png");
        this.barImage = GameBase.loadImage("");
        splashImage = GameBase.loadImage("/splash.png");
        // A logo of any other size is centred (anchor 3) onto a 128x127 image, so the strip
        // drawing below can assume those exact bounds.
        if (this.logoImage.getWidth() != 128 || this.logoImage.getHeight() != 127) {
            Image image = Image.createImage(128, 127);
            image.getGraphics().drawImage(this.logoImage, 64, 63, 3);
            this.logoImage = image;
        }
        this.profileData = GameCanvas.loadRecord("8172");
        // The timeline starts 500 ms in the future, so elapsed is negative at first and the intro
        // shows black for half a second.
        long start = System.currentTimeMillis() + 500L;
        this.splashStart = start;
        this.lastSync = start;
        this.currentTime = start;
    }

    private void enterFullScreen() {
        this.setFullScreenMode(true);
    }

    /**
     * Draws one frame for gameBase. Screen 1 runs the intro timeline, screen 2 draws the splash
     * with its prompt or particles, and other screens draw over the splash and an optional screen
     * underneath.
     */
    public final void paintScreen(Graphics graphics, GameBase gameBase) {
        graphics.setClip(0, 0, 128, 127);
        graphics.setFont(GameBase.font);
        if (gameBase.screenId == 1) {
            int elapsed = (int)(this.currentTime - this.splashStart);
            boolean drawBars = false;
            boolean drawBlocks = false;
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 127);
            // Intro timeline in ms of elapsed: 0–2048 logo slides in, to 5000 logo holds, to 7048
            // logo slides out, to 8072 fade, to 10272 bars drop, to 13872 grid sweep, to 15920
            // bars leave, then the splash slides in, and at 17968 the intro closes.
            if (elapsed >= 0) {
                if (elapsed < 2048) {
                    // Phase 4096..8192 makes sineOffset fall from 128 to 0. Alternate 10-pixel
                    // strips start 128 px apart, left and right, and come together.
                    int shift = IntroScreen.sineOffset(128L, 4096L + (elapsed << 1));
                    for (int i = 0; i < 127; i += 10) {
                        GameBase.drawRegion(graphics, this.logoImage, 0, i, 128, Math.min(10, 127 - i), 0, i % 20 == 0 ? -shift : shift, i, 20);
                    }
                } else if (elapsed < 5000) {
                    graphics.drawImage(this.logoImage, 0, 0, 20);
                } else if (elapsed < 7048) {
                    graphics.setColor(0xFFFFFF);
                    graphics.drawString("", 64, 63, 65);
                    // Phase runs 0..4096, so the offset grows from 0 to 127. Alternate 10-pixel
                    // columns slide up and down out of view.
                    int shift = IntroScreen.sineOffset(127L, elapsed - 5000 << 1);
                    for (int i = 0; i < 128; i += 10) {
                        GameBase.drawRegion(graphics, this.logoImage, i, 0, Math.min(10, 128 - i), 127, 0, i, i % 20 == 0 ? -shift : shift, 20);
                    }
                } else if (elapsed < 8072) {
                    // Over 1024 ms shade drops from 255 to 0: at elapsed 7048 it is 255, and at
                    // 8060 it is 255 - 253 = 2. The text fades to black while the bar box uses the
                    // inverse and brightens.
                    int shade = 255 - (elapsed - 7048 >> 2);
                    graphics.setColor(shade << 16 | shade << 8 | shade);
                    graphics.drawString("", 64, 63, 65);
                    shade = 255 - shade;
                    graphics.setColor(shade << 16 | shade << 8 | shade);
                    graphics.fillRect(14, 103, 100, 20);
                    GameBase.drawRegion(graphics, this.barImage, 0, 20, 100, 20, 0, 14, 103, 20);
                } else if (elapsed < 10272) {
                    for (int i = 0; i < 5; ++i) {
                        this.barLayout[i][0] = 14;
                        // The clamped phase runs 6144..8192, and each bar starts 300 ms after the
                        // previous one by the index term. Its offset falls from about half of 190
                        // to 0, so each bar drops down to y = 63.
                        this.barLayout[i][1] = 63 - IntroScreen.sineOffset(190L, 6144L + Math.max(Math.min(-8072 + elapsed + 300 * i, 2048L), 0L));
                        // Intensity starts rising 1200 ms after the drop begins, at a quarter of a
                        // step per ms. Bar 0 reaches 255 only at elapsed 10292, so it is just
                        // short of full when this phase ends at 10272.
                        this.barLayout[i][2] = Math.max(Math.min(255, -9272 + elapsed + 300 * i >> 2), 0);
                    }
                    drawBars = true;
                    drawBlocks = true;
                    GameBase.drawRegion(graphics, this.barImage, 0, 0, 100, 20, 0, 14, 103, 20);
                } else if (elapsed < 13872) {
                    // A 12x10 grid of 10x10 cells covering x 14..113 and y 3..122. Rows 0–9 keep
                    // full red and only their green/blue shade varies.
                    for (int i = 0; i < 12; ++i) {
                        for (int j = 0; j < 10; ++j) {
                            int shade = 0;
                            // Before 12072 only rows 0–9 are shaded, and after it only rows 10–11.
                            // The band's diagonal position is |elapsed−12072|/32 − 14, and a cell
                            // at diagonal distance d gets shade 255 − 16·d, clamped at 0.
                            if ((elapsed < 12072) ^ (i > 9)) {
                                shade = Math.max(0, 255 - (Math.abs((j << 1) + i - (Math.abs(-12072 + elapsed >> 5) - 14)) << 4));
                            }
                            graphics.setColor((i < 10 ? 255 : shade) << 16 | shade << 8 | shade);
                            graphics.fillRect(14 + j * 20 / 2, 3 + i * 10, 10, 10);
                        }
                    }
                    drawBlocks = true;
                    GameBase.drawRegion(graphics, this.barImage, 0, 0, 100, 20, 0, 14, 103, 20);
                } else if (elapsed < 15920) {
                    for (int i = 0; i < 5; ++i) {
                        // Phase 0..4096 moves each bar 0..228 px, even bars right and odd bars
                        // left, each 150 ms after the previous one. The y values stay as the drop
                        // phase left them.
                        this.barLayout[i][0] = 14 + ((i & 1) == 0 ? 1 : -1) * IntroScreen.sineOffset(228L, Math.max(-13872 + elapsed - 150 * i << 1, 0));
                        this.barLayout[i][2] = Math.max(Math.min(255, 15920 - elapsed + 150 * i >> 3), 0);
                    }
                    drawBars = true;
                    drawBlocks = true;
                    // The box behind the bar image fades from white to black over the last 1020 ms
                    // of this phase, at a quarter shade per ms.
                    int shade = Math.min(255, 15920 - elapsed >> 2);
                    graphics.setColor(shade << 16 | shade << 8 | shade);
                    graphics.fillRect(14, 103, 100, 20);
                    GameBase.drawRegion(graphics, this.barImage, 0, 20, 100, 20, 0, 14, 103, 20);
                } else {
                    // Same slide-in curve as the logo's first phase, applied to the splash image
                    // centred on the 128x127 area.
                    int shift = IntroScreen.sineOffset(128L, 4096L + (-15920 + elapsed << 1));
                    for (int i = 0; i < splashImage.getHeight(); i += 10) {
                        GameBase.drawRegion(graphics, splashImage, 0, i, splashImage.getWidth(), Math.min(10, splashImage.getHeight() - i), 0, (128 - splashImage.getWidth() >> 1) + (i % 20 == 0 ? -shift : shift), (127 - splashImage.getHeight() >> 1) + i, 20);
                    }
                    // After the slide-in's 2048 ms the intro ends. Clearing the logo and bar
                    // images frees them, and splashStart restarts the timers for screen 2.
                    if (elapsed >= 17968) {
                        this.closeScreen(gameBase);
                        this.refreshLayout();
                        this.logoImage = null;
                        this.barImage = null;
                        this.splashStart = this.currentTime;
                        return;
                    }
                }
            }
            // Five 100x20 red bars stacked 20 px apart, drawn 60 px above to 20 px below each
            // row's y, with red set to that row's intensity.
            if (drawBars) {
                graphics.setColor(this.barLayout[0][2] << 16);
                graphics.fillRect(this.barLayout[0][0], this.barLayout[0][1] - 60, 100, 20);
                graphics.setColor(this.barLayout[1][2] << 16);
                graphics.fillRect(this.barLayout[1][0], this.barLayout[1][1] - 40, 100, 20);
                graphics.setColor(this.barLayout[2][2] << 16);
                graphics.fillRect(this.barLayout[2][0], this.barLayout[2][1] - 20, 100, 20);
                graphics.setColor(this.barLayout[3][2] << 16);
                graphics.fillRect(this.barLayout[3][0], this.barLayout[3][1], 100, 20);
                graphics.setColor(this.barLayout[4][2] << 16);
                graphics.fillRect(this.barLayout[4][0], this.barLayout[4][1] + 20, 100, 20);
            }
            // Grey blocks drawn inside the bars with the same per-row intensity. Row 3 has three
            // pieces, one of them only 10 px tall.
            if (drawBlocks) {
                int shade = this.barLayout[0][2];
                graphics.setColor(shade << 16 | shade << 8 | shade);
                graphics.fillRect(this.barLayout[0][0] + 40, this.barLayout[0][1] - 60, 20, 20);
                shade = this.barLayout[1][2];
                graphics.setColor(shade << 16 | shade << 8 | shade);
                graphics.fillRect(this.barLayout[1][0] + 20, this.barLayout[1][1] - 40, 60, 20);
                shade = this.barLayout[2][2];
                graphics.setColor(shade << 16 | shade << 8 | shade);
                graphics.fillRect(this.barLayout[2][0] + 40, this.barLayout[2][1] - 20, 20, 20);
                shade = this.barLayout[3][2];
                graphics.setColor(shade << 16 | shade << 8 | shade);
                graphics.fillRect(this.barLayout[3][0] + 20, this.barLayout[3][1], 20, 20);
                graphics.fillRect(this.barLayout[3][0] + 40, this.barLayout[3][1], 20, 10);
                graphics.fillRect(this.barLayout[3][0] + 60, this.barLayout[3][1], 20, 20);
            }
            return;
        }
        // Every screen except 0, 1 and 4 gets the splash as background, with black borders when
        // the image is smaller than 128x127.
        if (gameBase.screenId != 4 && gameBase.screenId != 1 && gameBase.screenId != 0) {
            // splashImage is static and may be null, so screens 2 and 3 load it again before
            // drawing.
            if ((gameBase.screenId == 3 || gameBase.screenId == 2) && splashImage == null) {
                splashImage = GameBase.loadImage("/splash.png");
            }
            if (splashImage != null) {
                if (splashImage.getWidth() < 128 || splashImage.getHeight() < 127) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, 127);
                }
                graphics.drawImage(splashImage, 64, 63, 3);
            }
        }
        if (gameBase.screenId == 2) {
            // The splash shows alone for 8 s, the blinking prompt follows until 16 s, and then
            // particles take over.
            if (this.currentTime - this.splashStart < 8000L) {
                return;
            }
            if (this.currentTime - this.splashStart < 16000L) {
                int width = GameBase.font.stringWidth("Бросок для начала");
                graphics.setColor(0);
                // The black box starts 5 px left of the centred text, (128 − width)/2 − 5, and is
                // 10 px wider than the text.
                graphics.fillRect(118 - width >> 1, 125 - GameBase.lineHeight, width + 10, GameBase.lineHeight + 2);
                // (time/2) & 510 steps 0..510 in 1024 ms, so the shade runs 255 → 1 → 255 as a
                // triangle wave that blinks the prompt.
                int shade = Math.abs(255 - ((int)this.currentTime >> 1 & 0x1FE));
                graphics.setColor(shade << 16 | shade << 8 | shade);
                graphics.drawString("Бросок для начала", 128 - width >> 1, 127 - GameBase.lineHeight, 20);
                return;
            }
            AssetLoader.load();
            int i = 0;
            while (i < this.particles.size()) {
                // particle: x, y (32.32 fixed point), dx, dy, base frame
                long[] particle = (long[])this.particles.elementAt(i);
                // The frame is the particle's base plus a 0..2 cycle. The cycle is offset by list
                // index and advances every two painted frames.
                GameBase.drawSprite(graphics, AssetLoader.spriteImage, AssetLoader.spriteData, (int)particle[4] + (this.frameCount + i >> 1) % 3, (int)(particle[0] >> 32), (int)(particle[1] >> 32), 0, 20);
                // The particle is drawn before it moves. Gravity adds 0x40000000, a quarter pixel
                // per frame, to dy on each frame.
                particle[0] = particle[0] + particle[2];
                particle[3] = particle[3] + 0x40000000L;
                // 631360192512 is 147 << 32, so a particle is dropped once it falls 20 px below
                // the 127-px area. The decrement keeps the loop index on the element that moved
                // into this slot.
                if ((particle[1] = particle[1] + particle[3]) > 631360192512L) {
                    this.particles.removeElementAt(i--);
                }
                ++i;
            }
            if (this.particles.size() < 10 && (GameBase.random.nextInt() & 3) == 0) {
                // New particles start at (64, 127) in 32.32 form. dx is −1..1 px per frame, dy is
                // −(25..37)/4 px per frame upward, and the base frame is 1, 4, 7, 10 or 13. At
                // most one spawns per frame, with 1/4 chance.
                this.particles.addElement(new long[]{274877906944L, 545460846592L, (GameBase.random.nextLong() >>> 31) - 4294967296L, -(long)((GameBase.random.nextInt() >>> 1) % 13 + 25) << 30, (GameBase.random.nextInt() >>> 1) % 5 * 3 + 1});
            }
            return;
        }
        // The screen below is drawn first, without focus, when the current screen is a NetRequest
        // or the one below is a DuelCanvas. That keeps the game or previous screen visible behind
        // it.
        GameBase below = this.overlayFor(gameBase);
        if (gameBase instanceof NetRequest && below != null) {
            below.renderFrame(graphics, false);
        }
        if (below != null && below instanceof DuelCanvas) {
            below.renderFrame(graphics, false);
        }
        // The clip is reset because the screen below may have changed it.
        graphics.setClip(0, 0, 128, 127);
        gameBase.renderFrame(graphics, true);
        ++this.frameCount;
    }

    // Fixed-point cosine easing used by the intro animation.
    private static int sineOffset(long amplitude, long phase) {
        // 4096 phase units are half a cycle: phase 0 gives 0, 4096 gives amplitude, and 8192 gives
        // about 0. Negative angles are folded by absolute value, and the second half-cycle is
        // mirrored onto the first.
        long angle;
        long folded;
        if ((angle = 13493037704L * phase >> 12) < 0L) {
            folded = -angle % 26986075409L;
        } else {
            folded = angle % 26986075409L;
        }
        // Past the quarter point the polynomial is evaluated on the distance to the half-cycle
        // point with its constant term negated. That keeps the series argument small in both
        // branches.
        if (folded > 13493037704L) {
            folded = 26986075409L - folded;
        }
        if (folded > 6746518852L) {
            long x;
            long square = (x = 13493037704L - folded >> 2) * x >> 30;
            return (int)(amplitude + (-amplitude * (-4294967296L - (((((((((square * 37L >> 27) + 106522L) * square >> 30) - 5965232L) * square
                    >> 30) + 178956970L) * square >> 30) - 2147483648L) * square >> 30)) + 2147483648L >> 32) >> 1);
        }
        long x = folded >> 2;
        long square = x * x >> 30;
        // The polynomial gives c with 1.0 as 2^32. The result is amplitude·(1 − c)/2, rounded by
        // the added 2^31 before the 32-bit shift.
        return (int)(amplitude + (-amplitude * (4294967296L + (((((((((square * 37L >> 27) + 106522L) * square >> 30) - 5965232L) * square >> 30)
                + 178956970L) * square >> 30) - 2147483648L) * square >> 30)) + 2147483648L >> 32) >> 1);
    }

    /**
     * Intro and press-to-start screens (ids up to 2) are repainted synchronously and return 0.
     * Other screens ask for the next call after 100 and handle the match-search poll.
     */
    public final int refresh(GameBase gameBase) {
        if (gameBase.screenId <= 2) {
            this.repaint();
            this.serviceRepaints();
            return 0;
        }
        // A poll needs both a pending request and an elapsed interval. The threshold is then
        // disabled until the next reply sets it again.
        if (this.currentTime - this.lastSync > this.syncThreshold && this.pendingRequest != null) {
            this.syncThreshold = Integer.MAX_VALUE;
            this.sendRequest(gameBase, this.pendingRequest);
            // The sent request is replaced with a fresh one of the same type, so the next poll has
            // an unsent object.
            this.pendingRequest = new NetRequest(this.pendingRequest.type, gameBase, true);
            this.lastSync = this.currentTime;
        }
        return 100;
    }

    /**
     * Handles keys per screen: alerts 41–43 open an online mode, keys other than 6 skip the intro
     * or leave the prompt, and key 4 closes or cancels.
     */
    public final void onKeyAction(int key, GameBase gameBase) throws IOException, Exception {
        // Alerts 41–43 are the network-permission alerts built as 40 + menu index, so confirming
        // one opens mode 1, 2 or 3.
        if (gameBase.screenId >= 41 && gameBase.screenId <= 43) {
            this.openMode(gameBase, gameBase.screenId - 40);
            this.closeScreen(gameBase);
        }
        // Skipping the intro sets the same state as its natural end, so screen 2's timers start
        // from now.
        if (gameBase.screenId == 1 && key != 6) {
            this.splashStart = this.currentTime;
            this.logoImage = null;
            this.barImage = null;
            this.closeScreen(gameBase);
        }
        // Long.MAX_VALUE makes currentTime − splashStart negative, so if screen 2 is painted again
        // it shows only the splash.
        if (gameBase.screenId == 2 && key != 6) {
            this.splashStart = Long.MAX_VALUE;
            this.showScreen(gameBase, this.buildMainMenu(), true);
            return;
        }
        // On the search-wait alert (31), key 4 acts like choosing its second button, which sends
        // the cancel flag.
        if (key == 4) {
            if (gameBase.screenId == 31) {
                this.handleMenuAction(gameBase, 1, null);
                return;
            }
            this.closeScreen(gameBase);
        }
    }

    /**
     * Six entries, or seven when profile data exists, with the profile entry inserted at index 2.
     */
    private MenuList buildMainMenu() {
        Vector vector = toVector(new Object[]{"", "", "", "", "", ""});
        if (this.profileData != null) {
            vector.insertElementAt("Изменить профиль", 2);
        }
        this.mainMenu = new MenuList(3, "Основное меню", vector);
        return this.mainMenu;
    }

    /**
     * Dispatches a menu or alert choice by the id of the screen it came from.
     */
    public final void handleMenuAction(GameBase gameBase, int index, Object item) throws IOException {
        if (gameBase.screenId == 31) {
            // Choosing the first button starts a practice duel (state 3) while the search
            // continues, and the match reply can then interrupt it.
            if (index == 0) {
                this.state = 3;
                this.showScreen(gameBase, new DuelCanvas(4, 0, GameBase.random.nextInt(), 0, new String[]{"", ""}, noRanks), false);
                if (!this.profileShown) {
                    this.showScreen(null, new AlertScreen(30, "", ""), false);
                    this.profileShown = true;
                    return;
                }
            } else {
                // Field 20 = 1 is sent on the pending request, and the threshold of 0 makes the
                // next refresh send it again.
                this.pendingRequest.putInt(20, 1);
                this.pendingRequest.send();
                this.syncThreshold = 0;
            }
            return;
        }
        if (item == MenuList.BACK) {
            this.closeScreen(gameBase);
            return;
        }
        if (gameBase.screenId == 3) {
            // without the profile entry the menu is one shorter
            if (((MenuList)gameBase).items.size() == 6 && index > 1) {
                ++index;
            }
            // The indices follow the seven-entry layout: 0 game type, 1–3 online modes, 4–5
            // alerts, 6 exit. Index 2 is reachable only when the profile entry exists.
            switch (index) {
                case 0: {
                    this.showScreen(gameBase, new MenuList(5, "", IntroScreen.toVector(new String[]{"Один игрок", "Два игрока", MenuList.BACK})), false);
                    break;
                }
                case 1: 
                case 2: 
                case 3: {
                    if (!this.connected) {
                        // Without a successful reply so far, a persistent alert with id 40 + index
                        // is shown first. onKeyAction opens the mode from that alert.
                        AlertScreen alertScreen = new AlertScreen(40 + index, "Режим онлайн", "Требуется загрузка данных. Разрешите доступ к сети.");
                        alertScreen.persistent = true;
                        this.showScreen(gameBase, alertScreen, false);
                        break;
                    }
                    this.openMode(gameBase, index);
                    break;
                }
                case 4: {
                    this.showScreen(gameBase, new AlertScreen(30, "", ""), false);
                    break;
                }
                case 5: {
                    this.showScreen(gameBase, new AlertScreen(30, "", ""), false);
                    break;
                }
                case 6: {
                    this.exitGame();
                    break;
                }
            }
            return;
        }
        // Screen 5 is the one/two-player menu. For one player, a coin flip picks the starting
        // player 0 or 1.
        if (gameBase.screenId == 5) {
            this.closeScreen(gameBase);
            if (index == 0) {
                if ((GameBase.random.nextInt() & 1) == 0) {
                    this.showScreen(gameBase, new DuelCanvas(4, 1, GameBase.random.nextInt(), 0, new String[]{"", ""}, noRanks), false);
                } else {
                    this.showScreen(gameBase, new DuelCanvas(4, 1, GameBase.random.nextInt(), 1, new String[]{"", ""}, noRanks), false);
                }
            } else {
                this.showScreen(gameBase, new DuelCanvas(4, 2, GameBase.random.nextInt(), 0, new String[]{"", ""}, noRanks), false);
            }
            if (!this.profileShown) {
                this.showScreen(null, new AlertScreen(30, "", ""), false);
                this.profileShown = true;
            }
        } else {
            // Screen 6 is the profile alert from a type-2 reply. Its first button opens form 7,
            // and any other opens form 8 with the same two input items.
            if (gameBase.screenId == 6) {
                this.closeScreen(gameBase);
                Vector vector = new Vector();
                vector.addElement(new MenuItem("", null, 14));
                vector.addElement(new MenuItem("", null, 14));
                vector.addElement("");
                vector.addElement(MenuList.BACK);
                if (index == 0) {
                    this.showScreen(gameBase, new MenuList(7, "", vector), false);
                    return;
                }
                this.showScreen(gameBase, new MenuList(8, "Сменить учетную запись", vector), false);
                return;
            }
            if (gameBase.screenId == 7 || gameBase.screenId == 8) {
                MenuList menuList = (MenuList)gameBase;
                NetRequest netRequest = new NetRequest(3, gameBase);
                // Field 1 records which form was submitted, and fields 2 and 3 carry the two
                // entered values. Type-3 replies with status 1 close the form.
                netRequest.putInt(1, gameBase.screenId == 7 ? 0 : 1);
                netRequest.putString(2, menuList.itemAt(0).value.toString());
                netRequest.putString(3, menuList.itemAt(1).value.toString());
                this.sendRequest(gameBase, netRequest);
                return;
            }
            // Screen 9 lists the items from a type-1 reply, and choosing one shows its title and
            // summary.
            if (gameBase.screenId == 9) {
                MenuItem menuItem = (MenuItem)item;
                this.showScreen(gameBase, new AlertScreen(30, menuItem.title, menuItem.summary()), false);
            }
        }
    }

    /**
     * Modes 2 and 3 send one request straight away. Mode 1 stores a type-4 request and lets
     * refresh poll it, starting state 1.
     */
    private void openMode(GameBase gameBase, int mode) {
        switch (mode) {
            case 1: {
                this.pendingRequest = new NetRequest(4, gameBase, false);
                // Device and profile details are attached only until a first reply succeeds.
                if (!this.connected) {
                    this.fillRequestInfo(this.pendingRequest);
                }
                this.state = 1;
                this.syncThreshold = 0;
                return;
            }
            case 2: {
                NetRequest netRequest = new NetRequest(2, gameBase);
                if (!this.connected) {
                    this.fillRequestInfo(netRequest);
                }
                this.sendRequest(gameBase, netRequest);
                return;
            }
            case 3: {
                NetRequest netRequest = new NetRequest(1, gameBase);
                if (!this.connected) {
                    this.fillRequestInfo(netRequest);
                }
                this.sendRequest(gameBase, netRequest);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * A successful reply marks the session connected, stores any returned profile, then acts by
     * request type. Any failure becomes an error alert naming the type.
     */
    public final void onNetResponse(GameBase gameBase, NetRequest netRequest, Throwable throwable) throws IOException, Exception {
        if (throwable == null) {
            this.connected = true;
            // New profile bytes from any of the four types are saved to the record store, and the
            // main menu is rebuilt so the profile entry appears.
            if (netRequest.type == 1 || netRequest.type == 2 || netRequest.type == 3 || netRequest.type == 4) {
                this.profileData = netRequest.getBytes(20);
                if (this.profileData != null) {
                    GameCanvas.saveRecord("8172", this.profileData);
                    // Arguments are evaluated left to right, so the old menu is passed as the
                    // screen to replace before the field points at the new one.
                    this.replaceScreen(this.mainMenu, this.mainMenu = this.buildMainMenu());
                    this.refreshLayout();
                }
            }
            switch (netRequest.type) {
                case 1: {
                    Vector vector = netRequest.getList(22);
                    // A single result is shown directly as an alert, and several results become
                    // list screen 9 with a back entry.
                    if (vector.size() == 1) {
                        MenuItem menuItem = (MenuItem)vector.firstElement();
                        this.showScreen(gameBase, new AlertScreen(30, menuItem.title, menuItem.summary()), false);
                        break;
                    }
                    vector.addElement(MenuList.BACK);
                    this.showScreen(gameBase, new MenuList(9, "", vector), false);
                    break;
                }
                case 2: {
                    String[] buttons = new String[]{"", "", MenuList.BACK};
                    this.showScreen(gameBase, new AlertScreen(6, "Изменить профиль", netRequest.getString(24) + "\f" + "", buttons), false);
                    break;
                }
                case 3: {
                    if (netRequest.status != 1) break;
                    this.closeScreen(gameBase);
                    break;
                }
                case 4: {
                    // State 0 means the search was finished or abandoned, so late type-4 replies
                    // are ignored.
                    if (this.state == 0) break;
                    switch (netRequest.status) {
                        case 1: {
                            // Screens above the main menu, including the waiting alert or practice
                            // duel, are closed under the duel lock before the online duel starts.
                            synchronized (DuelCanvas.lock) {
                                this.closeScreensAbove(this.mainMenu);
                                int levelSeed = netRequest.getInt(24, 0);
                                int player = netRequest.getInt(23, 0);
                                Vector names = netRequest.getList(21);
                                Vector ranks = netRequest.getList(22);
                                DuelCanvas duelCanvas = new DuelCanvas(4, 3, levelSeed, player, new String[]{(String)names.elementAt(0), (String)names.elementAt(1)}, new int[]{(Integer)ranks.elementAt(0), (Integer)ranks.elementAt(1)});
                                this.showScreen(gameBase, duelCanvas, false);
                                // During practice, a 3000-value alert is shown over the new duel.
                                // The argument order matches the other AlertScreen calls with a
                                // trailing number.
                                if (this.state == 3) {
                                    this.showScreen(duelCanvas, new AlertScreen(30, "Тренировка окончена", "Соперник готов к игре.\n\nОнлайновая игра...", null, 3000), false);
                                }
                                this.state = 0;
                                break;
                            }
                        }
                        case 2: {
                            // Status 2 means keep waiting: only the first such reply shows the
                            // wait alert. Each one sets the poll interval from field 21 times 1024
                            // ms, or 5120 ms by default.
                            if (this.state == 1) {
                                this.state = 2;
                                AlertScreen alertScreen = new AlertScreen(31, "Играть онлайн", "", new String[]{"", ""});
                                alertScreen.persistent = true;
                                this.showScreen(gameBase, alertScreen, false);
                            }
                            this.syncThreshold = netRequest.getInt(21, 5) << 10;
                            break;
                        }
                        // Statuses 3 and 4 end the search and return to the main menu.
                        case 3: 
                        case 4: {
                            this.closeScreensAbove(this.mainMenu);
                            this.state = 0;
                            break;
                        }
                    }
                    break;
                }
            }
            return;
        }
        this.showError("net(" + netRequest.type + ")", gameBase, "Ошибка сети!", throwable, false);
    }

    /**
     * Builds an alert with id 32. It either replaces gameBase or is pushed over it, depending on
     * replace.
     */
    public final void showError(String label, GameBase gameBase, String title, Throwable throwable, boolean replace) {
        String details = "";
        if (throwable != null) {
            String text = throwable.toString();
            // exception class name without its package
            String name = text.substring(text.lastIndexOf('.', text.indexOf(':') < 0 ? text.length() : text.indexOf(':')) + 1);
            // For names starting with "Run", the message is shown instead of the class name.
            if (name.startsWith("Run")) {
                name = throwable.getMessage();
            }
            // For I/O failures the label is replaced by the operator-problem text plus any
            // message, and the class name is left out.
            if (throwable instanceof IOException) {
                details = "";
                label = "Проблема оператора" + (throwable.getMessage() == null ? "" : ":\n" + throwable.getMessage());
            } else {
                details = name + "\n\n";
            }
        }
        // The body ends with the screen id and the MIDlet-Version property. That property may be
        // null, which concatenation writes as "null".
        AlertScreen alertScreen = new AlertScreen(32, title == null ? "" : title, label + "\n\n" + details + "" + gameBase.screenId + "" + this.midlet.getAppProperty("MIDlet-Version"));
        if (replace) {
            this.replaceScreen(gameBase, alertScreen);
            return;
        }
        this.showScreen(gameBase, alertScreen, false);
    }

    /**
     * Copies the array into a Vector in order. An empty array gives an empty Vector.
     */
    private static Vector toVector(Object[] items) {
        Vector vector = new Vector(items.length);
        int i = 0;
        while (i < items.length) {
            vector.addElement(items[i]);
            ++i;
        }
        return vector;
    }

    /**
     * Fills the device-information fields 1–11 of a request. Fields whose property is missing are
     * left unset.
     */
    private void fillRequestInfo(NetRequest netRequest) {
        if (this.profileData != null) {
            netRequest.putBytes(1, this.profileData);
        }
        netRequest.putString(2, "1.1.0");
        netRequest.putInt(3, 2);
        netRequest.putInt(4, 30);
        netRequest.putInt(5, 2);
        netRequest.putString(6, "");
        String platform = System.getProperty("microedition.platform");
        if (platform != null) {
            netRequest.putString(7, platform);
        }
        // The three property names are tried in order, and each one found is put under field 8.
        String[] imeiKeys = new String[]{"com.siemens.IMEI", "com.sonyericsson.IMEI", "com.sonyericsson.imei"};
        int i = 0;
        while (i < imeiKeys.length) {
            String imei;
            if ((imei = System.getProperty(imeiKeys[i])) != null) {
                netRequest.putString(8, imei);
            }
            ++i;
        }
        String info;
        if ((info = this.midlet.getAppProperty("INFO")) != null) {
            netRequest.putString(10, info);
        }
        String partner;
        if ((partner = this.midlet.getAppProperty("Partner")) != null) {
            netRequest.putString(11, partner);
        }
    }
}
