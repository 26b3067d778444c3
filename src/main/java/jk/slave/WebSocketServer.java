/*
 * Runs an xlightweb WebSocket server on the given port. Each incoming text message is consumed and
 * ignored, and the reply is JkSlaver.site.zl serialized to JSON by JkSlaver.jsonMapperMini.
 * Connect and disconnect do nothing. run builds and starts the HttpServer with this object as
 * handler and the optional shared worker pool, and logs the outcome.
 */
package jk.slave;

import java.io.IOException;

import jk.JkSlaver;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.log4j.Logger;
import org.xlightweb.IWebSocketConnection;
import org.xlightweb.IWebSocketHandler;
import org.xlightweb.TextMessage;
import org.xlightweb.server.HttpServer;
import org.xsocket.WorkerPool;

/**
 * WebSocket服务：每收到一条文本消息，回送各机组当前采集数据
 */
public class WebSocketServer implements IWebSocketHandler, Runnable {
	private final static Logger log = Logger.getLogger(WebSocketServer.class);
	private WorkerPool workerPool;

	public final int port;
	public String id_;

	private HttpServer server;

	public WebSocketServer(WorkerPool workerPool, int port) {
		this.workerPool = workerPool;
		this.port = port;
	}

	public String toString() {
		// Built once on first call and cached in id_.
		if (id_ == null)
			id_ = new ToStringBuilder(this).append(port).toString();
		return id_;
	}

	@Override
	public void onConnect(IWebSocketConnection con) throws IOException {
	}

	@Override
	public void onMessage(IWebSocketConnection con) throws IOException {
		// The message must still be read to consume it, even though its text is not used.
		con.readTextMessage();
		con.writeMessage(new TextMessage(JkSlaver.jsonMapperMini.writeValueAsString(JkSlaver.site.zl)));
	}

	@Override
	public void onDisconnect(IWebSocketConnection con) throws IOException {
	}

	@Override
	public void run() {
		try {
			server = new HttpServer(port, this);
			// A null pool leaves the server's own worker setting in place.
			if (this.workerPool != null)
				server.setWorkerpool(this.workerPool);
			server.start();
			log.info(this + ", 启动成功！端口：" + port);
		} catch (Exception e) {
			String msg = String.format("%s,启动失败", this);
			log.error(msg, e);
			// Rethrown so that whoever runs this Runnable sees the start failure, not only the
			// log.
			throw new RuntimeException(msg, e);
		}
	}
}
