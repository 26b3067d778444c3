/*
 * Stand-in for the Java Communications API (javax.comm), which no package registry serves:
 * a serial port over a device file. The line settings are only kept for the getters (socat makes the
 * line raw); reads keep the receive timeout. Closing a stream leaves the port open; close() closes it.
 */
package javax.comm;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {
	public static final int DATABITS_8 = 8;
	public static final int STOPBITS_1 = 1;
	public static final int PARITY_NONE = 0;

	private final String name;
	private final FileInputStream in;
	private final FileOutputStream out;
	private int baudRate, dataBits, stopBits, parity, inputBufferSize;
	private volatile int receiveTimeout;

	SerialPort(String name) throws IOException {
		this.name = name;
		in = new FileInputStream(name);
		try {
			out = new FileOutputStream(name);
		} catch (IOException e) {
			in.close();
			throw e;
		}
	}

	static void release(String name) {
		synchronized (CommPortIdentifier.opened) {
			CommPortIdentifier.opened.remove(name);
		}
	}

	/**
	 * Declares no exception, unlike javax.comm, whose setSerialPortParams can throw
	 * UnsupportedCommOperationException.
	 */
	public void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity) {
		this.baudRate = baudRate;
		this.dataBits = dataBits;
		this.stopBits = stopBits;
		this.parity = parity;
	}

	public int getBaudRate() {
		return baudRate;
	}

	public int getDataBits() {
		return dataBits;
	}

	public int getStopBits() {
		return stopBits;
	}

	public int getParity() {
		return parity;
	}

	/**
	 * Never throws here, unlike javax.comm, where enableReceiveTimeout can throw
	 * UnsupportedCommOperationException.
	 */
	public void enableReceiveTimeout(int timeout) {
		receiveTimeout = timeout;
	}

	public int getReceiveTimeout() {
		return receiveTimeout;
	}

	public void setInputBufferSize(int size) {
		inputBufferSize = size;
	}

	public String getName() {
		return name;
	}

	/** 等待至有数据或超时，返回可读字节数 */
	private int await() throws IOException {
		long end = System.currentTimeMillis() + receiveTimeout;
		int n;
		while ((n = in.available()) == 0 && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		return n;
	}

	public InputStream getInputStream() {
		return new InputStream() {
			@Override
			public int read() throws IOException {
				return await() > 0 ? in.read() : -1;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				int n = await();
				return n > 0 ? in.read(b, off, Math.min(n, len)) : 0;
			}

			@Override
			public int available() throws IOException {
				return in.available();
			}
		};
	}

	public OutputStream getOutputStream() {
		return new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				out.write(b);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
			}
		};
	}

	public void close() {
		try {
			in.close();
			out.close();
		} catch (IOException e) {
		} finally {
			release(name);
		}
	}
}
