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
    private Vector particles = new Vector();
    private int frameCount;
    private final int[][] barLayout = new int[5][3];
    private long splashStart;
    private Image barImage;
    public static Image splashImage;
    private boolean connected;
    private int syncThreshold = Integer.MAX_VALUE;
    private long lastSync;
    private NetRequest pendingRequest;
    private int state = 0;
    private byte[] profileData;
    private MenuList currentMenu;
    private static final int[] emptyArgs = new int[2];
    private boolean profileShown;
    private final Command backCommand = new Command("", 1, 1);
    private final Command exitCommand = new Command("", 1, 2);

    public IntroScreen(MIDlet dlet) {
        super(dlet, new GameBase(2));
        this.setCommandListener(new CommandListener(){
            public final void commandAction(Command command, Displayable displayable) {
                keyPressed(command == backCommand ? -6 : -7);
            }
        });
        this.addCommand(this.backCommand);
        this.addCommand(this.exitCommand);
        this.showScreen(this.currentScreen(), new GameBase(1), false);
        this.refreshLayout();
        String string;
        if ((string = System.getProperty("microedition.profiles")) != null && string.indexOf("MIDP-2.0") >= 0) {
            this.enterFullScreen();
        }
        this.logoImage = GameBase.loadImage("/logo.png");
        this.barImage = GameBase.loadImage("");
        splashImage = GameBase.loadImage("/splash.png");
        if (this.logoImage.getWidth() != 128 || this.logoImage.getHeight() != 127) {
            Image image;
            (image = Image.createImage(128, 127)).getGraphics().drawImage(this.logoImage, 64, 63, 3);
            this.logoImage = image;
        }
        this.profileData = GameCanvas.loadRecord("8172");
        long l = System.currentTimeMillis() + 500L;
        this.splashStart = l;
        this.lastSync = l;
        this.currentTime = l;
    }

    private void enterFullScreen() {
        this.setFullScreenMode(true);
    }

    public final void paintScreen(Graphics graphics, GameBase gameBase) {
        int n;
        graphics.setClip(0, 0, 128, 127);
        graphics.setFont(GameBase.font);
        if (gameBase.screenId == 1) {
            n = (int)(this.currentTime - this.splashStart);
            int n2 = 0;
            int n3 = 0;
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 127);
            if (n >= 0) {
                if (n < 2048L) {
                    int n4 = IntroScreen.sineOffset(128L, 4096L + ((long)n << 1));
                    for (int i = 0; i < 127; i += 10) {
                        GameBase.drawRegion(graphics, this.logoImage, 0, i, 128, Math.min(10, 127 - i), 0, i % 20 == 0 ? -n4 : n4, i, 20);
                    }
                } else if (n < 5000) {
                    graphics.drawImage(this.logoImage, 0, 0, 20);
                } else if (n < 7048L) {
                    graphics.setColor(0xFFFFFF);
                    graphics.drawString("", 64, 63, 65);
                    int n5 = IntroScreen.sineOffset(127L, n - 5000 << 1);
                    for (int i = 0; i < 128; i += 10) {
                        GameBase.drawRegion(graphics, this.logoImage, i, 0, Math.min(10, 128 - i), 127, 0, i, i % 20 == 0 ? -n5 : n5, 20);
                    }
                } else if (n < 8072) {
                    int n6 = 255 - (n - 7048 >> 2);
                    graphics.setColor(n6 << 16 | n6 << 8 | n6);
                    graphics.drawString("", 64, 63, 65);
                    n6 = 255 - n6;
                    graphics.setColor(n6 << 16 | n6 << 8 | n6);
                    graphics.fillRect(14, 103, 100, 20);
                    GameBase.drawRegion(graphics, this.barImage, 0, 20, 100, 20, 0, 14, 103, 20);
                } else if (n < 10272) {
                    for (int i = 0; i < 5; ++i) {
                        this.barLayout[i][0] = 14;
                        this.barLayout[i][1] = 63 - IntroScreen.sineOffset(190L, 6144L + Math.max(Math.min(-8072 + n + 300 * i, 2048L), 0L));
                        this.barLayout[i][2] = Math.max(Math.min(255, -9272 + n + 300 * i >> 2), 0);
                    }
                    n2 = 1;
                    n3 = 1;
                    GameBase.drawRegion(graphics, this.barImage, 0, 0, 100, 20, 0, 14, 103, 20);
                } else if (n < 13872) {
                    for (int i = 0; i < 12; ++i) {
                        for (int j = 0; j < 10; ++j) {
                            int n7 = 0;
                            if (((n < 12072 ? 1 : 0) ^ (i > 9 ? 1 : 0)) != 0) {
                                n7 = Math.max(0, 255 - (Math.abs((j << 1) + i - (Math.abs(-12072 + n >> 5) - 14)) << 4));
                            }
                            graphics.setColor((i < 10 ? 255 : n7) << 16 | n7 << 8 | n7);
                            graphics.fillRect(14 + j * 20 / 2, 3 + i * 10, 10, 10);
                        }
                    }
                    n3 = 1;
                    GameBase.drawRegion(graphics, this.barImage, 0, 0, 100, 20, 0, 14, 103, 20);
                } else if (n < 15920) {
                    for (int i = 0; i < 5; ++i) {
                        this.barLayout[i][0] = 14 + ((i & 1) == 0 ? 1 : -1) * IntroScreen.sineOffset(228L, Math.max(-13872 + n - 150 * i << 1, 0));
                        this.barLayout[i][2] = Math.max(Math.min(255, 15920 - n + 150 * i >> 3), 0);
                    }
                    n2 = 1;
                    n3 = 1;
                    int n8 = Math.min(255, 15920 - n >> 2);
                    graphics.setColor(n8 << 16 | n8 << 8 | n8);
                    graphics.fillRect(14, 103, 100, 20);
                    GameBase.drawRegion(graphics, this.barImage, 0, 20, 100, 20, 0, 14, 103, 20);
                } else {
                    int n9 = IntroScreen.sineOffset(128L, 4096L + (-15920 + n << 1));
                    for (int i = 0; i < splashImage.getHeight(); i += 10) {
                        GameBase.drawRegion(graphics, splashImage, 0, i, splashImage.getWidth(), Math.min(10, splashImage.getHeight() - i), 0, (128 - splashImage.getWidth() >> 1) + (i % 20 == 0 ? -n9 : n9), (127 - splashImage.getHeight() >> 1) + i, 20);
                    }
                    if (n >= 17968L) {
                        this.closeScreen(gameBase);
                        this.refreshLayout();
                        this.logoImage = null;
                        this.barImage = null;
                        this.splashStart = this.currentTime;
                        return;
                    }
                }
            }
            if (n2 != 0) {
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
            if (n3 != 0) {
                n = this.barLayout[0][2];
                graphics.setColor(n << 16 | n << 8 | n);
                graphics.fillRect(this.barLayout[0][0] + 40, this.barLayout[0][1] - 60, 20, 20);
                n = this.barLayout[1][2];
                graphics.setColor(n << 16 | n << 8 | n);
                graphics.fillRect(this.barLayout[1][0] + 20, this.barLayout[1][1] - 40, 60, 20);
                n = this.barLayout[2][2];
                graphics.setColor(n << 16 | n << 8 | n);
                graphics.fillRect(this.barLayout[2][0] + 40, this.barLayout[2][1] - 20, 20, 20);
                n = this.barLayout[3][2];
                graphics.setColor(n << 16 | n << 8 | n);
                graphics.fillRect(this.barLayout[3][0] + 20, this.barLayout[3][1], 20, 20);
                graphics.fillRect(this.barLayout[3][0] + 40, this.barLayout[3][1], 20, 10);
                graphics.fillRect(this.barLayout[3][0] + 60, this.barLayout[3][1], 20, 20);
            }
            return;
        }
        if (gameBase.screenId != 4 && gameBase.screenId != 1 && gameBase.screenId != 0) {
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
            if (this.currentTime - this.splashStart < 8000L) {
                return;
            }
            if (this.currentTime - this.splashStart < 16000L) {
                n = GameBase.font.stringWidth("\u0411\u0440\u043e\u0441\u043e\u043a \u0434\u043b\u044f \u043d\u0430\u0447\u0430\u043b\u0430");
                graphics.setColor(0);
                graphics.fillRect(118 - n >> 1, 125 - GameBase.lineHeight, n + 10, GameBase.lineHeight + 2);
                int shade = Math.abs(255 - ((int)this.currentTime >> 1 & 0x1FE));
                graphics.setColor(shade << 16 | shade << 8 | shade);
                graphics.drawString("\u0411\u0440\u043e\u0441\u043e\u043a \u0434\u043b\u044f \u043d\u0430\u0447\u0430\u043b\u0430", 128 - n >> 1, 127 - GameBase.lineHeight, 20);
                return;
            }
            AssetLoader.load();
            n = 0;
            while (n < this.particles.size()) {
                // particle: x, y (32.32 fixed point), dx, dy, base frame
                long[] lArray;
                lArray = (long[])this.particles.elementAt(n);
                GameBase.drawSprite(graphics, AssetLoader.spriteImage, AssetLoader.spriteData, (int)lArray[4] + (this.frameCount + n >> 1) % 3, (int)(lArray[0] >> 32), (int)(lArray[1] >> 32), 0, 20);
                lArray[0] = lArray[0] + lArray[2];
                lArray[3] = lArray[3] + 0x40000000L;
                if ((lArray[1] = lArray[1] + lArray[3]) > 631360192512L) {
                    this.particles.removeElementAt(n--);
                }
                ++n;
            }
            if (this.particles.size() < 10 && (GameBase.random.nextInt() & 3) == 0) {
                this.particles.addElement(new long[]{274877906944L, 545460846592L, (GameBase.random.nextLong() >>> 31) - 4294967296L, -(long)((GameBase.random.nextInt() >>> 1) % 13 + 25) << 30, (GameBase.random.nextInt() >>> 1) % 5 * 3 + 1});
            }
            return;
        }
        GameBase gameBase2 = this.overlayFor(gameBase);
        if (gameBase instanceof NetRequest && gameBase2 != null) {
            gameBase2.renderFrame(graphics, false);
        }
        if (gameBase2 != null && gameBase2 instanceof DuelCanvas) {
            gameBase2.renderFrame(graphics, false);
        }
        graphics.setClip(0, 0, 128, 127);
        gameBase.renderFrame(graphics, true);
        ++this.frameCount;
    }

    // Fixed-point cosine easing used by the intro animation.
    private static int sineOffset(long l, long l2) {
        long l3;
        long l4;
        if ((l3 = 13493037704L * l2 >> 12) < 0L) {
            l4 = -l3 % 26986075409L;
        } else {
            l4 = l3 % 26986075409L;
        }
        if (l4 > 13493037704L) {
            l4 = 26986075409L - l4;
        }
        if (l4 > 6746518852L) {
            long l5;
            long l6 = (l5 = 13493037704L - l4 >> 2) * l5 >> 30;
            return (int)(l + (-l * (-4294967296L - (((((((((l6 * 37L >> 27) + 106522L) * l6 >> 30) - 5965232L) * l6
                    >> 30) + 178956970L) * l6 >> 30) - 2147483648L) * l6 >> 30)) + 2147483648L >> 32) >> 1);
        }
        long l5 = l4 >> 2;
        long l6 = l5 * l5 >> 30;
        return (int)(l + (-l * (4294967296L + (((((((((l6 * 37L >> 27) + 106522L) * l6 >> 30) - 5965232L) * l6 >> 30)
                + 178956970L) * l6 >> 30) - 2147483648L) * l6 >> 30)) + 2147483648L >> 32) >> 1);
    }

    public final int refresh(GameBase gameBase) {
        if (gameBase.screenId <= 2) {
            this.repaint();
            this.serviceRepaints();
            return 0;
        }
        if (this.currentTime - this.lastSync > (long)this.syncThreshold && this.pendingRequest != null) {
            this.syncThreshold = Integer.MAX_VALUE;
            this.sendRequest(gameBase, this.pendingRequest);
            this.pendingRequest = new NetRequest(this.pendingRequest.type, gameBase, true);
            this.lastSync = this.currentTime;
        }
        return 100;
    }

    public final void onKeyAction(int n, GameBase gameBase) throws IOException, Exception {
        if (gameBase.screenId >= 41 && gameBase.screenId <= 43) {
            this.openMode(gameBase, gameBase.screenId - 40);
            this.closeScreen(gameBase);
        }
        if (gameBase.screenId == 1 && n != 6) {
            this.splashStart = this.currentTime;
            this.logoImage = null;
            this.barImage = null;
            this.closeScreen(gameBase);
        }
        if (gameBase.screenId == 2 && n != 6) {
            this.splashStart = Long.MAX_VALUE;
            this.showScreen(gameBase, this.buildMainMenu(), true);
            return;
        }
        if (n == 4) {
            if (gameBase.screenId == 31) {
                this.handleMenuAction(gameBase, 1, null);
                return;
            }
            this.closeScreen(gameBase);
        }
    }

    private MenuList buildMainMenu() {
        Vector vector = toVector(new Object[]{"", "", "", "", "", ""});
        if (this.profileData != null) {
            vector.insertElementAt("\u0418\u0437\u043c\u0435\u043d\u0438\u0442\u044c \u043f\u0440\u043e\u0444\u0438\u043b\u044c", 2);
        }
        this.currentMenu = new MenuList(3, "\u041e\u0441\u043d\u043e\u0432\u043d\u043e\u0435 \u043c\u0435\u043d\u044e", vector);
        return this.currentMenu;
    }

    public final void handleMenuAction(GameBase gameBase, int n, Object object) throws IOException {
        if (gameBase.screenId == 31) {
            if (n == 0) {
                this.state = 3;
                this.showScreen(gameBase, new DuelCanvas(4, 0, GameBase.random.nextInt(), 0, new String[]{"", ""}, emptyArgs), false);
                if (!this.profileShown) {
                    this.showScreen(null, new AlertScreen(30, "", ""), false);
                    this.profileShown = true;
                    return;
                }
            } else {
                this.pendingRequest.putInt(20, 1);
                this.pendingRequest.send();
                this.syncThreshold = 0;
            }
            return;
        }
        if (object == MenuList.BACK) {
            this.closeScreen(gameBase);
            return;
        }
        if (gameBase.screenId == 3) {
            // without the profile entry the menu is one shorter
            if (((MenuList)gameBase).items.size() == 6 && n > 1) {
                ++n;
            }
            switch (n) {
                case 0: {
                    this.showScreen(gameBase, new MenuList(5, "", IntroScreen.toVector(new String[]{"\u041e\u0434\u0438\u043d \u0438\u0433\u0440\u043e\u043a", "\u0414\u0432\u0430 \u0438\u0433\u0440\u043e\u043a\u0430", MenuList.BACK})), false);
                    break;
                }
                case 1: 
                case 2: 
                case 3: {
                    if (!this.connected) {
                        AlertScreen alertScreen;
                        (alertScreen = new AlertScreen(40 + n, "\u0420\u0435\u0436\u0438\u043c \u043e\u043d\u043b\u0430\u0439\u043d", "\u0422\u0440\u0435\u0431\u0443\u0435\u0442\u0441\u044f \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u0434\u0430\u043d\u043d\u044b\u0445. \u0420\u0430\u0437\u0440\u0435\u0448\u0438\u0442\u0435 \u0434\u043e\u0441\u0442\u0443\u043f \u043a \u0441\u0435\u0442\u0438.")).persistent = true;
                        this.showScreen(gameBase, alertScreen, false);
                        break;
                    }
                    this.openMode(gameBase, n);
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
                    this.startGame();
                    break;
                }
            }
            return;
        }
        if (gameBase.screenId == 5) {
            this.closeScreen(gameBase);
            if (n == 0) {
                if ((GameBase.random.nextInt() & 1) == 0) {
                    this.showScreen(gameBase, new DuelCanvas(4, 1, GameBase.random.nextInt(), 0, new String[]{"", ""}, emptyArgs), false);
                } else {
                    this.showScreen(gameBase, new DuelCanvas(4, 1, GameBase.random.nextInt(), 1, new String[]{"", ""}, emptyArgs), false);
                }
            } else {
                this.showScreen(gameBase, new DuelCanvas(4, 2, GameBase.random.nextInt(), 0, new String[]{"", ""}, emptyArgs), false);
            }
            if (!this.profileShown) {
                this.showScreen(null, new AlertScreen(30, "", ""), false);
                this.profileShown = true;
            }
        } else {
            if (gameBase.screenId == 6) {
                this.closeScreen(gameBase);
                Vector vector = new Vector();
                vector.addElement(new MenuItem("", null, 14));
                vector.addElement(new MenuItem("", null, 14));
                vector.addElement("");
                vector.addElement(MenuList.BACK);
                if (n == 0) {
                    this.showScreen(gameBase, new MenuList(7, "", vector), false);
                    return;
                }
                this.showScreen(gameBase, new MenuList(8, "\u0421\u043c\u0435\u043d\u0438\u0442\u044c \u0443\u0447\u0435\u0442\u043d\u0443\u044e \u0437\u0430\u043f\u0438\u0441\u044c", vector), false);
                return;
            }
            if (gameBase.screenId == 7 || gameBase.screenId == 8) {
                MenuList menuList = (MenuList)gameBase;
                NetRequest netRequest;
                (netRequest = new NetRequest(3, gameBase)).putInt(1, gameBase.screenId == 7 ? 0 : 1);
                netRequest.putString(2, menuList.itemAt(0).value.toString());
                netRequest.putString(3, menuList.itemAt(1).value.toString());
                this.sendRequest(gameBase, netRequest);
                return;
            }
            if (gameBase.screenId == 9) {
                MenuItem menuItem = (MenuItem)object;
                this.showScreen(gameBase, new AlertScreen(30, menuItem.title, menuItem.summary()), false);
            }
        }
    }

    private void openMode(GameBase gameBase, int n) {
        switch (n) {
            case 1: {
                this.pendingRequest = new NetRequest(4, gameBase, false);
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

    public final void onNetResponse(GameBase gameBase, NetRequest netRequest, Throwable throwable) throws IOException, Exception {
        if (throwable == null) {
            this.connected = true;
            if (netRequest.type == 1 || netRequest.type == 2 || netRequest.type == 3 || netRequest.type == 4) {
                this.profileData = netRequest.getBytes(20);
                if (this.profileData != null) {
                    GameCanvas.saveRecord("8172", this.profileData);
                    this.replaceScreen(this.currentMenu, this.currentMenu = this.buildMainMenu());
                    this.refreshLayout();
                }
            }
            switch (netRequest.type) {
                case 1: {
                    Vector vector = netRequest.getList(22);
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
                    String[] stringArray = new String[]{"", "", MenuList.BACK};
                    this.showScreen(gameBase, new AlertScreen(6, "\u0418\u0437\u043c\u0435\u043d\u0438\u0442\u044c \u043f\u0440\u043e\u0444\u0438\u043b\u044c", new StringBuffer().append(netRequest.getString(24)).append("\f").append("").toString(), stringArray), false);
                    break;
                }
                case 3: {
                    if (netRequest.status != 1) break;
                    this.closeScreen(gameBase);
                    break;
                }
                case 4: {
                    if (this.state == 0) break;
                    switch (netRequest.status) {
                        case 1: {
                            synchronized (DuelCanvas.lock) {
                                this.removeScreen(this.currentMenu);
                                int n = netRequest.getInt(24, 0);
                                int n2 = netRequest.getInt(23, 0);
                                Vector vector = netRequest.getList(21);
                                Vector vector2 = netRequest.getList(22);
                                DuelCanvas duelCanvas = new DuelCanvas(4, 3, n, n2, new String[]{(String)vector.elementAt(0), (String)vector.elementAt(1)}, new int[]{(Integer)vector2.elementAt(0), (Integer)vector2.elementAt(1)});
                                this.showScreen(gameBase, duelCanvas, false);
                                if (this.state == 3) {
                                    this.showScreen(duelCanvas, new AlertScreen(30, "\u0422\u0440\u0435\u043d\u0438\u0440\u043e\u0432\u043a\u0430 \u043e\u043a\u043e\u043d\u0447\u0435\u043d\u0430", "\u0421\u043e\u043f\u0435\u0440\u043d\u0438\u043a \u0433\u043e\u0442\u043e\u0432 \u043a \u0438\u0433\u0440\u0435.\n\n\u041e\u043d\u043b\u0430\u0439\u043d\u043e\u0432\u0430\u044f \u0438\u0433\u0440\u0430...", null, 3000), false);
                                }
                                this.state = 0;
                                break;
                            }
                        }
                        case 2: {
                            if (this.state == 1) {
                                this.state = 2;
                                AlertScreen alertScreen;
                                (alertScreen = new AlertScreen(31, "\u0418\u0433\u0440\u0430\u0442\u044c \u043e\u043d\u043b\u0430\u0439\u043d", "", new String[]{"", ""})).persistent = true;
                                this.showScreen(gameBase, alertScreen, false);
                            }
                            this.syncThreshold = netRequest.getInt(21, 5) << 10;
                            break;
                        }
                        case 3: 
                        case 4: {
                            this.removeScreen(this.currentMenu);
                            this.state = 0;
                            break;
                        }
                    }
                    break;
                }
            }
            return;
        }
        this.showError(new StringBuffer().append("net(").append(netRequest.type).append(")").toString(), gameBase, "\u041e\u0448\u0438\u0431\u043a\u0430 \u0441\u0435\u0442\u0438!", throwable, false);
    }

    public final void showError(String string, GameBase gameBase, String string2, Throwable throwable, boolean bl) {
        String string3 = "";
        if (throwable != null) {
            String string4 = throwable.toString();
            // exception class name without its package
            String string5 = string4.substring(string4.lastIndexOf(46, string4.indexOf(58) < 0 ? string4.length() : string4.indexOf(58)) + 1);
            if (string5.startsWith("Run")) {
                string5 = throwable.getMessage();
            }
            if (throwable instanceof IOException) {
                string3 = "";
                string = new StringBuffer().append("\u041f\u0440\u043e\u0431\u043b\u0435\u043c\u0430 \u043e\u043f\u0435\u0440\u0430\u0442\u043e\u0440\u0430").append(throwable.getMessage() == null ? "" : new StringBuffer().append(":\n").append(throwable.getMessage()).toString()).toString();
            } else {
                string3 = new StringBuffer().append(string5).append("\n\n").toString();
            }
        }
        AlertScreen alertScreen = new AlertScreen(32, string2 == null ? "" : string2, new StringBuffer().append(string).append("\n\n").append(string3).append("").append(gameBase.screenId).append("").append(this.midlet.getAppProperty("MIDlet-Version")).toString());
        if (bl) {
            this.replaceScreen(gameBase, alertScreen);
            return;
        }
        this.showScreen(gameBase, alertScreen, false);
    }

    private static Vector toVector(Object[] objectArray) {
        Vector vector = new Vector(objectArray.length);
        int n = 0;
        while (n < objectArray.length) {
            vector.addElement(objectArray[n]);
            ++n;
        }
        return vector;
    }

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
        String[] imeiKeys = new String[]{"com.siemens.IMEI", "com.sonyericsson.IMEI", "com.sonyericsson.imei"};
        int n = 0;
        while (n < imeiKeys.length) {
            String string;
            if ((string = System.getProperty(imeiKeys[n])) != null) {
                netRequest.putString(8, string);
            }
            ++n;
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
