/*
 * Draws a centred box with the title and one row per entry, plain strings centred and MenuItem
 * rows with the title on the left and summary on the right. UP and DOWN move a wrapping selection;
 * key 3 or FIRE either opens a text editor for an editable MenuItem or passes the index and entry
 * to the controller's handleMenuAction. Entries may mix strings and MenuItems, and itemAt casts,
 * so it throws on a string entry.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/** Меню: строки или MenuItem, по строке на пункт, выбранный отмечен */
public class MenuList extends GameBase {
	/** Пункт "назад": отличается от других пустых названий самим объектом */
	public static final String BACK = new String();

	public final Vector items;
	private final String title;
	private int selected;

	public MenuList(int id, String title, Vector items) {
		super(id);
		this.title = title;
		this.items = items;
	}

	public MenuItem itemAt(int index) {
		return (MenuItem) items.elementAt(index);
	}

	public void renderFrame(Graphics g, boolean top) {
		// The box holds items + 1 rows centred on y = 63; e.g. 4 items with lineHeight 12 give y =
		// 63 - 60 / 2 = 33.
		int y = 63 - (items.size() + 1) * lineHeight / 2;
		g.setColor(0);
		g.fillRect(4, y - 2, 120, (items.size() + 1) * lineHeight + 4);
		g.setColor(0xFFFF00);
		g.drawString(title, 64, y, Graphics.HCENTER | Graphics.TOP);
		for (int i = 0; i < items.size(); ++i) {
			Object item = items.elementAt(i);
			y += lineHeight;
			if (i == selected) {
				g.setColor(0x804000);
				g.fillRect(6, y, 116, lineHeight);
			}
			g.setColor(0xFFFFFF);
			if (item instanceof MenuItem) {
				g.drawString(((MenuItem) item).title, 8, y, Graphics.LEFT | Graphics.TOP);
				g.drawString(((MenuItem) item).summary(), 120, y, Graphics.RIGHT | Graphics.TOP);
			} else {
				g.drawString((String) item, 64, y, Graphics.HCENTER | Graphics.TOP);
			}
		}
	}

	public boolean handleKeyPress(int code, int key) throws Exception {
		switch (key) {
			case Canvas.UP:
				// Adding items.size() before subtracting keeps the value non-negative, so UP from
				// row 0 wraps to the last row.
				selected = (selected + items.size() - 1) % items.size();
				return true;
			case Canvas.DOWN:
				selected = (selected + 1) % items.size();
				return true;
			case 3:
			case Canvas.FIRE: {
				Object item = items.elementAt(selected);
				// Only MenuItems with maxLength > 0 hold a StringBuffer, so only they are edited;
				// everything else, BACK included, goes to the controller.
				if (item instanceof MenuItem && ((MenuItem) item).maxLength > 0) {
					edit((MenuItem) item);
				} else {
					controller.handleMenuAction(this, selected, item);
				}
				return true;
			}
			default:
				return false;
		}
	}

	/** Ввод текста пункта в TextBox; по команде текст переходит в пункт и игра возвращается на экран */
	private void edit(final MenuItem item) {
		// The item's own StringBuffer is refilled in place, so whoever holds the value sees the
		// new text.
		final StringBuffer text = (StringBuffer) item.value;
		final Display display = Display.getDisplay(controller.midlet);
		final TextBox box = new TextBox(item.title, text.toString(), item.maxLength, TextField.ANY);
		box.addCommand(new Command("OK", Command.OK, 1));
		box.setCommandListener(new CommandListener() {
			public void commandAction(Command command, Displayable displayable) {
				text.setLength(0);
				text.append(box.getString());
				// Setting the controller canvas current puts the game back on screen; the listener
				// does not check which command fired.
				display.setCurrent(controller);
			}
		});
		display.setCurrent(box);
	}
}
