/*
 * Stand-in for the Java Communications API (javax.comm), which no package registry serves.
 * A port's name is the path of a device file (a tty, or one end of a socat pseudo-terminal pair);
 * the ports listed are those named in -Djavax.comm.ports (path-separator list); nothing is probed.
 */
package javax.comm;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

public class CommPortIdentifier {
	public static final int PORT_SERIAL = 1;

	/** 本JVM中已打开的端口 */
	static final Set<String> opened = new HashSet<String>();

	private final String name;

	private CommPortIdentifier(String name) {
		this.name = name;
	}

	public static Enumeration<CommPortIdentifier> getPortIdentifiers() {
		Vector<CommPortIdentifier> ports = new Vector<CommPortIdentifier>();
		for (String name : System.getProperty("javax.comm.ports", "").split(File.pathSeparator)) {
			if (name.length() > 0 && new File(name).exists())
				ports.add(new CommPortIdentifier(name));
		}
		return ports.elements();
	}

	public static CommPortIdentifier getPortIdentifier(String name) throws FileNotFoundException {
		if (name == null || !new File(name).exists())
			throw new FileNotFoundException("无此串口:" + name);
		return new CommPortIdentifier(name);
	}

	public String getName() {
		return name;
	}

	public int getPortType() {
		return PORT_SERIAL;
	}

	public SerialPort open(String owner, int timeout) throws PortInUseException, IOException {
		synchronized (opened) {
			if (!opened.add(name))
				throw new PortInUseException(name);
		}
		try {
			return new SerialPort(name);
		} catch (IOException e) {
			SerialPort.release(name);
			throw e;
		}
	}
}
