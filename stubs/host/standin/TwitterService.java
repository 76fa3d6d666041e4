package standin;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for Twitter's sign-in service, which isn't here: a loopback HTTP server on
 * 127.0.0.1:56067 that answers twitter4j's OAuth calls (src/test/resources/twitter4j.properties
 * points them here). The request-token call gets a fresh token; the authenticate page answers with
 * a redirect to the callback that the token was asked for, carrying a fresh verifier; the
 * access-token call gets a fresh access token only with the verifier issued for its request token.
 * <p>
 * twitter4j's HTTP proxy setting points here too, so that no call leaves this machine: a request for
 * another host, or a tunnel (CONNECT, as for TwitPic's fixed https upload address), is refused.
 * <p>
 * The platform refuses a network call from the app's main thread, which Robolectric lets through;
 * so the stand-in refuses a call that the main thread waits on in twitter4j.
 */
public class TwitterService implements AutoCloseable {
	public static final int PORT = 56067;
	public static final String URL = "http://127.0.0.1:" + PORT;

	/** The request tokens issued, in order. */
	public final List<String> requestTokens = new CopyOnWriteArrayList<>();
	/** The verifiers of the access-token calls that got an access token, in order. */
	public final List<String> verified = new CopyOnWriteArrayList<>();
	/** What was refused: the hosts of tunnels and requests for other hosts, and calls from the main thread. */
	public final List<String> refused = new CopyOnWriteArrayList<>();
	/** Each request token's callback and, once its page was opened, its verifier. */
	private final Map<String, String[]> pending = new ConcurrentHashMap<>();
	private final ServerSocket server = new ServerSocket();

	public TwitterService() throws IOException {
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
		Thread thread = new Thread(this::serve, "Twitter stand-in");
		thread.setDaemon(true);
		thread.start();
	}

	private void serve() {
		while (!server.isClosed()) {
			try (Socket socket = server.accept()) {
				answer(socket.getInputStream(), socket.getOutputStream());
			} catch (IOException e) {
				// the next connection, or the end once closed
			}
		}
	}

	private void answer(InputStream in, OutputStream out) throws IOException {
		String[] request = line(in).split(" ");
		Map<String, String> params = new HashMap<>();
		int length = 0;
		for (String header; !(header = line(in)).isEmpty();) {
			String name = header.substring(0, header.indexOf(':')).trim(), value = header.substring(header.indexOf(':') + 1).trim();
			if (name.equalsIgnoreCase("Content-Length"))
				length = Integer.parseInt(value);
			else if (name.equalsIgnoreCase("Authorization") && value.startsWith("OAuth "))
				parse(value.substring(6).replace("\"", ""), ",", params);
		}
		parse(new String(in.readNBytes(length), StandardCharsets.UTF_8), "&", params);

		String target = request[1];
		if (fromMainThread()) {
			refused.add("main thread: " + target);
			reply(out, "403 Forbidden", null, "");
			return;
		}
		if (request[0].equals("CONNECT")) {
			refused.add(target);
			reply(out, "403 Forbidden", null, "");
			return;
		}
		if (target.startsWith("http://")) { // through the proxy
			String host = target.substring(7, target.indexOf('/', 7) < 0 ? target.length() : target.indexOf('/', 7));
			if (!host.equals("127.0.0.1:" + PORT)) {
				refused.add(host);
				reply(out, "403 Forbidden", null, "");
				return;
			}
			target = target.substring(7 + host.length());
		}
		if (target.contains("?"))
			parse(target.substring(target.indexOf('?') + 1), "&", params);
		String path = target.replaceFirst("\\?.*", ""), token = params.get("oauth_token");
		String[] callbackAndVerifier = token == null ? null : pending.get(token);

		// OAuth signatures and consumer keys are never checked here, unlike Twitter, which answers
		// 401 to a call whose signature is wrong.
		if (path.equals("/oauth/request_token") && params.containsKey("oauth_callback")) {
			token = fresh();
			pending.put(token, new String[] { params.get("oauth_callback"), null });
			requestTokens.add(token);
			reply(out, "200 OK", null, "oauth_token=" + token + "&oauth_token_secret=" + fresh() + "&oauth_callback_confirmed=true");
		} else if (path.equals("/oauth/authenticate") && callbackAndVerifier != null) {
			callbackAndVerifier[1] = fresh();
			reply(out, "302 Found", callbackAndVerifier[0] + "?oauth_token=" + token + "&oauth_verifier=" + callbackAndVerifier[1], "");
		} else if (path.equals("/oauth/access_token") && callbackAndVerifier != null && callbackAndVerifier[1] != null
				&& callbackAndVerifier[1].equals(params.get("oauth_verifier"))) {
			pending.remove(token);
			verified.add(callbackAndVerifier[1]);
			reply(out, "200 OK", null, "oauth_token=" + fresh() + "&oauth_token_secret=" + fresh() + "&user_id=1&screen_name=user");
		} else {
			reply(out, "401 Unauthorized", null, "");
		}
	}

	private static boolean fromMainThread() {
		for (StackTraceElement frame : Looper.getMainLooper().getThread().getStackTrace())
			if (frame.getClassName().startsWith("twitter4j."))
				return true;
		return false;
	}

	private static String fresh() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static void parse(String text, String separator, Map<String, String> params) {
		for (String pair : text.split(separator)) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				params.put(URLDecoder.decode(pair.substring(0, eq).trim(), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != '\n';) {
			if (b < 0)
				throw new IOException("closed");
			if (b != '\r')
				line.write(b);
		}
		return line.toString(StandardCharsets.ISO_8859_1);
	}

	private static void reply(OutputStream out, String status, String location, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		out.write(("HTTP/1.1 " + status + "\r\n" + (location == null ? "" : "Location: " + location + "\r\n")
				+ "Content-Type: text/plain\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n")
						.getBytes(StandardCharsets.UTF_8));
		out.write(bytes);
		out.flush();
	}

	@Override
	public void close() throws IOException {
		server.close();
	}
}
