/*
 * A stand-in for the game's server, which can't be had. It is not that server: it answers the client's requests
 * on this machine from its own state in memory (sessions, accounts with their tokens, the rating, the search for an
 * opponent, the duels' relay of shots, the results), as the client uses them.
 *
 * Start: java stubs/GameServer.java [port, 18172] [turn seconds, 30]
 *
 * A request is an HTTP POST: byte type, then fields "byte key, byte tag, value" to the end. The answer: byte status,
 * then fields the same way. Tags: I int, S string (UTF), B bytes (short length), L list (short count, elements with
 * their tags), M item (title and text). Key 0 is the session, given in the first answer.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class GameServer implements HttpHandler {
	static class Account {
		String login, password;
		byte[] token = new byte[8];
		int rank;
		/** The match found but not yet told to this account, and the match it plays */
		Match found, match;
	}

	static class Match {
		final Account[] players;
		final int seed, starter;
		int turn;
		long deadline;
		final boolean[] started = new boolean[2];
		/** Shots waiting for each player: angle and charge time */
		final List<List<int[]>> shots = Arrays.asList(new ArrayList<int[]>(), new ArrayList<int[]>());
		boolean counted;

		Match(Account first, Account second, Random random) {
			players = new Account[]{first, second};
			seed = random.nextInt();
			turn = starter = random.nextInt(2);
			first.found = second.found = this;
		}
	}

	private final Random random = new Random();
	private final Map<String, Account> sessions = new HashMap<String, Account>();
	private final List<Account> accounts = new ArrayList<Account>();
	private Account waiting;
	private final int turnSeconds;

	GameServer(int turnSeconds) {
		this.turnSeconds = turnSeconds;
	}

	public static HttpServer start(int port, int turnSeconds) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new GameServer(turnSeconds));
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18172;
		start(port, args.length > 1 ? Integer.parseInt(args[1]) : 30);
		System.out.println("game server stand-in on 127.0.0.1:" + port);
	}

	public synchronized void handle(HttpExchange exchange) throws IOException {
		DataInputStream in = new DataInputStream(exchange.getRequestBody());
		int type = in.readUnsignedByte();
		Map<Integer, Object> request = read(in);
		Map<Integer, Object> answer = new HashMap<Integer, Object>();
		int status = answer(type, request, answer);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		write(new DataOutputStream(bytes), status, answer);
		exchange.sendResponseHeaders(200, bytes.size());
		exchange.getResponseBody().write(bytes.toByteArray());
		exchange.close();
	}

	private int answer(int type, Map<Integer, Object> request, Map<Integer, Object> answer) {
		Object session = request.get(0);
		Account account = sessions.get(session);
		if (account == null) {
			account = byToken((byte[]) request.get(1));
			if (account == null) {
				account = newAccount("guest" + (accounts.size() + 1), null);
				answer.put(20, account.token);
			}
			session = Long.toHexString(random.nextLong());
			sessions.put((String) session, account);
			answer.put(0, session);
		}
		switch (type) {
			case 1: {
				List<Account> best = new ArrayList<Account>(accounts);
				best.sort((a, b) -> b.rank - a.rank);
				List<Object> items = new ArrayList<Object>();
				for (Account a : best) {
					items.add(new String[]{a.login, String.valueOf(a.rank)});
				}
				answer.put(22, items);
				return 1;
			}
			case 2:
				answer.put(24, account.login + "\n" + account.rank);
				return 1;
			case 3: {
				String login = (String) request.get(2), password = (String) request.get(3);
				Account named = byLogin(login);
				if (Integer.valueOf(0).equals(request.get(1))) {
					if (named != null || login.length() == 0) {
						return 2;
					}
					named = newAccount(login, password);
				} else if (named == null || !password.equals(named.password)) {
					return 2;
				}
				sessions.put((String) session, named);
				answer.put(20, named.token);
				return 1;
			}
			case 4:
				return search(account, request, answer);
			case 5:
				return duel(account, request, answer);
			case 6: {
				Match match = account.match;
				if (match != null && !match.counted) {
					int winner = (Integer) request.get(1) >> 21 & 1;
					match.players[winner].rank++;
					match.players[1 - winner].rank--;
					match.counted = true;
				}
				return 1;
			}
			default:
				return 0;
		}
	}

	private int search(Account account, Map<Integer, Object> request, Map<Integer, Object> answer) {
		if (Integer.valueOf(1).equals(request.get(20))) {
			if (waiting == account) {
				waiting = null;
			}
			return 3;
		}
		if (account.found == null) {
			if (waiting == null || waiting == account) {
				waiting = account;
				answer.put(21, 1);
				return 2;
			}
			new Match(waiting, account, random).deadline = System.currentTimeMillis() + 2000L * turnSeconds;
			waiting = null;
		}
		Match match = account.match = account.found;
		account.found = null;
		answer.put(24, match.seed);
		answer.put(23, match.players[0] == account ? 0 : 1);
		answer.put(21, Arrays.asList(match.players[0].login, match.players[1].login));
		answer.put(22, Arrays.asList(match.players[0].rank, match.players[1].rank));
		return 1;
	}

	/** The relay of shots; a player who lets the turn time run out twice over passes the turn */
	private int duel(Account account, Map<Integer, Object> request, Map<Integer, Object> answer) {
		Match match = account.match;
		if (match == null) {
			return 3;
		}
		int me = match.players[0] == account ? 0 : 1;
		long now = System.currentTimeMillis();
		if (request.containsKey(1)) {
			match.shots.get(1 - me).add(new int[]{(Integer) request.get(1), (Integer) request.get(2)});
			match.turn = 1 - me;
			match.deadline = now + 2000L * turnSeconds;
		}
		answer.put(22, turnSeconds);
		if (!match.started[me]) {
			match.started[me] = true;
			answer.put(23, match.starter);
			return 5;
		}
		if (!match.shots.get(me).isEmpty()) {
			int[] shot = match.shots.get(me).remove(0);
			answer.put(20, shot[0]);
			answer.put(21, shot[1]);
			return 1;
		}
		if (match.turn != me && now > match.deadline) {
			match.turn = me;
			match.deadline = now + 2000L * turnSeconds;
			return 2;
		}
		answer.put(21, 1);
		return 4;
	}

	private Account newAccount(String login, String password) {
		Account account = new Account();
		account.login = login;
		account.password = password;
		random.nextBytes(account.token);
		accounts.add(account);
		return account;
	}

	private Account byToken(byte[] token) {
		for (Account account : accounts) {
			if (Arrays.equals(account.token, token)) {
				return account;
			}
		}
		return null;
	}

	private Account byLogin(String login) {
		for (Account account : accounts) {
			if (account.login.equals(login)) {
				return account;
			}
		}
		return null;
	}

	/** Fields to the end of the stream */
	static Map<Integer, Object> read(DataInputStream in) throws IOException {
		Map<Integer, Object> fields = new HashMap<Integer, Object>();
		for (int key; (key = in.read()) >= 0; ) {
			fields.put(key, readValue(in));
		}
		return fields;
	}

	private static Object readValue(DataInputStream in) throws IOException {
		switch (in.readUnsignedByte()) {
			case 'I':
				return in.readInt();
			case 'S':
				return in.readUTF();
			case 'B': {
				byte[] bytes = new byte[in.readUnsignedShort()];
				in.readFully(bytes);
				return bytes;
			}
			case 'L': {
				List<Object> list = new ArrayList<Object>();
				for (int count = in.readUnsignedShort(); count > 0; --count) {
					list.add(readValue(in));
				}
				return list;
			}
			case 'M':
				return new String[]{in.readUTF(), in.readUTF()};
			default:
				throw new IOException("unknown tag");
		}
	}

	static void write(DataOutputStream out, int head, Map<Integer, Object> fields) throws IOException {
		out.writeByte(head);
		for (Map.Entry<Integer, Object> field : fields.entrySet()) {
			out.writeByte(field.getKey());
			writeValue(out, field.getValue());
		}
		out.flush();
	}

	private static void writeValue(DataOutputStream out, Object value) throws IOException {
		if (value instanceof Integer) {
			out.writeByte('I');
			out.writeInt((Integer) value);
		} else if (value instanceof String) {
			out.writeByte('S');
			out.writeUTF((String) value);
		} else if (value instanceof byte[]) {
			out.writeByte('B');
			out.writeShort(((byte[]) value).length);
			out.write((byte[]) value);
		} else if (value instanceof String[]) {
			out.writeByte('M');
			out.writeUTF(((String[]) value)[0]);
			out.writeUTF(((String[]) value)[1]);
		} else {
			List<?> list = (List<?>) value;
			out.writeByte('L');
			out.writeShort(list.size());
			for (Object element : list) {
				writeValue(out, element);
			}
		}
	}
}
