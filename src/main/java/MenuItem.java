/** Пункт меню со значением; при maxLength > 0 значение - вводимый текст */
public class MenuItem {
	public final String title;
	public Object value;
	final int maxLength;

	public MenuItem(String title, Object value, int maxLength) {
		this.title = title;
		this.maxLength = maxLength;
		// An editable item ignores the given value and starts with an empty buffer that edit
		// fills.
		this.value = maxLength > 0 ? new StringBuffer() : value;
	}

	public String summary() {
		return value == null ? "" : value.toString();
	}
}
