/*
 * Stand-in for the Java Communications API (javax.comm), which no package registry serves:
 * thrown by CommPortIdentifier.open() while the same port is open in this JVM.
 */
package javax.comm;

public class PortInUseException extends Exception {
	public PortInUseException(String port) {
		super("串口已被占用:" + port);
	}
}
