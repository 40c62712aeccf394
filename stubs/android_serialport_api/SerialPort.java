// Stand-in for android_serialport_api.SerialPort (JNI serial port): in-memory instead of a device node. Every byte
// written to a port is kept in written (the raw ESC/POS stream a test can read); bytes given to receive() are what
// the device sends back. Reads block until data arrives and throw once the port is closed (or the reader is
// interrupted), as the device stream does.
package android_serialport_api;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.LinkedList;

public class SerialPort {

	public static final ByteArrayOutputStream written = new ByteArrayOutputStream();
	private static final LinkedList<Byte> incoming = new LinkedList<Byte>();
	private volatile boolean closed;

	/**
	 * Ignores all three arguments and opens no device, so it never throws, unlike the library,
	 * which opens the device node and throws SecurityException or IOException when it cannot.
	 */
	public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
	}

	/** bytes the device sends to the open port */
	public static void receive(byte... data) {
		synchronized (incoming) {
			for (byte b : data) {
				incoming.add(b);
			}
			incoming.notifyAll();
		}
	}

	private final InputStream input = new InputStream() {
		@Override
		public int read() throws IOException {
			byte[] one = new byte[1];
			read(one, 0, 1);
			return one[0] & 0xff;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			synchronized (incoming) {
				while (closed || incoming.isEmpty()) {
					if (closed) {
						throw new IOException("port closed");
					}
					try {
						incoming.wait();
					} catch (InterruptedException e) {
						throw new InterruptedIOException();
					}
				}
				int n = 0;
				while (n < len && !incoming.isEmpty()) {
					b[off + n++] = incoming.removeFirst();
				}
				return n;
			}
		}
	};

	private final OutputStream output = new OutputStream() {
		@Override
		public void write(int b) throws IOException {
			if (closed) {
				throw new IOException("port closed");
			}
			written.write(b);
		}
	};

	public InputStream getInputStream() {
		return input;
	}

	public OutputStream getOutputStream() {
		return output;
	}

	public void close() {
		synchronized (incoming) {
			closed = true;
			incoming.notifyAll();
		}
	}
}
