import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** Сообщение: заголовок, текст по ширине экрана, кнопки в ряд */
public class AlertScreen extends GameBase {
	/** Без кнопок не закрывается само: клавишу получает контроллер */
	public boolean persistent;
	private final String title;
	private final Vector lines;
	private final String[] buttons;
	private final int timeout;
	private long closeTime;
	private int scroll;
	private int chosen;

	public AlertScreen(int id, String title, String text) {
		this(id, title, text, null);
	}

	public AlertScreen(int id, String title, String text, String[] buttons) {
		this(id, title, text, buttons, 0);
	}

	public AlertScreen(int id, String title, String text, String[] buttons, int timeout) {
		super(id);
		this.title = title;
		this.buttons = buttons;
		this.timeout = timeout;
		lines = wrap(text, 116);
	}

	/** Разбивка по словам; '\n' и '\f' начинают новую строку */
	private static Vector wrap(String text, int width) {
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		for (int i = 0; i <= text.length(); ++i) {
			char c = i < text.length() ? text.charAt(i) : '\n';
			if (c == '\n' || c == '\f') {
				lines.addElement(line.toString());
				line.setLength(0);
				continue;
			}
			line.append(c);
			if (font.stringWidth(line.toString()) > width) {
				int space = line.toString().lastIndexOf(' ');
				int end = space > 0 ? space : line.length() - 1;
				lines.addElement(line.toString().substring(0, end));
				line.delete(0, space > 0 ? end + 1 : end);
			}
		}
		return lines;
	}

	public void tick() {
		if (timeout > 0) {
			if (closeTime == 0) {
				closeTime = now + timeout;
			} else if (now > closeTime) {
				controller.closeScreen(this);
			}
		}
	}

	/** Сколько строк текста помещается между заголовком и кнопками */
	private int visibleRows() {
		return Math.min(lines.size(), (127 - 8) / lineHeight - (buttons == null ? 1 : 2));
	}

	public void renderFrame(Graphics g, boolean top) {
		int rows = visibleRows();
		int height = (rows + (buttons == null ? 1 : 2)) * lineHeight + 4;
		int y = 63 - height / 2;
		g.setColor(0);
		g.fillRect(2, y, 124, height);
		g.setColor(0xFFFFFF);
		g.drawRect(2, y, 123, height - 1);
		y += 2;
		g.setColor(0xFFFF00);
		g.drawString(title, 64, y, Graphics.HCENTER | Graphics.TOP);
		g.setColor(0xFFFFFF);
		for (int i = scroll; i < scroll + rows; ++i) {
			String line = (String) lines.elementAt(i);
			int right = line.indexOf('\u0004');
			y += lineHeight;
			if (right >= 0) {
				g.drawString(line.substring(right + 1), 120, y, Graphics.RIGHT | Graphics.TOP);
				line = line.substring(0, right);
			}
			g.drawString(line, 6, y, Graphics.LEFT | Graphics.TOP);
		}
		if (buttons != null) {
			y += lineHeight;
			int width = 120 / buttons.length;
			for (int i = 0; i < buttons.length; ++i) {
				g.setColor(i == chosen ? 0x804000 : 0x404040);
				g.fillRect(5 + i * width, y, width - 2, lineHeight);
				g.setColor(0xFFFFFF);
				g.drawString(buttons[i], 4 + i * width + width / 2, y, Graphics.HCENTER | Graphics.TOP);
			}
		}
	}

	public boolean handleKeyPress(int code, int key) throws Exception {
		switch (key) {
			case Canvas.UP:
				scroll = Math.max(scroll - 1, 0);
				return true;
			case Canvas.DOWN:
				scroll = Math.min(scroll + 1, lines.size() - visibleRows());
				return true;
			case Canvas.LEFT:
			case Canvas.RIGHT:
				if (buttons != null) {
					chosen = (chosen + (key == Canvas.LEFT ? buttons.length - 1 : 1)) % buttons.length;
				}
				return true;
			case 3:
			case Canvas.FIRE:
				if (buttons != null) {
					controller.handleMenuAction(this, chosen, buttons[chosen]);
				} else if (persistent) {
					return false;
				} else {
					controller.closeScreen(this);
				}
				return true;
			default:
				return false;
		}
	}
}
