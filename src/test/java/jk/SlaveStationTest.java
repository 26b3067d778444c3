/*
 * Tests one slave station against two simulated units on the serial line, with the MasterStation
 * program receiving reports on UDP 14000. A single setup shared by all tests starts the line, the
 * master and the slave. The slave is given an existing data file for the month, so it must append
 * to it. The tests then query the slave over HTTP, UDP and WebSocket, and read back what it
 * logged, wrote to disk and reported.
 */
package jk;

import static jk.Procs.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import jk.flr.H40;
import jk.flr.Hdr;
import jk.slave.Rs485Server;
import jk.slave.RunDat_tmp;
import jk.slave.SlaveSite;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xlightweb.TextMessage;
import org.xlightweb.WebSocketConnection;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * 从站整体：两个机组的模拟器在串口另一端，主站替身在UDP 14000
 */
public class SlaveStationTest {
	static File dir;
	static Process master;
	static long btime;

	@BeforeClass
	public static void startStation() throws Exception {
		dir = workDir(2);
		serialLine(dir, 2);
		master = java(dir, "master", "MasterStation");
		// 已有本月数据文件：从站应续写
		btime = (System.currentTimeMillis() / Rs485Server.CYCLE - 10) * Rs485Server.CYCLE;
		Hdr hdr = new Hdr(new SlaveSite().meta, "");
		hdr.btime = btime;
		File dat = new File(dir, String.format("data/SLXQ-01-%tY%<tm.flr", System.currentTimeMillis()));
		dat.getParentFile().mkdirs();
		H40.writeHeader(dat, hdr);
		slave(dir, dir + "/ttyA");
		// Setup is done only after each unit has reported at least twice, with distinct times.
		assertWithin(90000, () -> reports("SLXQ_1").size() >= 2 && reports("SLXQ_2").size() >= 2);
	}

	@AfterClass
	public static void stop() throws Exception {
		stopAll();
	}

	/** 主站替身收到的某机组各时刻的上报 */
	static List<JsonNode> reports(String code) {
		// Keyed by time, so a report re-sent before it is acknowledged counts once, in order of
		// first arrival.
		Map<Long, JsonNode> list = new LinkedHashMap<Long, JsonNode>();
		for (String line : log(dir, "master").split("\n")) {
			int i = line.indexOf("<--R#");
			if (i < 0)
				continue;
			try {
				// i + 5 skips the five-character marker "<--R#", leaving the report's JSON.
				JsonNode r = JkSlaver.jsonMapperMini.readTree(line.substring(i + 5));
				if (code.equals(r.get("code").asText()))
					list.put(r.get("time").asLong(), r);
			} catch (Exception e) {
				throw new AssertionError(line, e);
			}
		}
		return new ArrayList<JsonNode>(list.values());
	}

	@Test
	public void httpServesWebFolderAndEchoesVp() throws Exception {
		String index = http("http://localhost:9999/");
		assertTrue(index.contains("换热站数据采集从站"));
		assertEquals(index, http("http://localhost:9999/jk/s1.htm"));
		assertEquals(index, http("http://localhost:9999/index.htm"));
		assertEquals("ok", http("http://localhost:9999/vp/?1=ok"));
	}

	@Test
	public void udpCommandsAnswerTheSender() throws Exception {
		assertTrue(udp("?").startsWith("SLXQ@"));
		// The reply starts with the two characters of the command, so substring(2) leaves the
		// JSON.
		JsonNode site = JkSlaver.jsonMapperMini.readTree(udp("I?").substring(2));
		assertEquals("SLXQ", site.get("code").asText());
		assertEquals(2, site.get("areaNames").size());
		JsonNode unit = JkSlaver.jsonMapperMini.readTree(udp("I?SLXQ_2").substring(2));
		assertEquals("SLXQ_2", unit.get("code").asText());
		assertEquals("示例小区:中区", unit.get("name").asText());
		assertEquals(15, JkSlaver.jsonMapperMini.readTree(udp("GDD#2")).size());
		// A missing or out-of-range unit number such as 3 or 0 gets all units, two arrays of 15
		// values each.
		for (String all : new String[] { "GDD#", "GDD#3", "GDD#0", "QR#" }) {
			JsonNode zl = JkSlaver.jsonMapperMini.readTree(udp(all));
			assertEquals(all, 2, zl.size());
			assertEquals(15, zl.get(1).size());
		}
		// An unknown command is sent back unchanged.
		assertEquals("hello", udp("hello"));
	}

	@Test
	public void webSocketAnswersEachMessageWithTheReadings() throws Exception {
		WebSocketConnection con = new WebSocketConnection("ws://localhost:14009/");
		try {
			for (int i = 0; i < 2; i++) {
				con.writeMessage(new TextMessage("QR"));
				JsonNode zl = JkSlaver.jsonMapperMini.readTree(con.readTextMessage().toString());
				assertEquals(2, zl.size());
				assertEquals(-6255, zl.get(0).get(14).asInt());
			}
		} finally {
			con.close();
		}
	}

	@Test
	public void pollingReadsSetValuesUnitsAndFlowMeter() throws Exception {
		String slaveLog = log(dir, "slave");
		// The log comment says the first unit's value is counted double.
		assertTrue(slaveLog.contains("读取设定值：1机组二网系统压力=516")); // 首机组按2倍计
		assertTrue(slaveLog.contains("读取设定值：2机组调节阀开度=2"));
		String first = udp("QR#");
		JsonNode zl = JkSlaver.jsonMapperMini.readTree(first);
		assertEquals(-6255, zl.get(1).get(14).asInt());
		// Item 10 of the first unit holds -1, which per the comment marks a discarded item.
		assertEquals(-1, zl.get(0).get(10).asInt()); // 首机组该项舍弃
		// The reply must change within 15 s, which shows that the polling keeps refreshing the
		// readings.
		assertWithin(15000, () -> {
			try {
				return !first.equals(udp("QR#"));
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		String mcu = log(dir, "mcu");
		assertTrue(mcu.contains("固定空"));
		assertTrue(mcu.contains("读总流量计"));
	}

	@Test
	public void rtCommandGoesOutInTheNextSlot() throws Exception {
		assertEquals("014f4b", udp("C#016000"));
		// The first command is sent in the background and has not been answered yet. After 200 ms
		// a second command arrives while it is still pending, and each must get the reply for its
		// own unit.
		CompletableFuture<String> first = CompletableFuture.supplyAsync(() -> {
			try {
				return udp("C#016000");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		Thread.sleep(200);
		assertEquals("024f4b", udp("C#0220")); // 同时到达的两条指令各得其应答
		assertEquals("014f4b", first.get());
		assertTrue(udp(InetAddress.getByName("127.0.0.2"), "C#016000").startsWith("ERR:")); // 非主站
	}

	@Test
	public void readingsAreRecordedAtTheirSlot() throws Exception {
		List<JsonNode> rs = reports("SLXQ_1");
		JsonNode r = rs.get(rs.size() - 1);
		// Slot number within the file, counted in whole CYCLEs from the header's btime.
		long id = (r.get("time").asLong() - btime) / Rs485Server.CYCLE;
		assertTrue(id >= 10);
		File dat = new File(dir, String.format("data/SLXQ-01-%tY%<tm.flr", r.get("time").asLong()));
		byte[] rec = new byte[43];
		try (RandomAccessFile raf = new RandomAccessFile(dat, "r")) {
			// Records follow the header at fixed 43-byte strides, so slot n starts at H40.SIZE +
			// n*43.
			raf.seek(H40.SIZE + id * 43);
			raf.readFully(rec);
		}
		java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(rec);
		int[] zl = new int[15];
		for (int i = 0; i < 15; i++)
			zl[i] = i == 13 ? b.get() & 0xFF : b.getShort();
		assertEquals((short) r.get("LlS2").get(0).asInt(), zl[1]);
		assertEquals((short) r.get("CtrlPlS2").get(0).asInt(), zl[3]);
		assertEquals(r.get("GsWdS2").get(0).asInt(), zl[11]);
		// LlS1 is a single value, while the S2 fields are arrays whose element 0 belongs to this
		// unit.
		assertEquals(r.get("LlS1").asInt(), zl[14]);
		assertEquals(-1, zl[10]);
	}

	@Test
	public void readingsAreReportedUntilAcknowledged() throws Exception {
		List<JsonNode> rs = reports("SLXQ_1");
		assertNotEquals(rs.get(0).get("LlS2"), rs.get(1).get("LlS2"));
		// The parsed report equals a fresh object with only time set, and hashes the same. So
		// equality and hashing here depend on time alone.
		RunDat_tmp r = JkSlaver.jsonMapperMini.treeToValue(rs.get(0), RunDat_tmp.class), noCycle = new RunDat_tmp();
		noCycle.time = r.time;
		assertEquals(r, noCycle);
		assertEquals(r.hashCode(), noCycle.hashCode());
		assertTrue(log(dir, "master").contains("<--I?{\"code\":\"SLXQ\""));
		assertTrue(log(dir, "master").contains("<--SLXQ@"));
		assertFalse(log(dir, "slave").contains("未接收到服务器确认"));
		// With the master gone, no acknowledgements arrive, and the slave must log the miss yet
		// keep answering UDP.
		master.destroy();
		master.waitFor();
		assertWithin(15000, () -> log(dir, "slave").contains("未接收到服务器确认"));
		assertTrue(udp("?").startsWith("SLXQ@"));
	}
}
