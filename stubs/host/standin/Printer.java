package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PortUnreachableException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;

/**
 * Stands in for the photo printer device, which isn't here. It speaks the PPVP frames that
 * ClientHandler reads and writes (command, three argument bytes, big-endian payload length, then the
 * payload) and keeps what it receives for the tests: each print job (NEW_PRINT's arguments, the data,
 * the files saved to the output folder), the firmware it was sent and the Wi-Fi settings.
 * <p>
 * Dock mode connects to Connection's server on 127.0.0.1:56065 (and again after each session, as
 * multi-print restarts the server for every photo). Wi-Fi mode listens on 127.0.0.2:631 and announces
 * its name, NUL-terminated, from 127.0.0.2 to UDP 127.0.0.1:56066 every 100 ms. WiFiHandler keeps
 * listening until 750 ms pass without a reply, so after three announcements that arrived (a send
 * that is not refused by the port) the printer keeps quiet for 1.2 s and the search can end.
 * {@link #serve} runs the same device over any stream pair (the USB accessory stand-in uses it).
 */
public class Printer implements AutoCloseable {
	static final int ACK = 1, HELLO = 2, STATUS = 4, NEW_PRINT = 5, READY_TO_SEND = 7,
			REQUEST_PARTIAL_DATA = 8, SEND_PARTIAL_DATA = 9, RESUME_PRINT = 11,
			REQUEST_FIRMWARE_UPDATE = 16, GET_FIRMWARE_CHUNK = 17, SEND_FIRMWARE_CHUNK = 18,
			FIRMWARE_UPDATE_STATUS = 19, SETTINGS_ACK = 65;
	static final int CHUNK = 16384, TIMEOUT = 20000;
	public static final InetAddress WIFI_ADDRESS = address(127, 0, 0, 2), APP_ADDRESS = address(127, 0, 0, 1);

	/** One print job: NEW_PRINT's arguments, the sizes it announced and what was pulled. */
	public static class Job {
		public int copies, panoramaMode, idPhoto;
		/** The data size; for a panorama (panoramaMode != 0) the three page sizes, 0 for no page. */
		public int[] sizes;
		public byte[] data;
		/** printN.jpg, or printN_1.jpg .. printN_3.jpg for a panorama's pages in the order sent. */
		public final List<File> files = new CopyOnWriteArrayList<>();
	}

	public final String name;
	public final File outDir;
	/** What HELLO reports; the defaults are current firmware of printer type 1, so no update starts. */
	public volatile int firmwareMajor = 3, firmwareMinor = 79, printerType = 1;
	/** The most data it asks for at once (smaller over the USB accessory link). */
	public volatile int chunk = CHUNK;
	/** How long the printer stays in STATUS 3 (printing) before STATUS 6 (done). */
	public volatile long printMillis = 300;
	public final List<Job> jobs = new CopyOnWriteArrayList<>();
	/** The firmware received by the last update, or null. */
	public volatile byte[] firmware;
	/** The last Wi-Fi settings received (ssid, password, name, mode, ip, mask), or null. */
	public volatile Map<String, String> settings;

	private volatile int[] fault;
	private volatile boolean running = true;
	private final List<AutoCloseable> sockets = new CopyOnWriteArrayList<>();
	private final List<Thread> threads = new CopyOnWriteArrayList<>();

	public Printer(String name, File outDir) {
		this.name = name;
		this.outDir = outDir;
		outDir.mkdirs();
	}

	/**
	 * The next print reports STATUS(status, code) after its data arrived instead of printing. Codes
	 * ClientHandler knows, status 4: 1 or 3 replace cartridge, 4 or 27 paper jam, 20 or 22 insert
	 * cartridge (the printer then waits for RESUME_PRINT and prints), 28 paper jam (wait), 40 paper
	 * tray not empty, 41 battery low; status 9 or 11 insert panorama cartridge, 10 replace cartridge,
	 * 5 or 7 restart printer.
	 */
	public void failNext(int status, int code) {
		fault = new int[] { status, code };
	}

	/** Sets the app's Wi-Fi to 127.0.0.1 with mask 255.255.255.255, so its search goes to loopback. */
	public static void useLoopbackWifi() {
		Context context = RuntimeEnvironment.getApplication();
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007F;
		dhcp.netmask = 0xFFFFFFFF;
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
	}

	/**
	 * Connects to Connection's server, retrying for up to 15 s each time, and serves each session;
	 * 1.5 s after a session it connects again (multi-print starts a new server for each photo).
	 */
	public Printer startDock() {
		return start("printer dock", () -> {
			long giveUp = System.currentTimeMillis() + 15000;
			while (running && System.currentTimeMillis() < giveUp) {
				try (Socket s = new Socket()) {
					sockets.add(s);
					s.connect(new InetSocketAddress(APP_ADDRESS, 56065), 1000);
					serve(s);
					// the app's server loop notices the finished print within its 1 s accept timeout
					pause(1500);
					giveUp = System.currentTimeMillis() + 15000;
				} catch (IOException e) {
					pause(100);
				} finally {
					sockets.removeIf(x -> x instanceof Socket);
				}
			}
		});
	}

	/** Listens on 127.0.0.2:631 and announces itself to the app's search. */
	public Printer startWifi() throws IOException {
		ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(WIFI_ADDRESS, 631));
		sockets.add(server);
		DatagramSocket udp = new DatagramSocket(new InetSocketAddress(WIFI_ADDRESS, 0));
		udp.connect(APP_ADDRESS, 56066);
		sockets.add(udp);
		start("printer wifi", () -> {
			while (running) {
				try (Socket s = server.accept()) {
					sockets.add(s);
					serve(s);
				} catch (IOException e) {
					pause(100);
				} finally {
					sockets.removeIf(x -> x instanceof Socket);
				}
			}
		});
		return start("printer announce", () -> {
			byte[] packet = (name + "\0").getBytes(StandardCharsets.US_ASCII);
			int heard = 0;
			while (running) {
				try {
					udp.send(new DatagramPacket(packet, packet.length));
					heard++;
				} catch (PortUnreachableException e) {
					heard = 0;
				} catch (IOException e) {
					return;
				}
				pause(heard >= 3 ? 1200 : 100);
				if (heard >= 3)
					heard = 0;
			}
		});
	}

	/** Stops the threads and closes every socket; waits at most 2 s per thread. */
	@Override
	public void close() {
		running = false;
		for (AutoCloseable s : sockets)
			try { s.close(); } catch (Exception e) {}
		for (Thread t : threads)
			try { t.join(2000); } catch (InterruptedException e) {}
	}

	private void serve(Socket s) throws IOException {
		s.setSoTimeout(TIMEOUT);
		s.setTcpNoDelay(true);
		serve(s.getInputStream(), s.getOutputStream());
	}

	/** One session of the device over a stream pair; returns when the app ends it. */
	public void serve(InputStream input, OutputStream out) throws IOException {
		DataInputStream in = new DataInputStream(input);
		Job job = null;
		byte[] f;
		send(out, HELLO, firmwareMajor, firmwareMinor, printerType, null);
		try {
			while (running && (f = read(in)) != null) {
				switch (f[0]) {
				case HELLO:
					send(out, STATUS, 1, 0, 0, null);
					break;
				case NEW_PRINT:
					job = new Job();
					job.copies = f[1];
					job.panoramaMode = f[2];
					job.idPhoto = f[3];
					job.sizes = new int[f[2] != 0 ? 3 : 1];
					for (int i = 0; i < job.sizes.length; i++)
						job.sizes[i] = toInt(f, 8 + 4 * i);
					send(out, ACK, NEW_PRINT, 0, 1, null);
					break;
				case READY_TO_SEND:
					job.data = pull(in, out, Arrays.stream(job.sizes).sum(), REQUEST_PARTIAL_DATA, SEND_PARTIAL_DATA);
					save(job);
					int[] error = fault;
					fault = null;
					if (error != null)
						send(out, STATUS, error[0], error[1], 0, null);
					else
						print(out, job);
					break;
				case RESUME_PRINT:
					print(out, job);
					break;
				case REQUEST_FIRMWARE_UPDATE:
					firmware = pull(in, out, toInt(f, 8), GET_FIRMWARE_CHUNK, SEND_FIRMWARE_CHUNK);
					firmwareMajor = printerType == 0 ? 1 : 3;
					firmwareMinor = printerType == 0 ? 91 : 79;
					send(out, FIRMWARE_UPDATE_STATUS, 1, 0, 0, null);
					break;
				case SETTINGS_ACK:
					settings = parseSettings(new String(f, 8, f.length - 8, StandardCharsets.UTF_8));
					send(out, SETTINGS_ACK, settings != null ? 1 : 0, 0, 0, null);
					break;
				}
			}
		} catch (IOException e) {
			// the app closed the session
		}
	}

	private void print(OutputStream out, Job job) throws IOException {
		send(out, STATUS, 3, 1, job.copies, null);
		pause(printMillis);
		send(out, STATUS, 6, 0, 0, null);
	}

	/** Pulls size bytes in chunks: request(offset, length) answered by a reply frame carrying them. */
	private byte[] pull(DataInputStream in, OutputStream out, int size, int request, int reply) throws IOException {
		byte[] data = new byte[size];
		for (int offset = 0; offset < size; ) {
			int length = Math.min(chunk, size - offset);
			byte[] ask = new byte[8];
			putInt(ask, 0, offset);
			putInt(ask, 4, length);
			send(out, request, 0, 0, 0, ask);
			byte[] f;
			do {
				f = read(in);
				if (f == null)
					throw new IOException("session ended during the transfer");
			} while (f[0] != reply);
			System.arraycopy(f, 8, data, offset, length);
			offset += length;
		}
		return data;
	}

	private void save(Job job) throws IOException {
		jobs.add(job);
		int n = jobs.size(), offset = 0;
		for (int i = 0; i < job.sizes.length; i++) {
			if (job.sizes[i] == 0)
				continue;
			File file = new File(outDir, job.panoramaMode != 0 ? "print" + n + "_" + (i + 1) + ".jpg" : "print" + n + ".jpg");
			try (FileOutputStream o = new FileOutputStream(file)) {
				o.write(job.data, offset, job.sizes[i]);
			}
			offset += job.sizes[i];
			job.files.add(file);
		}
	}

	/** Lines key=value; mode dhcp, or static with ip and mask in dotted IPv4. Null when they don't parse. */
	static Map<String, String> parseSettings(String text) {
		Map<String, String> map = new HashMap<>();
		for (String line : text.split("\n")) {
			int eq = line.indexOf('=');
			if (eq > 0)
				map.put(line.substring(0, eq), line.substring(eq + 1));
		}
		String mode = map.get("mode");
		if ("dhcp".equals(mode) || "static".equals(mode) && isIPv4(map.get("ip")) && isIPv4(map.get("mask")))
			return map;
		return null;
	}

	static boolean isIPv4(String s) {
		if (s == null || !s.matches("\\d{1,3}(\\.\\d{1,3}){3}"))
			return false;
		for (String part : s.split("\\."))
			if (Integer.parseInt(part) > 255)
				return false;
		return true;
	}

	/** A whole frame, header included, or null at the end of the stream. */
	private static byte[] read(DataInputStream in) throws IOException {
		byte[] header = new byte[8];
		try {
			in.readFully(header);
		} catch (java.io.EOFException e) {
			return null;
		}
		byte[] frame = Arrays.copyOf(header, 8 + toInt(header, 4));
		in.readFully(frame, 8, frame.length - 8);
		return frame;
	}

	private static void send(OutputStream out, int cmd, int a, int b, int c, byte[] payload) throws IOException {
		int size = payload == null ? 0 : payload.length;
		byte[] frame = new byte[8 + size];
		frame[0] = (byte) cmd;
		frame[1] = (byte) a;
		frame[2] = (byte) b;
		frame[3] = (byte) c;
		putInt(frame, 4, size);
		if (payload != null)
			System.arraycopy(payload, 0, frame, 8, size);
		out.write(frame);
		out.flush();
	}

	static int toInt(byte[] b, int offset) {
		return ((b[offset] & 0xFF) << 24) | ((b[offset + 1] & 0xFF) << 16) | ((b[offset + 2] & 0xFF) << 8) | (b[offset + 3] & 0xFF);
	}

	static void putInt(byte[] b, int offset, int value) {
		for (int i = 0; i < 4; i++)
			b[offset + i] = (byte) (value >> (24 - 8 * i));
	}

	private Printer start(String threadName, Runnable body) {
		Thread t = new Thread(body, threadName);
		t.setDaemon(true);
		threads.add(t);
		t.start();
		return this;
	}

	private static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static InetAddress address(int a, int b, int c, int d) {
		try {
			return InetAddress.getByAddress(new byte[] { (byte) a, (byte) b, (byte) c, (byte) d });
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
