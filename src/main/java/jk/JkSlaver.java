/*
 * Runs a slave station: `start` loads the site settings from etc/slave.json under the working
 * directory, starts the HTTP, WebSocket, UDP and RS485 servers, announces the site to the master
 * over UDP, then blocks in `zl_working`. That loop saves each area's new record into a monthly
 * .flr file and reports it with `wk_up_dat`, which resends until the UDP handler stores a late
 * enough acknowledgment in `mastersIp`. `site`, `sUdpEndpoint` and `mastersIp` are static state
 * shared by the loop thread and the UDP handler threads. `init` must run first, since it sets
 * `site` and the endpoint. Creating the stop file ends the loop, even from another JVM.
 */
package jk;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import jk.flr.H40;
import jk.flr.Hdr;
import jk.slave.Rs485Server;
import jk.slave.RunDat_tmp;
import jk.slave.SlaveSite;
import jk.slave.SlaveSite_tmp;
import jk.slave.WebServer;
import jk.slave.WebSocketServer;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xsocket.WorkerPool;
import org.xsocket.datagram.Endpoint;
import org.xsocket.datagram.IDatagramHandler;
import org.xsocket.datagram.IEndpoint;
import org.xsocket.datagram.UserDatagram;

public class JkSlaver {
    public static final Logger log = LoggerFactory.getLogger(JkSlaver.class);
    /**
     * The indented mapper serializes the config file and the text that is digested each minute.
     * The compact mapper builds UDP payloads.
     */
    public static ObjectMapper jsonMapperFmt = new ObjectMapper();
    public static ObjectMapper jsonMapperMini;
    static {
        jsonMapperFmt.configure(SerializationFeature.INDENT_OUTPUT, true);
        jsonMapperMini = new ObjectMapper();
        jsonMapperMini.configure(SerializationFeature.INDENT_OUTPUT, false);
    }

    public static FastDateFormat DF_yMdHms_V = FastDateFormat
            .getInstance("yyyy-MM-dd HH:mm:ss");
    /**
     * Compact timestamp, used as the suffix of the backup copy made when changed settings are
     * saved.
     */
    public static FastDateFormat DF_yMdHms = FastDateFormat
            .getInstance("yyyyMMddHHmmss");
    public static FastDateFormat DF_dHm = FastDateFormat.getInstance("ddHHmm");
    public static FastDateFormat DF_HHmmss_V = FastDateFormat
            .getInstance("HH:mm:ss");
    public static FastDateFormat DF_s = FastDateFormat.getInstance("s");
    public static FastDateFormat DF_HHmmss = FastDateFormat.getInstance("HHmmss");
    public static FastDateFormat DF_yyyyMM = FastDateFormat.getInstance("yyyyMM");
    public static FastDateFormat DF_mmss = FastDateFormat.getInstance("mmss");
    /**
     * Loaded in `init`. Its `zl`, `sv` and `zlTime` arrays are indexed by area from 0, while unit
     * addresses in messages start at 1.
     */
    public static SlaveSite site;

    /**
     * The JVM working directory; the config, stop and data paths all resolve against it.
     */
    public final static File homeDir;
    private static File siteFile;
    /**
     * Only its existence matters: the main loop exits once it appears.
     */
    private static File stopFile;
    public static File dataDir;
    public static File webDir;
    /**
     * Set only when `start` runs, so `stop` can interrupt it only within the same JVM.
     */
    static Thread mainThread;
    static long timeStart;
    static long timeLastMcuX = 0;
    static int errTimes = 0;
    static WebServer httpServer;

    public static Rs485Server rs485Server;
    
	/**
	 * One pool shared by the web, WebSocket and UDP servers.
	 */
	static WorkerPool workerPool;
	static WebSocketServer wsktServer;
	static IEndpoint sUdpEndpoint;
	/**
	 * `heartHost` gets heartbeats and one copy of each report. `master` gets the repeated reports
	 * and is the only sender whose C# commands are run. Both use port 14000.
	 */
	static String heartHost = "heart-host.example";
	static String master = "master-host.example";
	
	/**
	 * Master IP text mapped to the newest acknowledged timestamp from R# messages. `wk_up_dat`
	 * clears and polls it.
	 */
	static ConcurrentHashMap<String, Long> mastersIp = new ConcurrentHashMap<String, Long>();

    static {
        homeDir = new File(SystemUtils.USER_DIR);
        siteFile = new File(homeDir, "etc/slave.json");
        stopFile = new File(homeDir, "stop");
        dataDir = new File(homeDir, "data");

        timeStart = System.currentTimeMillis();
		workerPool = new WorkerPool(1, 30, 10, TimeUnit.SECONDS,
				10, true);
    }

    /**
     * With no arguments it prints the usage and starts. An unknown word only prints the usage.
     */
    public static void main(String[] args) {
    	String usage = "java jk.slave.JkSlaver start|stop";
        if (args.length == 0) {
        	System.out.println(usage);
        	args = new String[]{"start"};
        }
        
        if ("start".equals(args[0]))
        	start(args);
        else if("stop".equals(args[0])) 
        	stop(args);
        else System.out.println(usage);
    }
    
    public static void start(String[] args){
        // 设置JVM参数：
        System.out.println("设置JVM参数： -Djava.util.logging.config.file=logging.properties -Dlogs.dir=.");
        
        mainThread=Thread.currentThread();
        mainThread.setName("J_S_W");
    	
        log.info("start...");
        // A stop file left from an earlier run would make the main loop exit on its first pass.
        if (stopFile.exists())
            stopFile.delete();

        try {
            String webdir = System.getProperty("web.dir");
            if (webdir == null) {
                webdir = homeDir + "/web";
                System.out.println("web页面根目录未指定（-Dweb.dir），使用默认值:"+ webdir);
            }
            webDir = new File(webdir);
            // `init` either returns true or exits the JVM itself.
            if (!init())
                System.exit(2);
            
			try {
				// Compact JSON with all whitespace removed, including any inside string values. A
				// failed announcement is only logged and startup continues.
				String msg = "I?"
						+ jsonMapperMini
								.writeValueAsString(site)
								.replaceAll("\\s+", "");
				UserDatagram pkg = new UserDatagram(master, 14000,
						msg.getBytes());
				sUdpEndpoint.send(pkg);
				log.info(pkg.getRemoteAddress() + ":UDP-->" + msg);
			} catch (Exception e) {
				log.error("同步站点信息异常", e);
			}
        } catch (Exception e) {
            e.printStackTrace(System.err);
            // Setup failures, such as a missing web directory, end the process with status 0.
            System.exit(0);
        }

        zl_working();
    }

    /**
     * Signals the running loop through the stop file, which it checks about every 500 ms. If the
     * file already exists, `createNewFile` returns false and only a failure is logged.
     */
    public static void stop(String[] args){
        Thread.currentThread().setName("J_S_S");
    	log.info("stop...");
        try {
        	log.info("创建停止文件，要求停止工作...");
            if (stopFile.createNewFile()) {
            	log.info("创建停止文件成功："+ stopFile);
            	if (mainThread != null) { // 同一JVM中运行start时
            		log.info("主线程状态:"+ mainThread.getState());
            		mainThread.interrupt();
            	}
            } else {
            	log.info("创建停止文件失败："+ stopFile);            		
            }
        } catch (IOException e) {
        	log.error("创建停止文件出错，强制退出", e);
            System.exit(-1);
        }
    }

    static boolean init() throws Exception {
        if (!dataDir.exists())
            dataDir.mkdirs();

        try {
        	log.info("加载站点参数..."+siteFile);
            // Any read or parse failure writes a default `.template` beside the config and exits
            // with status 1.
            site = jsonMapperFmt.readValue(siteFile, SlaveSite.class);
        } catch (Exception e) {
            jsonMapperFmt.writeValue(new File(siteFile + ".template"),
                    new SlaveSite());
            System.err.println("请修改参数配置:" + siteFile);
            System.exit(1);
        }
        
        startHttpServer();
        startWebSocketServer();

        // The endpoint must exist before `start` sends its announcement through it.
        startSUdpEndpoint(site.udpPort);

        startRs485Server();

        return true;
    }
    
    static boolean startRs485Server() {
        rs485Server = new Rs485Server(site, dataDir);
        rs485Server.start();
        return true;
    }

    static boolean startHttpServer() throws Exception {
        // A port of zero or less disables HTTP without error. A missing web directory throws up to
        // `start`.
        if (site.httpPort <= 0)
            return false;
        
        if (!webDir.exists())
            throw new FileNotFoundException("web.dir属性指定的Web目录不存在："+webDir);

        httpServer = new WebServer(workerPool
	    	,site.httpPort
	    	,webDir.toString());
        httpServer.run();
        return true;
    }
    
    static void startWebSocketServer(){
    	wsktServer = new WebSocketServer(workerPool, site.wsktPort);
    	wsktServer.run();
    }
    
	/**
	 * 	服务器UDP请求处理。
	 * @param port
	 * @throws Exception
	 */
    static void startSUdpEndpoint(int port) throws Exception{
    	// Chooses a reply by message prefix, and the order matters: the exact "I?" (any case) is
    	// tested before the "I?" prefix. So "I?" alone returns the whole site, while "I?03_100"
    	// takes the text after "_" and gives unit 100.
    	IDatagramHandler hdlr = new IDatagramHandler() {
			@Override
			public boolean onDatagram(IEndpoint edp) throws IOException {
				// Waits up to 1000 ms. If nothing arrives, it returns without replying.
				UserDatagram req = edp.receive(1000);
				if(req==null) return true;
				
				SocketAddress client = req.getRemoteSocketAddress();

				String msg = req.readString();
				log.info(Thread.currentThread().getName()+"@SUDP:[" + client + "]<--:"+ req.getSize() +"::"+ msg);
				// The command after "C#" goes to the RS485 server. Any failure, including a
				// non-master sender, is answered as "ERR:" plus the exception text.
				if(msg.startsWith("C#")){
					String res=null;
					try{
						if(!req.getRemoteAddress().equals(InetAddress.getByName(master))) // 只执行主站的指令
							throw new SecurityException("非主站指令:" + client);
						res=rs485Server.awaitRtCmd(msg.substring(2));
					}catch(Exception e){
						res = "ERR:" + e.toString();
					}
					UserDatagram pkg = new UserDatagram(req.getRemoteSocketAddress(), res.getBytes());
					sUdpEndpoint.send(pkg);
					log.info(String.format("[%s]UDP-->%s", req.getRemoteSocketAddress(), msg));
				}else if(msg.startsWith("R#")){ // 我的HOST信息：my主机名
					msg = msg.substring(2);
					// The -1 limit keeps empty fields. "R#h||5" gives ["h","","5"], so myHost
					// becomes "h" and the ack is 5. It is stored only if greater than the sender's
					// stored ack. No reply is sent.
					String [] ps = msg.split("\\|", -1);
					site.myHost = ps[0];
					
					String rmt = req.getRemoteAddress().getHostAddress();
					if(ps.length>2) try{
						long ack = Long.parseLong(ps[2]);
						Long tm = mastersIp.get(rmt);
						if(tm==null || ack>tm){
							mastersIp.put(rmt, ack);
						}
					}catch(Exception e){
						log.error("解析服务器UDP确认时戳异常"+ps[2], e);
					}else log.warn("确认消息缺失时戳，请升级主站程序！");
					
					return true;
				}else if(msg.startsWith("QR#")){
					try{
						// Replies with every area's current `zl` values as one compact JSON array.
						String res=jsonMapperMini.
								writeValueAsString(site.zl);
						UserDatagram pkg = new UserDatagram(req.getRemoteSocketAddress(), res.getBytes());
						sUdpEndpoint.send(pkg);
						log.info(String.format("[%s]UDP-->%s", req.getRemoteSocketAddress(), msg));
						return true;
					}catch(Exception e){
						log.error("异常", e);
						throw new IOException(e);
					}
				}else if(msg.startsWith("GDD#")){
					try{
						String dat = msg.substring(4);
						// An empty address becomes "0", which is out of range and selects the
						// whole array. "GDD#2" with at least two areas returns `site.zl[1]`.
						if(dat==null || dat.length()==0) dat = "0";
						
						int addr = Integer.parseInt(dat);
						if(addr>=1 && addr<=site.areaCount)
							dat = jsonMapperMini.writeValueAsString(site.zl[addr-1]);
						else
							dat = jsonMapperMini.writeValueAsString(site.zl);
						
    					UserDatagram pkg = new UserDatagram(req.getRemoteSocketAddress(), dat.getBytes());
    					sUdpEndpoint.send(pkg);
	    				log.info(String.format("[%s]UDP-->%s", req.getRemoteSocketAddress(), msg));
						return true;
					}catch(Exception e){
						log.error("异常", e);
						// Parse or serialization failures are rethrown as IOException to the
						// endpoint.
						throw new IOException(e);
					}
				}else if(msg.equalsIgnoreCase("I?")){
					msg = "I?"+ jsonMapperMini.writeValueAsString(site).replaceAll("\\s+", "");
					UserDatagram pkg = new UserDatagram(req.getRemoteSocketAddress(), msg.getBytes());
					sUdpEndpoint.send(pkg);
    				log.info(String.format("[%s]UDP-->%s", req.getRemoteSocketAddress(), msg));
					return true;  
				}else if(msg.startsWith("I?")){// 请求单个机组的局部信息，形如： "I?03_100"
					String scode = msg.substring(2).trim();
					int mcuaddr = Integer.parseInt(StringUtils.substringAfter(scode, "_"));
					SlaveSite_tmp s = new SlaveSite_tmp(mcuaddr, site);
					msg = "I?"+ jsonMapperMini.writeValueAsString(s).replaceAll("\\s+", "");
					UserDatagram pkg = new UserDatagram(req.getRemoteSocketAddress(), msg.getBytes());
					sUdpEndpoint.send(pkg);
    				log.info(String.format("[%s]UDP-->%s", req.getRemoteSocketAddress(), msg));
					return true;
				}else if(msg.equals("?")){//	收到心跳后，则立即返回添加主机信息的。
					msg = genHeartMsg();
					sUdpEndpoint.send(new UserDatagram(req.getRemoteSocketAddress(), msg.getBytes()));
    				log.info(String.format("[%s]UDP-->%s", req.getRemoteSocketAddress(), msg));
				}else{
					// 其他消息原样回送
					sUdpEndpoint.send(new UserDatagram(req.getRemoteSocketAddress(), msg.getBytes()));
				}
				// C# replies, "?" heartbeats and echoed messages all end here.
				return true;
			}
		};

        int recvPkgSize = 1024;
    	// Receives up to 1024 bytes per datagram on every local interface.
    	sUdpEndpoint = new Endpoint(recvPkgSize, hdlr
    			,workerPool
    			, InetAddress.getByName("0.0.0.0"), port);
        log.info("start SUDPServer Listening"+sUdpEndpoint.getLocalAddress()+":"+sUdpEndpoint.getLocalPort());
    }

    static String genHeartMsg(){
		// Gives "code@host". With COMPUTERNAME unset, the host part is formatted as "null".
		return String.format("%s@%s", site.code, System.getenv("COMPUTERNAME"));
    }

    /**
     * 在未收到服务器确认的情况下，每400毫秒重复上报，直到超时
	 * @param mcuAddr
	 * @param timeout
	 * @return 始终为false
	 */
    static boolean wk_up_dat(final int mcuAddr, final long timeout) {
    	String msg = null;
    	byte[] buf = null;
		try{
			// `mcuAddr` counts from 1, so area index 0 is unit 1.
			log.info(String.format("机组%s: %s", mcuAddr, Arrays.toString(site.zl[mcuAddr-1])));
			RunDat_tmp r = new RunDat_tmp(mcuAddr, site);
				msg = "R#"+ jsonMapperMini.writeValueAsString(r);
				log.info(String.format("机组%s: %s", mcuAddr, msg));
				buf = msg.getBytes();
				// `heartHost` gets one copy only; the resend loop below targets the master.
				UserDatagram pkg = new UserDatagram(heartHost, 14000,
						buf);
				sUdpEndpoint.send(pkg);
		} catch (Exception e) {
			log.error(String.format("UDP heartHost ERR[%d]机组-->%s:",mcuAddr, heartHost), e);
		}
    	
		mastersIp.clear(); // 确保针对本次上报的确认
		
		String ip = null;
		int i=1;
    	while(true){
    		try{
				// Resolved each pass into the same textual IP form the R# handler uses as the
				// `mastersIp` key.
				ip = InetAddress.getByName(master)
	    				.getHostAddress();
	    		UserDatagram pkg = new UserDatagram(ip, 14000, buf);
				sUdpEndpoint.send(pkg);
				if(log.isDebugEnabled())
					log.debug(mcuAddr+"#"+ i+":UDP-->"+ msg);
			} catch (Exception e) {
				log.error(String.format("UDP RunDat ERR[%d]机组-->%s:",mcuAddr, ip), e);
			}
    		
    		try{
				Thread.sleep(400);
			} catch (Exception e) {
				// An interrupt from `stop` in the same JVM ends the resending at once.
				return false;
			}
			
    		Long at = mastersIp.get(ip);
    		// The ack must be at least this report's record time. With a record time of 1000, an
    		// ack of 999 keeps resending and 1000 stops it.
    		if(at!=null && at >= site.zlTime[mcuAddr-1]) {//	已收到服务器确认，则看后续工作
				if(log.isDebugEnabled())
					log.debug(String.format("上报[%ts], %s次后接收到服务器确认：%ts"
							, site.zlTime[mcuAddr-1], i, at));
				return false;
    		}
    		// `timeout` is absolute epoch milliseconds. The caller passes now plus 2000, so with
    		// 400 ms sleeps about five copies go out before giving up.
    		if(System.currentTimeMillis()>=timeout) break;
    		i++;
    	}
		log.warn(String.format("分机[%4$d]上报[%1$tS], %2$s次后超时[%3$tL]：未接收到服务器确认"
				, site.zlTime[mcuAddr-1], i, System.currentTimeMillis(), mcuAddr));

    	return false;
    }

    static void zl_working() {
        int i;
        int[] record;
        // `md1` is the digest of the last saved settings. The first check sets it without saving.
        String md1=null, js2=null, md2 = null; // site.json参数md5校验
        // Zero start times make any positive record time count as unsaved. Headers are cached per
        // area after the first read or write.
        long[] lastSaveTime = new long[site.areaCount];
        Hdr[] hdr = new Hdr[site.areaCount];
        long time=0;
        long lastLiveTime=0;
        long lastCheckTime=0;
        
        
        while (true) {
        	time=System.currentTimeMillis();
            if (stopFile.exists()) {
                if (!stopFile.delete())
                    stopFile.deleteOnExit();
                log.info("检测到停止文件:" + stopFile);
                log.info("结束，退出工作.");
                System.exit(0);
                break;
            }
            
            // `lastCheckTime` starts at 0, so the first pass takes the baseline digest at once.
            // Later passes digest the in-memory site. If it changed, the old file is renamed with
            // a timestamp and the site rewritten. A failed rename leaves `md1` as it was, so the
            // save is retried next minute.
            if(time-lastCheckTime>60000){ // 每分钟检查一次site.json
            	lastCheckTime=time;
            	try {
            		if(md1==null){
            			md1 = DigestUtils.md5Hex(jsonMapperFmt.writeValueAsString(site));
	                }else{
	                	js2=jsonMapperFmt.writeValueAsString(site);
	                	md2 = DigestUtils.md5Hex(js2);
	                	if(!md1.equals(md2)){ // 参数发生变化
	                		File oldSf = new File(siteFile.getAbsoluteFile()+"."+DF_yMdHms.format(System.currentTimeMillis()));
	                		log.warn("检测到站点配置变更，保存历史配置："+oldSf);
	                		if(siteFile.renameTo(oldSf)){
	                			jsonMapperFmt.writeValue(siteFile, site);
	                			md1=md2;
	                		}
	                	}
	                }
				} catch (Exception e) {
					log.error("保存文件失败："+ siteFile, e);
				}
            }
            
            for (i = 0; i < site.areaCount; i++) {
                if (lastSaveTime[i] < site.zlTime[i]) {
                    // Site code, area number in two hex digits, then year and month of the record.
                    // Area index 9 gives "0a".
                    String fn = String.format("%1$s-%2$02x-%3$tY%3$tm.flr",
                            site.code, i+1, site.zlTime[i]);
                    File datFile = new File(dataDir, fn);
                    int id = 0;
                    long addr = -1;
                    try {
                        // A new file's header takes this record's time as its base time. An
                        // existing file's header is read once and must match the site meta, or the
                        // process exits with status 1.
                        if (!datFile.exists()) {
                            if (!datFile.getParentFile().exists())
                                datFile.getParentFile().mkdirs();
                            hdr[i] = new Hdr(site.meta, site.code+":"+site.name);
                            hdr[i].btime = site.zlTime[i];
                            H40.writeHeader(datFile, hdr[i]);
                        } else if (hdr[i] == null) {
                            hdr[i] = H40.readHeader(datFile);
                            if (!hdr[i].match(new Hdr(site.meta, ""))) {
                                System.err.println("数据文件头数据不匹配："
                                        + hdr[i]);
                                System.exit(1);
                            }
                        }
                        
                        // A record is the area's `zl` values followed by its `sv` values.
                        record = ArrayUtils.addAll(site.zl[i],
                                site.sv[i]);
                        // The record id is derived from the time relative to the header. The id
                        // then gives the byte offset to write at, so a repeated time overwrites
                        // the same slot.
                        id = Hdr.calRecordId(site.zlTime[i], hdr[i]);
                        addr = Hdr.calRecordAddr(id, hdr[i]);
                        byte[] buf = H40.encodeRecord(hdr[i], record);

                        H40.write(datFile, addr, buf);
                        if(log.isDebugEnabled())
	                        log.debug(String.format("保存[%1$tT.%1$tL]数据到[%2$s: %3$x]成功:%4$s",
	                        		site.zlTime[i], fn, addr, Arrays.asList(ArrayUtils.toObject(record))));
                        // Updated only after a successful write. A failure leaves it unchanged, so
                        // the next pass tries the save and the report again.
                        lastSaveTime[i] = site.zlTime[i];
                    } catch (Exception e) {
                        log.error(String.format("保存[%1$tT.%1$tL]数据到[%2$s]失败:"
                        		, site.zlTime[i], fn), e);
                    }

                    try{
                    	// Blocks up to about 2 s per changed area, so one pass can take many
                    	// seconds.
                    	wk_up_dat(i+1, System.currentTimeMillis()+2000);
                    }catch(Exception e){
                    	log.error("异常", e);
                    }

                }
            }
            
            // The heartbeat to `heartHost` goes on the first pass and then each minute. Send
            // errors are ignored.
            if(time-lastLiveTime>60*1000){
            	lastLiveTime=time;
            	try{
                    sUdpEndpoint.send(new UserDatagram(heartHost, 14000, genHeartMsg().getBytes()));
            	}catch(Exception e){}
            }
            
            try {
                // An interrupt only cuts this sleep short; the loop keeps running.
                Thread.sleep(500);
            } catch (Exception e) {
            }
        }
    }
}
