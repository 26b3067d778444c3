/*
 * Runs an xlightweb HTTP server whose handler chain puts this class first and a file handler on
 * webDir second. doGet rewrites or answers some GET paths and forwards the rest down the chain.
 * open builds and starts the server, close stops it, and run lets a thread call open.
 */
package jk.slave;

import java.io.IOException;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.log4j.Logger;
import org.xlightweb.BadMessageException;
import org.xlightweb.FileServiceRequestHandler;
import org.xlightweb.HttpRequestHandler;
import org.xlightweb.HttpResponse;
import org.xlightweb.IHttpExchange;
import org.xlightweb.IHttpRequest;
import org.xlightweb.RequestHandlerChain;
import org.xlightweb.server.HttpServer;
import org.xsocket.WorkerPool;
import org.xsocket.connection.IConnection;

public class WebServer extends HttpRequestHandler implements Runnable {
	private final static Logger log = Logger.getLogger(WebServer.class);
	private WorkerPool workerPool;

	public final int port;
	public final String webDir;
	public String id_;

	private HttpServer server;

	public WebServer(WorkerPool workerPool, int port, String root) {
		this.workerPool = workerPool;
		this.port = port;
		webDir = root;
	}

	/**
	 * Built on first call and cached in id_, so later calls reuse the same text.
	 */
	public String toString() {
		if (id_ == null)
			id_ = new ToStringBuilder(this).append(webDir).append(port).toString();
		return id_;
	}

	@Override
	public void doGet(IHttpExchange exchange) throws IOException, BadMessageException {
		IHttpRequest req = exchange.getRequest();

		String uri = req.getRequestURI();

		StringBuffer sb = new StringBuffer();
		sb.append("uri=" + uri + "\t");
		sb.append("ctx=" + req.getContextPath() + "\t");
		sb.append("path=" + req.getRequestHandlerPath() + "\t");
		if (log.isDebugEnabled())
			log.debug("req...:" + sb.toString());
		// An empty or all-slash path, or one starting /jk/s and ending htm, is served as
		// /index.htm; for example "/" and "/jk/site.htm" both give index.htm.
		if (uri.matches("^/*$") || uri.matches("^/jk/s.*.htm$")) {
			req.setRequestURI("/index.htm");
			exchange.forward(req);
			return;
		} else

		if (uri.startsWith("/vp/")) {
			String op = req.getParameter("1");
			exchange.send(new HttpResponse(200, "text/json;charset=utf-8", op));
			return;
		}
		// Any other path goes to the next handler in the chain, the file service.
		exchange.forward(req);
	}

	public void open() throws Exception {
		RequestHandlerChain hdlrChain = new RequestHandlerChain();
		// ----------------------------------------- 逻辑顺序
		hdlrChain.addLast(this);
		FileServiceRequestHandler hdlr = new FileServiceRequestHandler(webDir);
		hdlrChain.addLast(hdlr);

		this.server = new HttpServer(port, hdlrChain);// dispatcher
		// The worker pool is optional; when it is null, setWorkerpool is skipped.
		if (this.workerPool != null)
			this.server.setWorkerpool(this.workerPool);
		server.setAutoflush(true);
		server.setFlushmode(IConnection.FlushMode.ASYNC);
		server.start();
		log.info(this + ", 启动成功！端口：" + port);
	}

	public void close() {
		if (server != null)
			server.close();
		log.info(this + ", 停止成功!");
	}

	@Override
	public void run() {
		try {
			open();
		} catch (Exception e) {
			String msg = String.format("%s,启动失败", this);
			log.error(msg, e);
			// Rethrown so that a thread running this ends with the failure instead of continuing
			// as if started.
			throw new RuntimeException(msg, e);
		}
	}

	/**
	 * Serves the local "web" directory on port 80 for 60 seconds, then closes; an interrupt only
	 * cuts the wait short.
	 */
	public static void main(String[] args) {
		WebServer svr = new WebServer(null, 80, "web");
		try {
			svr.open();
		} catch (Exception e) {
			log.error("启动失败:", e);
			return;
		}
		try {
			Thread.sleep(60_000L);
		} catch (InterruptedException e) {
		}
		svr.close();
	}
}
