/*
 * Starts, stops and fails the slave station as a separate process. Settings come from a trimmed
 * copy of etc/slave.json, or none at all. A stop command run in the same directory ends the
 * station. A data file whose header does not match ends it with exit code 1.
 */
package jk;

import static jk.Procs.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import jk.flr.H40;
import jk.flr.Hdr;
import jk.slave.SlaveSite;

import org.junit.After;
import org.junit.Test;

/**
 * 从站的启动、停止与出错退出
 */
public class JkSlaverTest {
	@After
	public void stop() throws Exception {
		stopAll();
	}

	@Test
	public void missingSettingsWriteTheTemplateAndExit1() throws Exception {
		File dir = Files.createTempDirectory("jk").toFile();
		new File(dir, "etc").mkdirs();
		// Only an empty etc directory exists, so there is no etc/slave.json for the station to
		// read.
		Process p = java(dir, "slave", "-Dweb.dir=" + ROOT + "/web", "jk.JkSlaver", "start");
		assertEquals(1, p.waitFor());
		assertTrue(log(dir, "slave").contains("请修改参数配置:"));
		// The template is written in SlaveSite's own format, so reading it back confirms its
		// defaults, such as UDP port 14001.
		SlaveSite template = JkSlaver.jsonMapperFmt.readValue(new File(dir, "etc/slave.json.template"), SlaveSite.class);
		assertEquals(14001, template.udpPort);
	}

	@Test
	public void withoutSerialPortTheStationGoesOnRetriesAndStopsOnTheStopFile() throws Exception {
		File dir = workDir(1);
		// The slave starts before any pseudo-terminal exists, so the first open of ttyA fails.
		Process slave = slave(dir, dir + "/ttyA");
		assertWithin(15000, () -> log(dir, "slave").contains("打开串口失败:" + dir + "/ttyA"));
		assertTrue(udp("?").startsWith("SLXQ@"));
		assertEquals("ok", http("http://localhost:9999/vp/?1=ok"));
		// The pair appears only after the failure, so the log line below proves that the station
		// retries the open on its own.
		serialLine(dir, 1); // 串口稍后出现：重试时打开
		assertWithin(10000, () -> log(dir, "slave").contains("打开串口[" + dir + "/ttyA]成功"));

		// The stop command runs in the same working directory, which is where the running slave
		// looks for the stop file.
		Process stop = java(dir, "stop", "jk.JkSlaver", "stop");
		assertEquals(0, stop.waitFor());
		assertTrue(log(dir, "stop").contains("创建停止文件成功"));
		assertFalse(log(dir, "stop").contains("Exception"));
		assertTrue(slave.waitFor(2, TimeUnit.SECONDS));
		assertEquals(0, slave.exitValue());
		assertTrue(log(dir, "slave").contains("检测到停止文件"));
	}

	@Test
	public void dataFileOfAnotherLayoutStopsTheStation() throws Exception {
		File dir = workDir(1);
		// %tY%<tm reuses the same timestamp for year and month, naming this month's file, e.g.
		// data/SLXQ-01-202405.flr.
		File dat = new File(dir, String.format("data/SLXQ-01-%tY%<tm.flr", System.currentTimeMillis()));
		dat.getParentFile().mkdirs();
		// The header layout here differs from the station's own, which must make it quit rather
		// than append.
		H40.writeHeader(dat, new Hdr(new int[] { 2, 2, -5 }, ""));
		serialLine(dir, 1);
		Process slave = slave(dir, dir + "/ttyA");
		assertTrue(slave.waitFor(60, TimeUnit.SECONDS));
		assertEquals(1, slave.exitValue());
		assertTrue(log(dir, "slave").contains("数据文件头数据不匹配"));
	}
}
