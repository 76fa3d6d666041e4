// Stand-in for the USB accessory: the printer dock's USB link, which isn't here. A UsbManager shadow
// that lists one accessory made by "Calravio" (permission granted) while the dock is attached, and
// opens it as a descriptor whose other end is the dock. The dock speaks USBData's ADB framing (a
// 24-byte header of little-endian ints: command, arg0, arg1, data length, check, magic; then the
// data): it answers the app's CNXN with OPEN, and after the app's OKAY runs the printer stand-in in
// accessory mode over the WRTE payloads, one printer frame a WRTE; CLSE ends that printer session.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Field;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class ShadowDockUsbManager extends ShadowUsbManager {
	static final int A_CNXN = 0x4e584e43, A_OKAY = 0x59414b4f, A_CLSE = 0x45534c43, A_WRTE = 0x45545257,
			A_OPEN = 0x4e45504f;
	/** The longest WRTE the app reads (its 512-byte buffer less the header). */
	static final int MAX_WRTE = 512 - 24;
	/** The longest printer frame the app forwards (its 4096-byte buffer), so the data chunk it may ask. */
	static final int ACCESSORY_CHUNK = 4096 - 8;

	private static volatile Printer printer;
	private static volatile SocketChannel dock;

	/** Plugs the dock in: the accessory is listed, with permission, and joined to the printer. */
	public static UsbAccessory attach(Printer p) {
		UsbAccessory accessory = new UsbAccessory("Calravio", "Printer dock", "Photo printer dock", "1.0", null, "0001");
		ShadowDockUsbManager usb = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class));
		usb.setAttachedUsbAccessory(accessory);
		usb.grantPermission(accessory);
		p.chunk = ACCESSORY_CHUNK;
		printer = p;
		return accessory;
	}

	/** Unplugs it as the system does: the accessory leaves the list, DETACHED is sent, the link ends. */
	public static void detach() {
		Context app = RuntimeEnvironment.getApplication();
		UsbManager usb = app.getSystemService(UsbManager.class);
		UsbAccessory[] list = usb.getAccessoryList();
		((ShadowDockUsbManager) Shadow.extract(usb)).setAttachedUsbAccessory(null);
		Intent detached = new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
		if (list != null)
			detached.putExtra(UsbManager.EXTRA_ACCESSORY, list[0]);
		app.sendBroadcast(detached);
		shadowOf(Looper.getMainLooper()).idle();
		try {
			if (dock != null)
				dock.close();
		} catch (IOException e) {
		}
		dock = null;
		printer = null;
	}

	@Implementation
	protected ParcelFileDescriptor openAccessory(UsbAccessory accessory) {
		// The accessory argument is ignored and no permission is checked, unlike the platform,
		// which throws SecurityException for an accessory without permission; here only whether a
		// dock is attached decides.
		if (printer == null)
			return null;
		try {
			Path path = Files.createTempFile("dock", ".sock");
			Files.delete(path);
			SocketChannel app;
			try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
				server.bind(UnixDomainSocketAddress.of(path));
				app = SocketChannel.open(UnixDomainSocketAddress.of(path));
				dock = server.accept();
			} finally {
				Files.deleteIfExists(path);
			}
			SocketChannel link = dock;
			Printer p = printer;
			Thread t = new Thread(() -> run(link, p), "usb dock");
			t.setDaemon(true);
			t.start();
			// the app's streams close this descriptor; the channel object is left alone
			return new ParcelFileDescriptor(descriptor(app));
		} catch (IOException | ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The dock: reads the app's messages and runs one printer session from OKAY to CLSE. */
	private static void run(SocketChannel link, Printer p) {
		PipedOutputStream toPrinter = null;
		try {
			while (true) {
				ByteBuffer header = read(link, 24);
				int command = header.getInt(0);
				ByteBuffer data = read(link, header.getInt(12));
				if (command == A_CNXN) {
					if (toPrinter != null)
						toPrinter.close();
					toPrinter = null;
					send(link, A_OPEN, data.array(), 0, 0);
				} else if (command == A_OKAY && toPrinter == null) {
					PipedInputStream in = new PipedInputStream(1 << 16);
					toPrinter = new PipedOutputStream(in);
					Thread session = new Thread(() -> {
						try {
							p.serve(in, new OutputStream() {
								@Override
								public void write(int b) throws IOException {
									write(new byte[] { (byte) b }, 0, 1);
								}

								@Override
								public void write(byte[] b, int off, int len) throws IOException {
									for (int n; len > 0; off += n, len -= n)
										send(link, A_WRTE, b, off, n = Math.min(len, MAX_WRTE));
								}
							});
						} catch (IOException e) {
							// the link ended
						}
					}, "usb dock printer");
					session.setDaemon(true);
					session.start();
				} else if (command == A_WRTE && toPrinter != null) {
					toPrinter.write(data.array());
					toPrinter.flush();
				} else if (command == A_CLSE && toPrinter != null) {
					toPrinter.close();
					toPrinter = null;
				}
			}
		} catch (IOException e) {
			// the app or detach closed the link
		} finally {
			try {
				if (toPrinter != null)
					toPrinter.close();
			} catch (IOException e) {
			}
		}
	}

	private static ByteBuffer read(SocketChannel link, int length) throws IOException {
		ByteBuffer b = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
		while (b.hasRemaining())
			if (link.read(b) < 0)
				throw new IOException("link closed");
		return b;
	}

	/** One message, header and data in one write, as one USB transfer. */
	private static void send(SocketChannel link, int command, byte[] data, int off, int length) throws IOException {
		ByteBuffer b = ByteBuffer.allocate(24 + length).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(command).putInt(0).putInt(0).putInt(length).putInt(0).putInt(0).put(data, off, length).flip();
		synchronized (link) {
			while (b.hasRemaining())
				link.write(b);
		}
	}

	/** The socket's descriptor, which the JDK keeps in its SocketChannelImpl's field fd. */
	private static FileDescriptor descriptor(SocketChannel channel) throws ReflectiveOperationException {
		Field theUnsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		theUnsafe.setAccessible(true);
		Object unsafe = theUnsafe.get(null);
		long offset = (Long) unsafe.getClass().getMethod("objectFieldOffset", Field.class)
				.invoke(unsafe, channel.getClass().getDeclaredField("fd"));
		return (FileDescriptor) unsafe.getClass().getMethod("getObject", Object.class, long.class).invoke(unsafe, channel, offset);
	}
}
