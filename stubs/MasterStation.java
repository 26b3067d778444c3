/*
 * Stand-in for the master station, which is another program: listens on UDP 14000, prints each
 * datagram, and acknowledges each R# report with R#<sender's address>|<code of the report>|<time of the report>.
 * It sends nothing else and commands nothing.
 */

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

public class MasterStation {
	public static void main(String[] args) throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		try (DatagramSocket socket = new DatagramSocket(14000)) {
			byte[] buf = new byte[4096];
			while (true) {
				DatagramPacket pkg = new DatagramPacket(buf, buf.length);
				socket.receive(pkg);
				String msg = new String(pkg.getData(), 0, pkg.getLength(), StandardCharsets.UTF_8);
				System.out.println(pkg.getSocketAddress() + "<--" + msg);
				if (!msg.startsWith("R#"))
					continue;
				JsonNode report = mapper.readTree(msg.substring(2));
				byte[] ack = String.format("R#%s|%s|%d", pkg.getAddress().getHostAddress(),
						report.path("code").asText(), report.path("time").asLong()).getBytes(StandardCharsets.UTF_8);
				socket.send(new DatagramPacket(ack, ack.length, pkg.getSocketAddress()));
			}
		}
	}
}
