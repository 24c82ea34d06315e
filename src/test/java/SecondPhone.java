import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/** Test helper: a second phone that sends its own requests to the server */
class SecondPhone {
	private Object session;
	int status;
	Map<Integer, Object> answer;

	/** A request of type with int fields given as key, value, key, value... */
	int send(int type, int... fields) throws Exception {
		Map<Integer, Object> request = new HashMap<Integer, Object>();
		if (session != null) {
			request.put(0, session);
		}
		// Fields go in key, value pairs; an odd count throws on the last key.
		for (int i = 0; i < fields.length; i += 2) {
			request.put(fields[i], fields[i + 1]);
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(OnlineTest.URL).openConnection();
		connection.setDoOutput(true);
		GameServer.write(new DataOutputStream(connection.getOutputStream()), type, request);
		DataInputStream in = new DataInputStream(connection.getInputStream());
		status = in.readUnsignedByte();
		answer = GameServer.read(in);
		// The session from key 0 is kept and sent with every later request.
		if (answer.containsKey(0)) {
			session = answer.get(0);
		}
		return status;
	}
}
