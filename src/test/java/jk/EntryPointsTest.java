/*
 * Runs each program that has its own main and the serial-port and CRC helpers, mostly as child
 * JVMs started through Procs.java. Their logs are read back from the working directory. A socat
 * pseudo-terminal pair with the unit simulator on ttyB stands in for a real RS-485 line. The
 * @After hook kills every child process recorded in Procs.started, so each test starts with no
 * leftover ports or servers.
 */
package jk;

import static jk.Procs.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.comm.SerialPort;

import jk.slave.Rs485Server;
import jk.sp.CommPortUtil;
import jk.utils.CRC16;

import org.apache.commons.codec.binary.Hex;
import org.junit.After;
import org.junit.Test;

/**
 * 各自带main的程序与串口工具
 */
public class EntryPointsTest {
	@After
	public void stop() throws Exception {
		// The port list is a system property of this JVM, so it is cleared to keep one test's
		// ports from leaking into the next.
		System.clearProperty("javax.comm.ports");
		stopAll();
	}

	@Test
	public void commPortUtilListsPortsAndWhetherTheyOpen() throws Exception {
		File dir = Files.createTempDirectory("jk").toFile();
		serialLine(dir, 1);
		String ports = dir + "/ttyA" + File.pathSeparator + dir + "/ttyB";
		// The child JVM has no ports open, so both pair ends must report as openable.
		Process p = java(dir, "util", "-Djavax.comm.ports=" + ports, "jk.sp.CommPortUtil");
		assertEquals(0, p.waitFor());
		assertTrue(log(dir, "util").contains("有效串口:{"));
		assertTrue(log(dir, "util").contains(dir + "/ttyA=true"));
		assertTrue(log(dir, "util").contains(dir + "/ttyB=true"));

		// Port use is tracked per JVM in CommPortIdentifier.opened. Once ttyA is opened here it
		// reads false, while ttyB stays true even though the simulator holds it in another
		// process.
		System.setProperty("javax.comm.ports", ports);
		SerialPort open = CommPortUtil.openSerialPort(dir + "/ttyA");
		try {
			Map<String, Boolean> status = CommPortUtil.checkSerialPortStatus();
			assertFalse(status.get(dir + "/ttyA"));
			assertTrue(status.get(dir + "/ttyB"));
		} finally {
			open.close();
		}
	}

	@Test
	public void autoCheckFindsThePortWhereUnit1Answers() throws Exception {
		File dir = Files.createTempDirectory("jk").toFile();
		Process mcu = serialLine(dir, 1);
		System.setProperty("javax.comm.ports", dir + "/ttyA" + File.pathSeparator + dir + "/ttyB");
		// Of the two pair ends, only ttyA has the simulator answering on the other side.
		assertEquals(dir + "/ttyA", Rs485Server.zl_autoCheckDevPort());

		mcu.destroy(); // 无应答
		mcu.waitFor();
		// With the simulator killed, no port answers, so the search returns null instead of a port
		// name.
		assertNull(Rs485Server.zl_autoCheckDevPort());
	}

	@Test
	public void crc16FramesAndDecodesTheRs485Traffic() throws Exception {
		assertEquals("014001d0", Hex.encodeHexString(Rs485Server.encFixRead((byte) 0)));
		assertEquals(0xd001, CRC16.modbus_crc16_rtu(new byte[] { 1, 0x40 }));
		// The boolean only picks the byte order of the same checksum, as the two results "01d0"
		// and "d001" show.
		assertEquals("01d0", CRC16.calCrc16("0140", true));
		assertEquals("d001", CRC16.calCrc16("0140", false));
		// Offset 1 and length 2 skip the leading 9, so the checksum covers the same two bytes as
		// above.
		assertEquals("01d0", Hex.encodeHexString(CRC16.modbus_crc16_rtu_B2(new byte[] { 9, 1, 0x40 }, 1, 2)));
		// The private crc16 is reached by reflection to show that seed 0xffff with 0xa001 gives
		// the public Modbus result.
		Method crc16 = CRC16.class.getDeclaredMethod("crc16", int.class, int.class, byte[].class);
		crc16.setAccessible(true);
		byte[] high = { (byte) 0xC4, 0x1C };
		assertEquals(CRC16.modbus_crc16_rtu(high), crc16.invoke(null, 0xffff, 0xa001, high));
		byte[] frame = { 0x00, 0x60, 0x1c, (byte) 0xC4, 0x00, 0x00 };
		// Fills the last two bytes of the frame with the checksum of the bytes before them.
		CRC16.pad_modbus_crc16(frame);
		assertEquals("00601cc40969", Hex.encodeHexString(frame));
		assertEquals(-625.5, CRC16.ieee754_32(0xC4, 0x1C, 0x60, 0x00), 0);
		assertEquals(33.56, CRC16.ieee754_32(0x42, 0x06, 0x3d, 0x71), 1e-5);
	}

	@Test
	public void timeoutExitEndsTheJvmWithItsMessage() throws Exception {
		File dir = Files.createTempDirectory("jk").toFile();
		Process p = java(dir, "timeout", "jk.utils.TimeoutExit");
		assertTrue(p.waitFor(5, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());
		assertTrue(log(dir, "timeout").contains("发送超时退出"));
		assertFalse(log(dir, "timeout").contains("正常退出"));
	}

	@Test
	public void webServerMainServesTheWebFolderOnPort80() throws Exception {
		// The log path is relative to ROOT, so this one ends up in target/webserver.log.
		java(ROOT, "target/webserver", "jk.slave.WebServer");
		assertWithin(10000, () -> {
			try {
				return http("http://localhost:80/").contains("换热站数据采集从站");
			} catch (Exception e) {
				return false;
			}
		});
	}

	@Test
	public void rs485ServerMainKeepsFillingReadings() throws Exception {
		Process p = java(ROOT, "target/rs485server", "jk.slave.Rs485Server");
		// A false result means the process is still running after two seconds, so main loops
		// instead of exiting.
		assertFalse(p.waitFor(2, TimeUnit.SECONDS));
	}

	@Test
	public void testMainPrintsF00f() {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf));
		try {
			jk.Test.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// An exact match means main prints no trailing newline.
		assertEquals("f00f", buf.toString());
	}
}
