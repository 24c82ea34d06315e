import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Один экран игры в стеке GameCanvas; здесь же общие средства рисования и 32.32 арифметика */
public class GameBase {
	static final Random random = new Random();
	static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Every screen steps its rows by this one height, fixed once from the small system font.
	 */
	static final int lineHeight = font.getHeight();

	/** 1.0, pi и pi/2 с 32 битами дробной части */
	private static final long ONE = 1L << 32, PI = 13493037704L, HALF_PI = PI >> 1;

	public final int screenId;
	public GameCanvas controller;
	/**
	 * The loop sets this before each tick, and resetClock sets it when the screen is shown or
	 * uncovered.
	 */
	public long now;
	/** Пауза между кадрами, 0 - как решит контроллер */
	public int frameDelay;

	public GameBase(int screenId) {
		this.screenId = screenId;
	}

	public void renderFrame(Graphics g, boolean top) {
	}

	public void tick() {
	}

	/** false - клавиша не обработана, ее получит контроллер */
	public boolean handleKeyPress(int code, int key) throws Exception {
		return false;
	}

	public void handleKeyRelease(int key) {
	}

	/** false - ответ на запрос обработает контроллер */
	public boolean onRequestComplete(NetRequest request, Throwable error) {
		return false;
	}

	public void resetClock() {
		now = System.currentTimeMillis();
	}

	public void renderBuffer() {
		controller.refreshLayout();
	}

	/** Картинка из ресурсов; пустая 1x1, если ее нет */
	static Image loadImage(String name) {
		try {
			return Image.createImage(name);
		} catch (Exception e) {
			// A blank mutable image means callers still have something to draw when the resource
			// is missing.
			return Image.createImage(1, 1);
		}
	}

	/** Содержимое ресурса, null если его нет. Ресурс называется полным путем в архиве */
	static byte[] loadResource(String name) {
		// Only absolute names are looked up; a relative name gives null, as if the resource were
		// missing.
		InputStream in = name.startsWith("/") ? GameBase.class.getResourceAsStream(name) : null;
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[256];
			// read returns -1 at the end; a zero-byte read also ends the loop.
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	/** Как Graphics.drawRegion (transform 0 или 2 - зеркально), но рисует только часть области внутри картинки */
	static void drawRegion(Graphics g, Image image, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
		int left = Math.max(sx, 0), top = Math.max(sy, 0);
		int right = Math.min(sx + w, image.getWidth()), bottom = Math.min(sy + h, image.getHeight());
		if (right <= left || bottom <= top) {
			return;
		}
		// When mirrored, the cut-off part moves to the other side, so the offset counts from the
		// right edge. Example: sx=0, w=20, image width 15 gives right=15 and x moves by 5.
		x += transform == 0 ? left - sx : sx + w - right;
		g.drawRegion(image, left, top, right - left, bottom - top, transform, x, y + top - sy, anchor);
	}

	/** Кадр frame спрайта: область data[4f..4f+3] = x, y, ширина, высота */
	static void drawSprite(Graphics g, Image image, byte[] data, int frame, int x, int y, int transform, int anchor) {
		if (data == null) {
			return;
		}
		int i = frame << 2;
		// The table bytes are unsigned, so every coordinate and size is 0..255.
		drawRegion(g, image, data[i] & 0xFF, data[i + 1] & 0xFF, data[i + 2] & 0xFF, data[i + 3] & 0xFF, transform, x, y, anchor);
	}

	static long toFixed(int value) {
		return (long) value << 32;
	}

	static int toInt(long value) {
		return (int) (value >> 32);
	}

	private static long multiply(long a, long b) {
		// Each factor drops 8 fraction bits so the product fits in 64 bits: 24+24 fraction bits,
		// shifted by 16, leaves 32. It only fits while |a*b| stays below about 2^15.
		return (a >> 8) * (b >> 8) >> 16;
	}

	static long cos(long angle) {
		// cos is even and has period 2pi, so the angle folds into [0, pi].
		angle = Math.abs(angle % (PI << 1));
		if (angle > PI) {
			angle = (PI << 1) - angle;
		}
		// Past pi/2, cos(x) = -cos(pi - x), so the series only runs on [0, pi/2].
		boolean negative = angle > HALF_PI;
		if (negative) {
			angle = PI - angle;
		}
		/** Ряд Тейлора на [0, pi/2] */
		long x2 = multiply(angle, angle), result = ONE;
		// Horner form of the series up to x^10/10!, built innermost first: 1 - x^2/(2*1)*(1 -
		// x^2/(4*3)*(...)).
		for (int n = 10; n > 0; n -= 2) {
			result = ONE - multiply(result, x2) / (n * (n - 1));
		}
		return negative ? -result : result;
	}

	static long sin(long angle) {
		return cos(angle - HALF_PI);
	}

	/** Арксинус значения из -1..1: делением отрезка [-pi/2, pi/2] пополам */
	static long asin(long value) {
		long low = -HALF_PI, high = HALF_PI;
		// The loop stops at a width of one unit (2^-32). That takes about 34 halvings of pi, each
		// costing one sin call.
		while (high - low > 1) {
			long middle = low + high >> 1;
			if (sin(middle) < value) {
				low = middle;
			} else {
				high = middle;
			}
		}
		return low;
	}

	/** Квадратный корень 32.32 значения */
	static long sqrt(long value) {
		long root = 0;
		// This is the integer root of the raw 64-bit value. Since sqrt(2^32*v) = 2^16*sqrt(v), a
		// shift left by 16 restores 32 fraction bits. Example: 4.0 = 2^34, whose raw root is 2^17,
		// and 2^17 << 16 = 2^33 = 2.0.
		for (long bit = 1L << 62; bit != 0; bit >>>= 2) {
			if (value >= root + bit) {
				value -= root + bit;
				root = (root >> 1) + bit;
			} else {
				root >>= 1;
			}
		}
		return root << 16;
	}
}
