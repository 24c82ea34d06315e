import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DuelCanvas extends GameBase {

	/** Общий набор спрайтов */
	private Image spriteImage;
	private byte[] spriteData;
	/** Спрайты танков */
	private static Image tankSprites;
	private static byte[] tankSpriteData;
	/** Заранее нарисованные небо и местность. Будет изменяться в результате взрывов */
	private static Image ground;
	/** Графический контекст картинки ground */
	private Graphics groundGraphics;
	private int skyColor;

	/** Типы бонусов, из которых выбираются падающие ящики */
	private static final int[] bonusPool = {4, 7, 10, 16, 17};
	/** Сколько еще можно выбросить ящиков здоровья (16) и зонтов (17) */
	private int repairKits = 5;
	private int umbrellaKits = 5;

	/** Код состояния игры. См. статические константы ниже */
	private int phase;

	private boolean firstRun = true;

	/** Скорость ручной прокрутки камеры */
	private int cameraMomentum;

	/** Высоты столбиков местности */
	private byte[] landscapeHeight = new byte[240];

	/** Текущие снаряды в полете: {x, y, скорость x, скорость y, тип}, координаты с 32 битами дробной части */
	private final Vector projectiles = new Vector();
	/** Текущие надписи и бонусы: {x, y, вид, параметр, высота исчезновения} */
	private final Vector effects = new Vector();

	/** В каком направлении дует ветер, и как сильно */
	private int wind;
	/** Смещение облаков */
	private int cloudOffset = 0x1FFFFFFF;
	/** На сколько сдвигаются облака за кадр */
	private int cloudStep;
	/** Позиции танков */
	private int[] tankX = {18, 222};
	private int[] tankY = {100, 100};

	/** Здоровье игроков: фактическое и отображаемое */
	private int[] healthTarget = {100, 100};
	private int[] healthShown = {100, 100};
	/** Рейтинги игроков */
	private final int[] playerRanks;
	private final int gameMode;
	/** Зерно генерации уровня */
	private final int levelSeed;
	private final String[] playerNames;

	/** Счетчик анимации выстрела или попадания */
	private int[] cooldowns = new int[2];
	/** Число зонтов у игроков и признак того, что зонт уже сработал в этом выстреле */
	private int[] umbrellas = new int[2];
	private boolean[] invulnerability = new boolean[2];
	/** Навыки (= типы снарядов) каждого игрока в очереди использования */
	private int[][] abilities = {new int[0], new int[0]};

	/** Угол ствола каждого игрока */
	private final long[] shotAngle = new long[2];
	/** Угол последнего выстрела, без младших 8 бит */
	private final int[] lastShotAngle = new int[2];
	/** Сколько соперник держит кнопку выстрела */
	private int shotTime;
	/** Угол, к которому поворачивается ствол соперника */
	private long shotGoal;

	/** Текущий игрок */
	private final int localPlayer;
	private int currentPlayer;
	private int frame;
	/** Начало зарядки выстрела, -1 если кнопка не нажата */
	private long aimMark = -1L;
	private long angleMomentum;
	private int power;
	private int scroll;
	private Random levelRandom;
	/** Снаряд еще не вылетел из танка стрелявшего */
	private boolean shotLeaving;
	private int cameraTargetX;
	private int cameraX;
	private int cameraY = -47;
	/** Начало текущего состояния */
	private long stamp;
	/** Когда в последний раз подбили самолет */
	private long lastPlaneHit;
	private volatile boolean painting;
	/** Самолет, пролетающий над полем */
	private int planeX = -24, planeY = -87, planeSpeed = 2;
	/** Задержка перед отправкой отложенного запроса */
	private int syncThreshold;
	private long lastSync;
	private NetRequest pendingRequest;
	/** Игрок, который начинал партию */
	private int firstPlayer;
	/** Время, в которое закончится ход */
	private long turnEnd;
	/** Длительность хода в секундах */
	private int turnTime;
	/** Есть ли еще падающие ящики */
	private boolean cratesFalling;
	private int theme;
	/** Состояние загрузки игры - сколько загрузочных значков рисовать */
	private int loadingSteps;
	private final int loadingSprite;

	/** Режимы игры */
	private static final int PRACTICE = 0, TWO_PLAYERS = 2, ONLINE = 3;
	/** Состояния батла */
	private static final int LOADING = 0, PLANNING = 2, SHOOTING = 3, INTERVAL = 4, ENEMY_PLANNING = 5, TURNING = 6,
	AIMING = 7, SUMMARY = 8, COUNTDOWN = 1;
	public static final Object lock = new Object();

	public DuelCanvas(int id, int gameMode, int levelSeed, int player, String[] playerNames, int[] playerRanks) {
		super(id);
		this.gameMode = gameMode;
		this.levelSeed = levelSeed;
		this.playerNames = playerNames;
		this.playerRanks = playerRanks;
		frameDelay = 50;
		Cache.current = null;
		currentPlayer = player;
		localPlayer = player;
		loadingSprite = (random.nextInt() >>> 1) % 20;
	}

	public final void resetClock() {
		now = (stamp = System.currentTimeMillis());
	}

	private void generateWind() {
		wind = ((levelRandom.nextInt()) >>> 1) % 7 - 3;
		if (wind > 0) {
			cloudStep = 1;
		} else if (wind < 0) {
			cloudStep = -1;
		} else {
			cloudStep = 0;
		}
	}

	public final void renderFrame(Graphics g, boolean top) {
		painting = true;
		g.setFont(font);
		if (phase == LOADING) {
			g.setColor(0x0);
			g.fillRect(0, 0, 128, 127);
			if (loadingSteps != 0) {
				int y = 10;
				for (int count = loadingSteps; count != 0; --count) {
					drawSprite(g, spriteImage, spriteData, loadingSprite, y, 63, 0, 0x14);
					y += 21;
				}
			}
		} else {
			/** Небо, местность и облака */
			int skewX = cameraX, skewY = cameraY, windShift = 0;
			g.setColor(skyColor);
			g.fillRect(0, 0, 128, Math.min(127, -skewY));
			g.drawImage(ground, -skewX, -skewY, 0x14);
			int cloudX = skewX >> 1;
			drawSprite(g, spriteImage, spriteData, 34,
					cloudOffset % 290 - 25 - cloudX,
					-20 - skewY, 0, 0x14);
			drawSprite(g, spriteImage, spriteData, 34,
					((cloudOffset + 100) % 290) - 25 - cloudX,
					-20 - 47 - skewY, 0, 0x14);
			drawSprite(g, spriteImage, spriteData, 34,
					((cloudOffset << 1) % 290) - 25 - cloudX,
					-20 - 93 - skewY, 0, 0x14);

			/** Самолет */
			int planeFrame;
			if (now - lastPlaneHit < 500L) {
				planeFrame = 19;
			} else {
				planeFrame = 22 + (frame >> 1) % 5;
			}
			drawSprite(g, spriteImage, spriteData, planeFrame, planeX - skewX, planeY - skewY, planeSpeed > 0 ? 0 : 2, 0x14);

			/** Танки в зависимости от анимации выстрела */
			for (int i = 0; i < 2; ++i) {
				int x = tankX[i] - skewX;
				int y = tankY[i] - skewY;
				int tankFrame;
				if (cooldowns[i] == 0 && umbrellas[i] > 0) {
					tankFrame = 7;
				} else {
					tankFrame = 3 - cooldowns[i] / 3;
					if (tankFrame < 0) {
						tankFrame = 3 - tankFrame;
					}
				}
				drawSprite(g, tankSprites, tankSpriteData, (i << 3) + tankFrame, x, y, 0, 0x14);

				/** Рисуем полоску здоровья*/
				drawHealthBar(g
						, x, Math.min(y + 7, -skewY + 127 - 47 - 5 + 1)
						, healthShown[i]);

				/** Прицел текущего игрока */
				if (i == currentPlayer && phase != COUNTDOWN
						&& phase != SUMMARY && phase != INTERVAL
						&& (phase != PLANNING
						|| (now - stamp > 1500L)
						|| (frame & 0x1) == 0)) {
					g.setColor(0xFFFFFF);
					if (i == 0) {
						x -= 11;
					} else {
						x += 11;
					}
					g.drawLine(x, y - 54 + 3, x + toInt(cos(shotAngle[currentPlayer]) * 21L), y + toInt(sin(shotAngle[currentPlayer]) * 21L) - 54 + 3);
					drawSprite(g, spriteImage, spriteData, 41, x, y - 54 + 4, i == 0 ? 0 : 0x2, 0x14);
				}

				/** Навыки игрока и запас зонтов под ними */
				x = (i == 0 ? 12 : 119);
				y = -8;
				for (int j = 0; j < abilities[i].length; j++) {
					drawSprite(g, spriteImage, spriteData, abilities[i][j], x, y += 0x14, 0, 0x14);
				}
				/** Кроме первого зонта */
				for (int j = 1; j < umbrellas[i]; j++) {
					drawSprite(g, spriteImage, spriteData, 18, x, y += 0x14, 0, 0x14);
				}
				/** Если у второго игрока что-нибудь нарисовалось - сдвигаем значок ветра */
				if (y > -8 && i == 1) {
					windShift = 22;
				}
			}

			/** Надписи и падающие бонусы */
			synchronized (effects) {
				for (int i = 0; i < effects.size(); ++i) {
					int p[] = (int[]) effects.elementAt(i);
					int x = p[0] - skewX;
					int y = p[1] - skewY;
					int sprite = p[3];
					switch (p[2]) {
						case 0:
							drawSprite(g, spriteImage, spriteData, sprite, x, y, 0, 0x14);
							drawSprite(g, spriteImage, spriteData, 0, x, y, 0, 0x14);
							break;
						case 1:
							drawText(g, Integer.toString(sprite)
									, x, y, 0xFFFFFF, true);
							break;
						case 2: {
							String text;
							switch (sprite) {
								case 7:
									text = "";
									break;
								case 10:
									text = "";
									break;
								case 16:
									text = "";
									break;
								case 17:
									text = "";
									break;
								default:
									text = "";
									break;
							}
							drawText(g, text
									, x, y, 0xFF0000, true);
							break;
						}
						case 3:
							drawText(g, "Использован зонт"
									, x, y, 0x00FF00, true);
							break;
						case 4:
							drawSprite(g, spriteImage, spriteData, 20, x, y, 0, 0x14);
							break;
						default:
							drawSprite(g, spriteImage, spriteData, sprite, x, y, 0, 0x14);
					}
				}
			}

			/** Снаряды */
			synchronized (projectiles) {
				for (int i = 0; i < projectiles.size(); ++i) {
					long p[] = (long[]) projectiles.elementAt(i);
					drawSprite(g, spriteImage, spriteData
							, (int) p[4] + (frame + i >> 1) % 3
							, (int) (p[0] >> 32) - skewX
							, (int) (p[1] >> 32) - skewY
							, 0, 0x14);
				}
			}

			/** Ветер */
			drawSprite(g, spriteImage, spriteData
					, wind == 0 ? 33
					: 33 - (Math.abs(wind) << 1) + ((frame) >> 1) % 2
					, (wind > 0 ? 110 : 123) - windShift, 16
					, wind < 0 ? 0x2 : 0, 0x14);

			/** Текст и лейблы*/
			String text = null;
			if (phase == SUMMARY) {
				text = "Конец игры";
			} else if (localPlayer != currentPlayer && gameMode != TWO_PLAYERS) {
				text = "Очередь соперника";
			}
			if (text != null) {
				drawText(g, text
						, 0x40, gameMode == PRACTICE ? 0x3F : 42
						, 0x000000, false);
			}
			if (gameMode == TWO_PLAYERS) {
				drawText(g, playerNames[currentPlayer]
						, 0x40, lineHeight
						, 0x7000, false);
			} else if (gameMode == PRACTICE) {
				drawText(g, "Режим тренировки:"
						, 0x40, lineHeight
						, 0x7000, false);
				drawText(g, "Ожидание игрока"
						, 0x40, lineHeight << 1
						, 0x7000, false);
			}

			/** Полоска силы выстрела */
			if (aimMark > 0L) {
				int clamp = Math.min((int) (now - aimMark), 1500);
				int filled = (clamp * 116 + 1500 - 1) / 1500;
				g.setColor(0);
				g.fillRect(5, 4, 118, 8);
				if (filled > 0) {
					/** Цвет полоски: от зеленого через желтый к красному */
					int intensity = (clamp << 10) / 1500;
					if (intensity < 512) {
						g.setColor(0x00FF00 | (intensity << 15));
					} else if (intensity < 1023) {
						g.setColor(0xFF0000 | (((1022 - intensity) >> 1) << 8));
					} else {
						g.setColor(0xFF0000);
					}
					g.fillRect(6, 5, filled, 6);
				}
			} else if (gameMode == ONLINE && phase == PLANNING) {
				/** Оставшееся время хода */
				int timeLeft;
				if ((timeLeft = (int) (turnEnd - now) / 1000) > 5 || (frame & 0x1) == 1) {
					drawSprite(g, spriteImage, spriteData, 42, 54, 10, 0, 0x14);
				}
				g.setColor(0);
				g.drawString((Integer.toString(Math.max(0, timeLeft))), 64, 18 - lineHeight >> 1, 20);
			}

			if (phase == COUNTDOWN) {
				drawText(g, playerNames[0] + " ... " + playerRanks[0]
						, 0x40, 42 - lineHeight
						, 255, false);
				drawText(g, "", 0x40, 42
						, 255, false);
				drawText(g, playerNames[1] + " ... " + playerRanks[1]
						, 0x40, 42 + lineHeight
						, 255, false);
			}
		}
		painting = false;
	}

	/** Нарисовать одну строку надписи */
	private static void drawText(Graphics g, String text, int x, int y, int color, boolean boxed) {
		if (boxed) {
			/** Вычисляем половину длины текста с округлением */
			int recWidth = (font.stringWidth(text) + 2) / 2;
			/** Не даем тексту заходить за края экрана */
			x = Math.max(Math.min(x, 128 - recWidth), recWidth);
		}
		g.setColor(color);
		g.drawString(text, x, y, Graphics.HCENTER | Graphics.BOTTOM);
	}

	private static void drawHealthBar(Graphics g, int x, int y, int health) {
		int width = (health * 18 + 100 - 1) / 100;
		int intensity = ((100 - health)
				<< 10) / 100;
		int color;
		if (intensity < 512) {
			color = (0x00FF00 | (intensity << 15));
		} else if (intensity < 1023) {
			color = (0xFF0000 | ((1022 - intensity) >> 1) << 8);
		} else {
			color = 0xFF0000;
		}
		g.setColor(0);
		g.fillRect(x - 10, y - 1, 20, 4 + 1);
		if (width > 0) {
			g.setColor(color);
			g.fillRect(x - 10 + 1, y, width, 3);
		}
	}

	/** Градиент неба по столбцам от leftX до rightX, сверху до bottomY */
	private void drawSkyGradient(int leftX, int rightX, int bottomY) {
		int r = (skyColor & 0xFF0000) << 8;
		int g = (skyColor & 0x00FF00) << 8;
		int b = (skyColor & 0x0000FF) << 8;
		int dr = (0 - r) / 80;
		int dg = (0x860000 - g) / 80;
		int db = (0xB800 - b) / 80;

		for (int y = 0; y < bottomY; ++y) {
			groundGraphics.setColor((r & 0xFF000000 | g & 0xFF0000 | b & 0xFF00) >> 8);
			groundGraphics.drawLine(leftX, y, rightX, y);
			r += dr;
			g += dg;
			b += db;
		}
	}

	private void showLoadingStep() {
		++loadingSteps;
		renderBuffer();
		controller.serviceRepaints();
	}

	/** Рисует в ground местность для предстоящей битвы */
	private void generateLevel() {
		levelRandom = new Random(levelSeed);

		theme = ((levelRandom.nextInt()) >>> 1) % 3;
		if (theme == 0) {
			skyColor = 0x68D6FF;
		} else {
			skyColor = 0x33C7FF;
		}

		AssetLoader.load();
		spriteImage = AssetLoader.spriteImage;
		spriteData = AssetLoader.spriteData;
		showLoadingStep();

		if (ground == null) {
			ground = Image.createImage(240, 80);
		}
		showLoadingStep();
		groundGraphics = ground.getGraphics();
		groundGraphics.setColor(skyColor);
		groundGraphics.fillRect(0, 0, 240, 127);
		showLoadingStep();
		drawSkyGradient(0, 239, 80);

		/** Ломаная линия высот с опорными точками через каждые 35 пикселей и шумом */
		int leftHeight = ((levelRandom.nextInt()) >>> 1) % 50;
		int heightFixed = (leftHeight << 16) + 0x8000 + 8;
		int delta = 0;
		for (int x = 0; x < landscapeHeight.length; ++x) {
			if (x % 35 == 0) {
				int previous = leftHeight;
				leftHeight = ((levelRandom.nextInt()) >>> 1) % 50;
				delta = (leftHeight - previous << 16) / 35;
			}
			landscapeHeight[x] = (byte) ((heightFixed >> 16) + levelRandom.nextInt() % 8 + 80 - 50);
			heightFixed += delta;
		}

		/** Сглаживаем полученные высоты */
		byte[] src;
		byte[] dst = new byte[landscapeHeight.length];
		/** Десять итераций усредняющего фильтра по трем соседям */
		for (int j = 0; j < 10; ++j) {
			for (int i = 0; i < landscapeHeight.length; ++i) {
				int sum = 1, value = landscapeHeight[i], x;
				if ((x = i - 1) >= 0 && x < landscapeHeight.length) {
					++sum;
					value += landscapeHeight[x];
				}
				if ((x = i + 1) >= 0 && x < landscapeHeight.length) {
					++sum;
					value += landscapeHeight[x];
				}
				dst[i] = (byte) (value / sum);
			}
			src = landscapeHeight;
			landscapeHeight = dst;
			dst = src;
		}

		System.arraycopy(landscapeHeight, 0, src = new byte[landscapeHeight.length], 0, landscapeHeight.length);

		/** Препятствия на местности; под ними поверхность поднимается */
		showLoadingStep();
		for (int cr = 42; cr < 208; cr += (levelRandom.nextInt() >>> 1) % 21 * 2 + 21) {
			drawSprite(groundGraphics, spriteImage, spriteData
					, 35 + theme
					, cr, src[cr] - 15, 0, 0x14);
			for (int x = -9 - 2 * theme; x < 8 + 2 * theme; ++x) {
				landscapeHeight[cr + x] = (byte) (src[cr] - 26);
			}
		}

		Image surface, subsoil;
		surface = loadImage("/top" + theme + ".png");
		subsoil = loadImage("/ground" + theme + ".png");
		showLoadingStep();

		/** Поверхность и грунт под ней */
		for (int x = 0; x < src.length; ++x) {
			drawRegion(groundGraphics, surface, x % 64, 0, 1, 10, 0, x, src[x] - 3, 0x14);
			drawRegion(groundGraphics, subsoil, x % 32, 0, 1, 32, 0, x, src[x] + 10 - 3, 0x14);
			if (src[x] < 61) {
				drawRegion(groundGraphics,
						subsoil, x % 32, 0, 1, 32, 0, x, src[x] + 32 + 10 - 3, 0x14);
			}
		}

		showLoadingStep();

		if (tankSprites == null) {
			tankSprites = loadImage("/hugo.png");
			tankSpriteData = loadResource("");
		}

		/** Установим игровой процесс */
		tankY[0] = src[tankX[0]];
		tankY[1] = src[tankX[1]];
		shotAngle[0] = -3373259426L;
		shotAngle[1] = -10119778278L;
		cameraTargetX = 112 * currentPlayer;
		resetClock();
		generateWind();
		spawnCrates();

		if (gameMode == ONLINE) {
			phase = COUNTDOWN;
			pendingRequest = new NetRequest(5
					, this, true);
		} else {
			lastSync = stamp - 1000000L;
			syncThreshold = Integer.MAX_VALUE;
			phase = PLANNING;
		}

		renderBuffer();
	}

	/** Высота поверхности в столбце x */
	private int groundLevel(int x) {
		return landscapeHeight[Math.max(Math.min(x, 239), 0)] - 1;
	}

	public final boolean handleKeyPress(int code, int key) {
		if (firstRun) {
			firstRun = false;
		}
		switch (key) {
			case Canvas.UP:
			case Canvas.DOWN:
				if (phase == PLANNING) {
					angleMomentum = ((currentPlayer == 0) ^ (key == Canvas.UP)) ? 316243071L
							: -316243071L;
				}
				break;

			case Canvas.LEFT:
				scroll = -1;
				break;
			case 4:
				if (gameMode == ONLINE && phase != SUMMARY) {
					return true;
				}
				return false;
			case Canvas.RIGHT:
				scroll = 1;
				break;
			case Canvas.FIRE:
				if (phase == LOADING) {
					return false;
				}
				if (phase == SUMMARY) {
					controller.closeScreen(this);
					return true;
				}
				if (phase == PLANNING && cooldowns[currentPlayer] == 0 && !cratesFalling) {
					aimMark = System.currentTimeMillis();
				}
				break;
			default:
				return false;
		}
		return true;
	}

	public final void handleKeyRelease(int key) {
		switch (key) {
			case Canvas.UP:
			case Canvas.DOWN:
				angleMomentum = 0L;
				return;
			case Canvas.LEFT:
			case Canvas.RIGHT:
				scroll = 0;
				break;
			case 3:
			case Canvas.FIRE:
				if (phase == LOADING) {
					return;
				}
				if (aimMark > 0L && phase == PLANNING) {
					fireShot((int) (System.currentTimeMillis() - aimMark), true);
					return;
				}
				break;
			default:
				break;
		}
	}

	/** Выстрелить. При параметре shoot=true угол выстрела запоминается и, в сетевой игре,
	 * отправляется сопернику */
	private void fireShot(int time, boolean shoot) {
		power = Math.min(time, 1500) * 11264 / 1500 + 2048;
		if (shoot) {
			lastShotAngle[currentPlayer] = (int) (shotAngle[currentPlayer] >> 8);
			if (gameMode == ONLINE) {
				pendingRequest.putInt(1, lastShotAngle[currentPlayer]);
				pendingRequest.putInt(2, time);
				syncThreshold = 0;
			}
		}
		aimMark = -1L;
		cooldowns[currentPlayer] = 11;
	}

	/** Один шаг игры */
	public final void tick() {

		if (this.phase == LOADING) {
			synchronized (lock) {
				generateLevel();
			}
		}

		++frame;

		cloudOffset += cloudStep;
		/** Отложенная отправка запроса */
		if ((now - lastSync) > syncThreshold
				&& ((this.phase == INTERVAL)
				|| (this.phase == COUNTDOWN)
				|| (this.phase == SHOOTING && localPlayer == currentPlayer))) {
			syncThreshold = Integer.MAX_VALUE;
			controller.sendRequest(this, pendingRequest);
			pendingRequest = new NetRequest(
					pendingRequest.type
					, this, true);
			lastSync = now;
		}

		/** Ход соперника: пауза, поворот ствола, зарядка и выстрел */
		int currentStateTime = (int) (now - stamp);
		switch (phase) {
			case ENEMY_PLANNING:
				if (currentStateTime > 3000 && !cratesFalling) {
					setState(TURNING);
				}
				break;
			case TURNING:
				if (shotAngle[currentPlayer] == shotGoal) {
					aimMark = now;
					setState(AIMING);
				} else {
					long increment = Math.min(316243071L, Math.abs(shotGoal - shotAngle[currentPlayer]));
					if (shotAngle[currentPlayer] < shotGoal) {
						shotAngle[currentPlayer] += increment;
					} else {
						shotAngle[currentPlayer] -= increment;
					}
				}
				break;
			case AIMING:
				if (currentStateTime > shotTime) {
					fireShot(shotTime, false);
					setState(SHOOTING);
				}
				break;
			default:
				break;
		}

		/** Плавно подводим камеру к нужной позиции */
		if (phase != SHOOTING) {
			if (cameraTargetX != cameraX) {
				int step;
				if ((step = cameraTargetX - cameraX >> 1) == 0) {
					if (cameraX < cameraTargetX) {
						++cameraX;
					} else {
						--cameraX;
					}
				} else {
					cameraX += step;
				}
			}
		}

		for (int i = 0; i < 2; ++i) {
			if (cooldowns[i] > 0) {
				/** Анимация выстрела */
				if (cooldowns[i] < 12) {
					--cooldowns[i];
					if (cooldowns[i] == 3) {
						/** Берем первый навык из очереди, иначе обычный снаряд */
						int type;
						if (abilities[i].length > 0) {
							type = abilities[i][0];
							int[] p = new int[abilities[i].length - 1];
							System.arraycopy(abilities[i], 1, p, 0, p.length);
							abilities[i] = p;
						} else {
							type = 1;
						}
						synchronized (projectiles) {
							long angle = (long) lastShotAngle[i] << 8;

							/** Тип 4 дает еще два снаряда веером */
							if (type == 4) {
								int part = power - (power >> 3);
								projectiles.addElement(new long[]{
										toFixed(tankX[currentPlayer]),
										toFixed(tankY[currentPlayer] - 18),
										cos(angle - 805306368L) * part >> 10,
										sin(angle - 805306368L) * part >> 10,
										4L
								});
								projectiles.addElement(new long[]{
										toFixed(tankX[currentPlayer]),
										toFixed(tankY[currentPlayer] - 18),
										cos(angle + 805306368L) * part >> 10,
										sin(angle + 805306368L) * part >> 10,
										4L
								});
							}

							projectiles.addElement(new long[]{
									toFixed(tankX[currentPlayer]),
									toFixed(tankY[currentPlayer] - 18),
									cos(angle) * power >> 10,
									sin(angle) * power >> 10,
									type
							});
						}
						shotLeaving = true;
					}
				} else {
					/** Анимация попадания */
					++cooldowns[i];
					if (cooldowns[i] == 21) {
						cooldowns[i] = 0;
					}
				}
			}
			/** Танк опускается до поверхности */
			if (tankY[i] < groundLevel(tankX[i])) {
				tankY[i] += 2;
			}
			if (healthTarget[i] != healthShown[i]) {
				int inc = Math.min(4, Math.abs(healthTarget[i] - healthShown[i]));
				healthShown[i] += healthTarget[i] > healthShown[i] ? inc : -inc;
			}
		}

		/** Слишком долгая зарядка - стреляем на полной силе */
		if (aimMark > 0L && now - aimMark > 1500L) {
			fireShot(1500, true);
		}

		synchronized (projectiles) {
			if (projectiles.isEmpty()) {
				/** Сработавшие зонты расходуются */
				for (int i = 0; i < 2; ++i) {
					if (invulnerability[i]) {
						invulnerability[i] = false;
						--umbrellas[i];
					}
				}
				/** Начинаем следующий ход после паузы */
				if (now - stamp > 2500L && phase == SHOOTING) {
					nextTurn();
					spawnCrates();
				}
			} else {
				/** Наводим камеру на полет снаряда */
				long[] p = (long[]) projectiles.lastElement();
				cameraX = Math.max(Math.min((int) (p[0] >> 32) - 64, 112), 0);
				cameraY = Math.min(-47, (int) (p[1] >> 32) - 45);
				setState(SHOOTING);
			}

			/** Самолет пролетает над полем и появляется снова с случайной стороны */
			planeX += planeSpeed;

			if (planeX < -25 || planeX > 265) {
				planeY = -10 - (random.nextInt() >>> 1) % 27;

				if ((random.nextInt() & 1) == 0) {
					planeX = -24;
					planeSpeed = 2;
				} else {
					planeX = 264;
					planeSpeed = -2;
				}
			}

			/** Полеты снарядов */
			boolean selfOverlap = false;
			flight:
			for (int i = 0; i < projectiles.size(); ++i) {
				long[] p = (long[]) projectiles.elementAt(i);
				int x = (int) (p[0] >> 32);
				int y = (int) (p[1] >> 32);
				int surfaceY = groundLevel(x);
				/** Попадание в самолет сбрасывает бонус */
				if (Math.abs(planeY - y) < 10 && Math.abs(planeX - x) < 15 && now - lastPlaneHit > 500L) {
					effects.insertElementAt(new int[]{planeX, planeY, 4, 0}, 0);
					lastPlaneHit = now;
				}

				/** Снаряд подобрал ящик: снаряд в этом кадре не двигается */
				int crate = 0;
				while (crate < effects.size()) {
					int[] p2 = (int[]) effects.elementAt(crate);
					if (p2[2] == 0 && Math.abs(p2[0] - x) < 12 && Math.abs(p2[1] - y) < 10) {
						break;
					}
					++crate;
				}
				if (crate < effects.size()) {
					int[] p2 = (int[]) effects.elementAt(crate);
					effects.removeElementAt(crate);
					effects.addElement(new int[]{p2[0], p2[1], 2, p2[3], p2[1] - 65});
					if (p2[3] == 16) {
						healthTarget[currentPlayer] = Math.min(100, healthTarget[currentPlayer] + 50);
					} else if (p2[3] == 17) {
						++umbrellas[currentPlayer];
					} else {
						int[] types = new int[abilities[currentPlayer].length + 1];
						System.arraycopy(abilities[currentPlayer], 0, types, 0, abilities[currentPlayer].length);
						types[types.length - 1] = p2[3];
						abilities[currentPlayer] = types;
					}
					continue;
				}

				int radius;
				switch ((int) p[4]) {
					case 4:
					case 10:
					case 13:
						radius = 8;
						break;
					case 7:
						radius = 15;
						break;
					default:
						radius = 5;
						break;
				}

				/** Прямое попадание в танк */
				for (int j = 0; j < 2; ++j) {
					if (Math.abs(tankX[j] - x) < 8 && Math.abs(tankY[j] - y - 18) < 18) {
						if (j != currentPlayer || !shotLeaving) {
							long vx = p[2] >> 16;
							long vy = p[3] >> 17;
							long dx = p[0] - ((long) tankX[j] << 32) >> 16;
							/** Урон тем больше, чем ближе траектория проходит к центру танка */
							int damage = Math.max(10,
									100 - (int) (Math.abs(vx * (p[1] - (tankY[j] - 18L << 32) >> 17) - dx * vy
									<< 16) / (sqrt(vx * vx + vy * vy) >> 16) * 100L * radius / 40L >> 32));
							if (p[4] == 7L) {
								damage <<= 1;
							}
							if (damage > 0) {
								if (umbrellas[j] <= 0 && !invulnerability[j]) {
									effects.addElement(new int[]{tankX[j], tankY[j] - 25, 1, -damage, tankY[j] - 65});
									healthTarget[j] = Math.max(0, healthTarget[j] - damage);
									cooldowns[j] = 12;
									Display.getDisplay(controller.midlet);
								} else {
									effects.addElement(new int[]{tankX[j], tankY[j] - 25, 3, 0, tankY[j] - 65});
									invulnerability[j] = true;
								}
							}
							projectiles.removeElementAt(i--);
							carveCrater(x, y, radius);
							continue flight;
						}
						if (j == currentPlayer) {
							selfOverlap = true;
						}
					}
				}

				if (y <= surfaceY && y <= 127) {
					/** Тип 10 на спуске распадается на три */
					if (p[4] == 10L && p[3] > 0L) {
						p[4] = 13L;
						projectiles.insertElementAt(
								new long[]{p[0], p[1] - 4294967296L, p[2] - 8589934592L, p[3], 13L}, ++i);
						projectiles.insertElementAt(
								new long[]{p[0], p[1] - 8589934592L, p[2] + 8589934592L, p[3], 13L}, ++i);
					}
					p[0] += p[2] + wind * 2147483648L;
					p[1] += p[3];
					if (p[4] == 7L) {
						p[3] += 3221225472L;
					} else {
						p[3] += 2147483648L;
					}

				} else {
					/** Взрыв на земле задевает танки в радиусе */
					for (int j = 0; j < 2; ++j) {
						int damage;
						if ((damage = 5 * Math.max(0, radius - Math.abs(tankX[j] - x))) > 0) {
							if (umbrellas[j] <= 0 && !invulnerability[j]) {
								effects.addElement(new int[]{tankX[j], tankY[j] - 25, 1, -damage, tankY[j] - 65});
								healthTarget[j] = Math.max(0, healthTarget[j] - damage);
								cooldowns[j] = 12;
							} else {
								effects.addElement(new int[]{tankX[j], tankY[j] - 25, 3, 0, tankY[j] - 65});
								invulnerability[j] = true;
							}
						}
					}

					projectiles.removeElementAt(i--);
					carveCrater(x, y, radius);
				}
			}
			shotLeaving = selfOverlap;
		}

		boolean falling = false;

		/** Движение бонусов и надписей */
		synchronized (effects) {
			for (int i = 0; i < effects.size(); ++i) {
				int[] p = (int[]) effects.elementAt(i);
				int x = p[0];
				int y = p[1];
				int surfaceY = groundLevel(x);
				switch (p[2]) {
					case 0:
						/** Ящик падает, пока не коснется земли */
						if (y < surfaceY - 10) {
							p[1] += 3;
							falling = true;
						}
						break;
					case 1:
					case 2:
					case 3:
						/** Надписи всплывают и исчезают */
						--p[1];
						if (y < p[4]) {
							effects.removeElementAt(i--);
						}
						break;
					case 4:
						if (y < surfaceY) {
							p[1] += 2;
							break;
						}
						drawSprite(groundGraphics, spriteImage, spriteData
								, 21
								, x, surfaceY, 0, 20);
						effects.removeElementAt(i--);
						break;
					default:
						break;
				}
			}
		}
		cratesFalling = falling;

		if (phase == PLANNING && cooldowns[localPlayer] == 0) {
			/** Поворот ствола в пределах допустимого сектора */
			if (aimMark <= 0L) {
				long limit = -6746518852L * currentPlayer;
				shotAngle[currentPlayer] = Math.min(Math.max(shotAngle[currentPlayer] + angleMomentum
						, limit - 6746518852L)
						, limit);
			}

			/** Истекло время хода */
			if (gameMode == ONLINE
					&& now - turnEnd > 0L) {
				setState(SUMMARY);
				controller.showScreen(
						this
						, new AlertScreen(30, "Соединение разорвано!"
						, "Время истекло.\nВместо Вас игру закончит компьютер!"), false);
				controller.refreshLayout();
			}
		}

		/** Ручная прокрутка камеры */
		if (scroll == 0 && cameraMomentum != 0) {
			if (cameraMomentum > 0) {
				--cameraMomentum;
			} else {
				++cameraMomentum;
			}
		} else {
			cameraMomentum = Math.max(Math.min(cameraMomentum + scroll, 4), -4);
		}

		int projectedCameraX;
		if ((projectedCameraX = cameraTargetX + cameraMomentum)
				< 0) {
			cameraMomentum = 0;
			scroll = 0;
			cameraTargetX = 0;
		} else if (projectedCameraX > 112) {
			cameraTargetX = 112;
			cameraMomentum = 0;
			scroll = 0;
		} else {
			cameraTargetX = projectedCameraX;
		}

		if (!painting) {
			renderBuffer();
		}
	}

	/** Установить следующий ход */
	private void nextTurn() {
		currentPlayer = 1 - currentPlayer;
		cameraTargetX = 112 * currentPlayer;
		if (gameMode == ONLINE) {
			if (currentPlayer == firstPlayer) {
				generateWind();
			}
			turnEnd = turnTime * 1000 + now;
			if (currentPlayer == localPlayer) {
				setState(PLANNING);
			} else {
				setState(INTERVAL);
			}
			cameraTargetX = 112 * currentPlayer;

		} else if (currentPlayer != localPlayer && gameMode != TWO_PLAYERS) {
			/** Ход компьютера */
			setState(ENEMY_PLANNING);
			autoTarget();
			shotGoal = (long) lastShotAngle[currentPlayer] << 8;
		} else {
			if (currentPlayer == localPlayer) {
				generateWind();
			}
			setState(PLANNING);
		}

		for (int i = 0; i < 2; ++i) {
			if (healthTarget[i] <= 0 && phase != SUMMARY) {
				setState(SUMMARY);
				if (gameMode == ONLINE) {
					NetRequest rq = new NetRequest(6, this, true);
					rq.putInt(1, random.nextInt() & ~0x200000 | ((1 - i) << 21));
					controller.sendRequest(this, rq);
				}
				controller.showScreen(this
						, new AlertScreen(30, "Конец игры"
						, ""
						+ playerNames[1 - i] + ""
						+ ((gameMode == ONLINE) ? (""
						+ playerNames[1 - i] + '\u0004' + (playerRanks[1 - i] + 1) + "\n"
						+ playerNames[i] + '\u0004' + (playerRanks[i] - 1) + "") : "")), false);
				controller.refreshLayout();
				return;
			}
		}
	}

	/** Добавить падающие ящики с бонусами, чтобы их на поле было три */
	private void spawnCrates() {
		int crates = 0;
		for (int i = 0; i < effects.size(); ++i) {
			int[] p = (int[]) effects.elementAt(i);
			if (p[2] == 0) {
				++crates;
			}
		}

		cratesFalling = 3 > crates;

		for (int i = 0; i < 3 - crates; ++i) {
			/** Случайный бонус с ограничением на число здоровья и зонтов */
			int type;
			do {
				type = bonusPool[(levelRandom.nextInt() >>> 1) % bonusPool.length];
			} while (type == 17 && umbrellaKits == 0 || type == 16 && repairKits == 0);
			if (type == 17) {
				--umbrellaKits;
			}
			if (type == 16) {
				--repairKits;
			}
			/** Ищем место не ближе 15 пикселей к другим ящикам */
			int x;
			while (true) {
				x = (levelRandom.nextInt() >>> 1) % 160 + 40;
				boolean free = true;
				for (int j = 0; j < effects.size(); ++j) {
					int p2[] = (int[]) effects.elementAt(j);
					if (p2[2] == 0 && Math.abs(x - p2[0]) < 15) {
						free = false;
						break;
					}
				}
				if (free) {
					break;
				}
			}
			effects.addElement(new int[]{x, -40, 0, type, 0});
		}
	}

	private void setState(int phase) {
		/** Каждый раз запоминаем время начала нового состояния */
		if (this.phase != phase) {
			this.phase = phase;
		}
		stamp = System.currentTimeMillis();
	}

	/** Выбить в местности круглую воронку */
	private void carveCrater(int x, int y, int radius) {
		for (int i = -radius + 1; i < radius; ++i) {
			int h = toInt(radius * cos(asin(((long) i << 32) / radius)));
			int x2;
			if ((x2 = x + i) >= 0 && x2 < 240) {
				byte y2;
				if ((y2 = (byte) Math.max(Math.min(80, y + h), landscapeHeight[x2])) > landscapeHeight[x2]) {
					/** Выбитую часть закрашиваем небом */
					drawSkyGradient(x2, x2, y2 - 1);
				}
				landscapeHeight[x2] = y2;
			}
		}
	}

	public final boolean onRequestComplete(NetRequest rq, Throwable ex) {
		if (ex == null && phase != SUMMARY) {
			switch (rq.type) {
				case 5:
					switch (rq.status) {
						case 1:
						case 2:
							/** Ход соперника */
							if (rq.status == 1) {
								lastShotAngle[currentPlayer] = rq.getInt(20
										, (int) ((-6746518852L * currentPlayer) - 3373259426L >> 8));
								shotTime = rq.getInt(21
										, 11264);
							} else {
								autoTarget();
							}
							shotGoal = (long) lastShotAngle[currentPlayer] << 8;
							turnTime = rq.getInt(22
									, 30);
							setState(TURNING);
							Display.getDisplay(controller.midlet);
							return true;
						case 3:
							controller.closeScreen(this);
							controller.showScreen(null
									, new AlertScreen(30, ""
									, "Соперник ушел - игра отменена."), false);
							return true;
						case 4:
							break;
						case 5:
							firstPlayer = rq.getInt(23, -1);
							currentPlayer = firstPlayer;
							cameraTargetX = 112 * currentPlayer;
							if (currentPlayer == localPlayer) {
								turnEnd = rq.getInt(22
										, 30) * 1000 + now;
								setState(PLANNING);
								return true;
							}
							if (currentPlayer == 1 - localPlayer) {
								setState(INTERVAL);
								break;
							}
							throw new RuntimeException(currentPlayer
									+ " to start?");
						case 6:
							setState(SUMMARY);
							controller.showScreen(null
									, new AlertScreen(30, ""
									, "Соединение разорвано!"), false);
							return true;
						default:
							return true;
					}
					if (phase != SUMMARY) {
						syncThreshold = rq.getInt(
								21
								, 5) << 10;
					}
					return true;
				default:
					return false;
			}
		}
		return false;
	}

	/** Выбрать угол и силу выстрела за соперника */
	private void autoTarget() {
		if ((random.nextInt() & 0x1) == 0
				&& (abilities[currentPlayer].length == 0 || abilities[currentPlayer][0] != 7)) {
			lastShotAngle[currentPlayer] = (int) ((currentPlayer == 0 ? -5059889139L : -8433148565L) >> 8);
			shotTime = 950;
		} else {
			lastShotAngle[currentPlayer] = (int) (-6746518852L * currentPlayer
					- 3373259426L >> 8);
			shotTime = 1080;
		}
	}

}
