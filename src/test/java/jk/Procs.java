/*
 * Helpers shared by the process-level tests. Each program runs as a child JVM with the test's
 * classpath, and its output goes to a log file in its working directory. Tests then poll those
 * logs, UDP port 14001 or HTTP until a condition holds or a deadline passes. Every started process
 * is kept in one static list, and stopAll tears them down after each test or class.
 */
package jk;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * 测试辅助：各程序在子进程中运行，串口为socat伪终端对 ttyA - ttyB
 */
class Procs {
	/**
	 * The test JVM's working directory, taken as the project root holding etc, web and stubs.
	 */
	static final File ROOT = new File(System.getProperty("user.dir"));
	static final List<Process> started = new ArrayList<Process>();

	/** 在dir中启动java程序，输出写入dir/name.log */
	static Process java(File dir, String name, String... args) throws IOException {
		// The child runs the same java binary and classpath as the test JVM, so it sees compiled
		// tests and the stub classes too.
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").toString(),
				"-cp", System.getProperty("java.class.path")));
		cmd.addAll(Arrays.asList(args));
		// stderr is merged into the same log, so exception traces can be searched with log().
		return start(new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
				.redirectOutput(new File(dir, name + ".log")));
	}

	static Process start(ProcessBuilder pb) throws IOException {
		Process p = pb.start();
		started.add(p);
		return p;
	}

	static void stopAll() throws InterruptedException {
		for (Process p : started) {
			// Waiting after destroy makes sure ports and sockets are released before the next test
			// starts.
			p.destroy();
			p.waitFor();
		}
		started.clear();
	}

	/** 工作目录：etc/slave.json 取前units个机组 */
	static File workDir(int units) throws IOException {
		File dir = Files.createTempDirectory("jk").toFile();
		ObjectNode site = (ObjectNode) JkSlaver.jsonMapperFmt.readTree(new File(ROOT, "etc/slave.json"));
		ArrayNode names = (ArrayNode) site.get("areaNames"), types = (ArrayNode) site.get("areaType");
		// areaNames and areaType are trimmed in step. For units=1 and three names, index 1 is
		// removed twice, leaving one entry in each.
		while (names.size() > units) {
			names.remove(units);
			types.remove(units);
		}
		new File(dir, "etc").mkdirs();
		JkSlaver.jsonMapperFmt.writeValue(new File(dir, "etc/slave.json"), site);
		return dir;
	}

	/** 伪终端对 dir/ttyA - dir/ttyB，ttyB端运行units个机组的模拟器 */
	static Process serialLine(File dir, int units) throws Exception {
		// socat links two pseudo-terminals and exposes them as symlinks ttyA and ttyB. It is
		// recorded in started but not returned, so only stopAll ends it.
		start(new ProcessBuilder("socat", "pty,raw,echo=0,link=" + dir + "/ttyA",
				"pty,raw,echo=0,link=" + dir + "/ttyB"));
		assertWithin(5000, () -> new File(dir, "ttyA").exists() && new File(dir, "ttyB").exists());
		Process mcu = java(dir, "mcu", "jk.sp.ZlMcu", dir + "/ttyB", String.valueOf(units));
		assertWithin(10000, () -> log(dir, "mcu").contains("成功打开串口"));
		Thread.sleep(1000); // 模拟器先清空输入
		return mcu;
	}

	static Process slave(File dir, String com) throws IOException {
		// The hosts file under ROOT/stubs steers name lookups in the slave to local addresses.
		return java(dir, "slave", "-Djdk.net.hosts.file=" + ROOT + "/stubs/hosts", "-Dweb.dir=" + ROOT + "/web",
				"-Dcom=" + com, "jk.JkSlaver", "start");
	}

	static String log(File dir, String name) {
		try {
			return new String(Files.readAllBytes(new File(dir, name + ".log").toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			// A log that does not exist yet reads as empty, so polling on it just keeps waiting.
			return "";
		}
	}

	static void assertWithin(long ms, BooleanSupplier cond) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		// The condition is checked before the deadline, so it runs at least once. It fails only
		// after the time is up and one more check is false.
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("超时未满足条件");
			Thread.sleep(100);
		}
	}

	/** UDP命令发往14001，返回应答 */
	static String udp(String msg) throws IOException {
		return udp(InetAddress.getLoopbackAddress(), msg);
	}

	/** 从from地址发出 */
	static String udp(InetAddress from, String msg) throws IOException {
		// Binding to from on an ephemeral port lets a test choose the source address the slave
		// sees, e.g. 127.0.0.2.
		try (DatagramSocket s = new DatagramSocket(new InetSocketAddress(from, 0))) {
			// With no reply within 15 s, receive throws SocketTimeoutException and fails the test.
			s.setSoTimeout(15000);
			byte[] b = msg.getBytes(StandardCharsets.UTF_8);
			s.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), 14001));
			DatagramPacket res = new DatagramPacket(new byte[4096], 4096);
			s.receive(res);
			return new String(res.getData(), 0, res.getLength(), StandardCharsets.UTF_8);
		}
	}

	static String http(String url) throws IOException {
		return new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
	}
}
