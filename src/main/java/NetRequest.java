/*
 * Serves as both a server request and its loading screen: callers fill fields with the put
 * methods, the canvas pushes it as a screen unless silent and calls exchange on a worker thread,
 * and the getters then read the parsed answer. exchange POSTs the type byte, the saved session if
 * there is one, and each field tagged I, S or B, then reads a status byte and key-value pairs
 * until the stream ends, where values may also be lists (L) or menu items (M). A session value
 * under key 0 in any answer is kept in a static and sent with every later request of any instance.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;

/**
 * Запрос к серверу игры; пока он идет, его экран - окошко загрузки над владельцем.
 * Запрос и ответ: тип (или статус) байтом, затем поля "байт ключа, байт тега, значение" до конца.
 */
public class NetRequest extends GameBase {
	/** Сессия, выданная сервером в первом ответе; уходит ключом 0 со всеми следующими запросами */
	private static Object session;

	public final int type;
	public int status;
	/** Тихий запрос уходит без окошка загрузки */
	boolean silent;
	private final Hashtable fields = new Hashtable();
	/**
	 * Starts empty so getters give defaults or null before an exchange; it is replaced only after
	 * a complete read, so a failed exchange keeps the earlier answer.
	 */
	private Hashtable answer = new Hashtable();

	public NetRequest(int type, GameBase owner) {
		this(type, owner, false);
	}

	public NetRequest(int type, GameBase owner, boolean silent) {
		super(0);
		this.type = type;
		this.silent = silent;
	}

	public void putInt(int key, int value) {
		// A repeated key replaces the earlier value; only the low byte of a key is written.
		fields.put(new Integer(key), new Integer(value));
	}

	public void putString(int key, String value) {
		fields.put(new Integer(key), value);
	}

	public void putBytes(int key, byte[] value) {
		fields.put(new Integer(key), value);
	}

	public int getInt(int key, int value) {
		Object field = answer.get(new Integer(key));
		// A missing or non-Integer value yields the given default.
		return field instanceof Integer ? ((Integer) field).intValue() : value;
	}

	public String getString(int key) {
		// A missing key gives null; a value read under a different tag makes these casts throw
		// ClassCastException.
		return (String) answer.get(new Integer(key));
	}

	public byte[] getBytes(int key) {
		return (byte[]) answer.get(new Integer(key));
	}

	public Vector getList(int key) {
		return (Vector) answer.get(new Integer(key));
	}

	/** Запрос покажет окошко загрузки, когда уйдет */
	public void send() {
		// Clearing silent makes sendRequest push this request as a loading screen.
		silent = false;
	}

	public void renderFrame(Graphics g, boolean top) {
		AssetLoader.load();
		g.setColor(0);
		g.fillRect(44, 43, 40, 40);
		// The frame cycles 0 to 19, changing every 100 ms of now; e.g. now = 2350 gives 23 % 20 =
		// frame 3. Anchor 20 is TOP | LEFT.
		drawSprite(g, AssetLoader.spriteImage, AssetLoader.spriteData, (int) (now / 100 % 20), 54, 53, 0, 20);
	}

	/** Обмен с сервером: POST на url, ответ разбирается в поля */
	void exchange(String url) throws IOException {
		HttpConnection connection = (HttpConnection) Connector.open(url);
		try {
			connection.setRequestMethod(HttpConnection.POST);
			DataOutputStream out = connection.openDataOutputStream();
			out.writeByte(type);
			if (session != null) {
				writeField(out, 0, session);
			}
			// Fields go out in Hashtable enumeration order, not in the order of the put calls.
			for (Enumeration keys = fields.keys(); keys.hasMoreElements(); ) {
				Integer key = (Integer) keys.nextElement();
				writeField(out, key.intValue(), fields.get(key));
			}
			out.close();
			// A non-200 reply fails with its response message, before any field is parsed.
			if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
				throw new IOException(connection.getResponseMessage());
			}
			DataInputStream in = connection.openDataInputStream();
			Hashtable result = new Hashtable();
			status = in.readUnsignedByte();
			// read() returns -1 at end of stream, which ends the loop; each key is one unsigned
			// byte.
			for (int key; (key = in.read()) >= 0; ) {
				result.put(new Integer(key), readValue(in));
			}
			in.close();
			answer = result;
			// Only an answer carrying key 0 changes the session; others keep the old one.
			if (result.containsKey(new Integer(0))) {
				session = result.get(new Integer(0));
			}
		} finally {
			// The connection is closed whether the exchange succeeds or throws.
			connection.close();
		}
	}

	private static void writeField(DataOutputStream out, int key, Object value) throws IOException {
		out.writeByte(key);
		if (value instanceof Integer) {
			out.writeByte('I');
			out.writeInt(((Integer) value).intValue());
		} else if (value instanceof String) {
			out.writeByte('S');
			out.writeUTF((String) value);
		} else {
			// Anything neither Integer nor String is cast to byte[]; its length goes out as a
			// 16-bit short before the bytes.
			byte[] bytes = (byte[]) value;
			out.writeByte('B');
			out.writeShort(bytes.length);
			out.write(bytes);
		}
	}

	private static Object readValue(DataInputStream in) throws IOException {
		// The tag is one unsigned byte; an unknown tag aborts the whole read with an IOException.
		switch (in.readUnsignedByte()) {
			case 'I':
				return new Integer(in.readInt());
			case 'S':
				return in.readUTF();
			case 'B': {
				byte[] bytes = new byte[in.readUnsignedShort()];
				in.readFully(bytes);
				return bytes;
			}
			case 'L': {
				// A list is a 16-bit count then that many tagged values read recursively, so lists
				// can nest.
				int count = in.readUnsignedShort();
				Vector list = new Vector(count);
				for (int i = 0; i < count; ++i) {
					list.addElement(readValue(in));
				}
				return list;
			}
			case 'M': {
				// The first UTF string is the item's title, the second its value; maxLength 0
				// keeps that string as the value.
				String title = in.readUTF();
				return new MenuItem(title, in.readUTF(), 0);
			}
			default:
				throw new IOException("tag");
		}
	}
}
