/*
 * Polls a set of RS485 units over one serial port on a fixed send schedule and decodes each unit's
 * status, alarm and measurement words into the shared SlaveSite arrays. The run loop is the only
 * code that uses the port during polling. In each 750 ms slot it does one of three things: sends a
 * pending real-time command, reads the next unit in address order (or the total flow meter in the
 * last read slot), or broadcasts an idle frame carrying the time of day. Other threads pass
 * real-time commands in through awaitRtCmd, or block in awaitFixReadDat until a fixed-read slot
 * ends, and both use one lock with two conditions. On first connection read_sv loads each unit's
 * set values. wk_save_dat writes one combined zl+sv record per unit into a monthly data file.
 */
package jk.slave;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;

import jk.JkSlaver;
import jk.flr.H40;
import jk.flr.Hdr;
import jk.sp.CommPortUtil;
import jk.utils.CRC16;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang.math.RandomUtils;
import org.apache.log4j.Logger;

public class Rs485Server extends Thread implements Runnable {
    private static final Logger log = Logger.getLogger(Rs485Server.class);
    /** 固定读指令 */
    public final static byte FC_FIX_READ = 0x40;
    /** 固定空闲指令:广播 */
    public final static byte FC_FIX_IDLE = 0;
    /** 记录和设置值周期间隔,毫秒 */
    public static final int CYCLE = 6000;
    /** 发送周期,毫秒 */
    public final long txPeriod = 750;
    /** 控制机组的个数 */
    public final int ctrlSlotNum = 1;
    /** 机组槽位数 */
    public final int mcuSlotNum = 7;
    /** 接收超时{@code timeout} 毫秒 */
    public final int recvTimeout = NumberUtils.toInt(System.getProperty("timeout"), 400);

    /**
     * Guards the rtCmdReq/rtCmdRes handoff and each fixed-read update of site.zl. lkOk_FixRead is
     * signalled after every fixed-read slot, whether it succeeded or failed. lkOk_RtCmd is
     * signalled after every real-time command is answered or fails.
     */
    Lock lock = new ReentrantLock();
    Condition lkOk_FixRead = lock.newCondition();
    Condition lkOk_RtCmd = lock.newCondition();


    public String id_;
    File dataDir;

    /**
     * 固定读请求，缓存所有编码
     */
    private final byte[][] req_FixRead = new byte[8][];
    /** 请求读总流量 */
    private byte[] req_SsLl;
    /** 站点信息 */
    private final SlaveSite site;
    /** 实时指令请求 */
    private byte[] rtCmdReq;
    /** 实时指令响应 */
    private byte[] rtCmdRes;

    H40 h40;
    Hdr hdr;

    /**
     * Precomputes the eight fixed-read frames and the flow request addressed to mcuSlotNum (7).
     * The Hdr label joins site code and name, for example "12:name".
     */
    public Rs485Server(SlaveSite site, File dataDir) {
        this.site = site;
        this.dataDir = dataDir;
        this.hdr = new Hdr(site.meta, site.code + ":" + site.name);

        for (byte i = 0; i < req_FixRead.length; i++) {
            req_FixRead[i] = encFixRead(i);
        }
        req_SsLl = encSsLl((byte) mcuSlotNum);
    }

    /**
     * Built once and cached in id_, so later changes to site.areaCount are not reflected in the
     * text.
     */
    public String toString() {
        if (id_ == null) {
            id_ = new ToStringBuilder(this)//
                    .append(site.areaCount)//
                    .append(txPeriod)//
                    .toString();
        }
        return id_;
    }

    /**
     * 循环检测可用的串口
     *
     * @return 返回有应答的串口，无则返回null
     * @throws Exception
     */
    public static String zl_autoCheckDevPort() throws Exception {
        byte[] buf = new byte[] {0x01, FC_FIX_READ, 0x01, (byte) 0xd0};
        byte[] rBuf = new byte[30];

        // 取得目前可以使用的串口列表
        Map<String, Boolean> ports = CommPortUtil.checkSerialPortStatus();
        log.info("检测到有效端口:" + ports);

        for (Map.Entry<String, Boolean> port : ports.entrySet()) {
            String pk = port.getKey();
            boolean pv = port.getValue();
            if (!pv) {
                continue;
            }

            SerialPort sp = null;
            InputStream is = null;
            OutputStream os = null;
            int len = 0;
            try {
                sp = CommPortUtil.openSerialPort(pk, 500);
                is = sp.getInputStream();
                // 清空输入缓冲区
                while ((len = is.read(rBuf)) > 0);
                os = sp.getOutputStream();

                int okt = 0;
                long stime = 0;
                for (int i = 0; i < 3; i++) {
                    stime = System.currentTimeMillis();
                    os.write(buf);
                    len = is.read(rBuf);
                    if (len == 28 && rBuf[0] == buf[0]) {
                        okt++;
                        // 睡眠剩余时间
                        try {
                            // Pads each successful attempt out to 750 ms, the same pace as
                            // txPeriod. A negative remainder throws IllegalArgumentException,
                            // which the empty catch absorbs.
                            Thread.sleep(stime + 750 - System.currentTimeMillis());
                        } catch (Exception e) {}
                    }
                }
                // Requires at least two of the three attempts to succeed.
                if (okt > 1) {
                    return pk;
                }

            } catch (Exception e) {
            } finally {
                if (sp != null) {
                    sp.close();
                }
            }
        }
        return null;
    }

    /**
     * 执行实时指令，通过锁实现同步调用
     */
    public String awaitRtCmd(String cmd) throws Exception {
        lock.lock();
        try {
            while (rtCmdReq != null) {
                // 等待前一条指令执行完毕
                lkOk_RtCmd.await();
            }
            rtCmdReq = Hex.decodeHex(cmd.toCharArray());
            lkOk_RtCmd.await();
            if (rtCmdRes == null) {
                return null;
            } else {
                return Hex.encodeHexString(rtCmdRes);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Wakes on the next fixed-read slot for any unit, including a failed one, so callers must
     * check site.zl themselves.
     */
    public void awaitFixReadDat() throws InterruptedException {
        lock.lock();
        try {
            lkOk_FixRead.await();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns the time of day in tenths of an hour, range 0..239. Example: 14:37 gives 14*10 +
     * 37/6 = 140 + 6 = 146.
     */
    public static int calClock(Calendar cal) {
        if (cal == null) {
            cal = Calendar.getInstance();
        }
        return cal.get(Calendar.HOUR_OF_DAY) * 10 + cal.get(Calendar.MINUTE) / 6;
    }

    /**
     * Broadcast frame to address 0 with the clock value in byte 1. The Modbus CRC over the first
     * two bytes is stored low byte first. A value above 127 still fits, because only the low 8
     * bits are sent.
     */
    protected void do_FixIdle(SerialPort serialPort) throws Exception {
        byte[] buf = new byte[] {FC_FIX_IDLE, 0, 0, 0};
        buf[1] = (byte) calClock(null);

        int crc = CRC16.modbus_crc16_rtu(buf, 0, 2);
        buf[2] = (byte) (crc & 0xFF);
        buf[3] = (byte) ((crc >> 8) & 0xFF);
        CommPortUtil.send(serialPort, buf);
    }

    /**
     * Applies the per-point correction in site.rxm, keyed "address.index" with the 1-based
     * address. 0xFEEF passes through unchanged, and index 13 with 0xFF becomes -1. An "A:n" entry
     * shifts right by n, so "A:2" turns 400 into 100. Any other entry throws, which aborts the
     * whole fixed read of that unit in the run loop.
     */
    int xzv(int addr, int idx, int val) {
        if (val == 0xFEEF) {
            return val;
        }
        if (idx == 13 && val == 0xFF) {
            return -1;
        }
        if (site.rxm == null) {
            return val;
        }
        String m = site.rxm.get(String.format("%1$d.%2$d", addr, idx));
        if (m == null) {
            return val;
        } else if (m.startsWith("A:")) {
            return val >> Byte.parseByte(m.substring(2));
        } else {
            throw new RuntimeException("未识别的修正方式:" + m);
        }

    }

    /**
     * Sends sBuf, trims rBuf to the received length and rejects a reply whose first byte is not
     * the request address. The body then holds 13 big-endian 16-bit words (indexes 0..12) and one
     * byte (index 13), stored into site.zl[mcuIdx][0..13]. A reply too short for all of them makes
     * DataInputStream throw, which the run loop counts as a failed read.
     */
    byte[] do_fixRead(SerialPort serialPort, long time, int mcuIdx, byte[] sBuf, byte[] rBuf) throws Exception {
        int mcuAddr = mcuIdx + 1;

        int len = CommPortUtil.sendAndRecv(serialPort, sBuf, rBuf, recvTimeout);
        if (len < rBuf.length) {
            rBuf = ArrayUtils.subarray(rBuf, 0, len);
        }
        if (rBuf[0] != sBuf[0]) {
            throw new IOException(String.format("固定读异常:S[%s],R[%s]:地址不匹配", Hex.encodeHexString(sBuf),
                    Hex.encodeHexString(rBuf)));
        }

        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rBuf, 1, len));

        int idx = 0;
        int val = dis.readShort() & 0xFFFF;
        // Points listed in site.qszl are forced to -2 whatever was received.
        if (site.qszl.contains(String.format("%d.%d", mcuAddr, idx))) {
            val = -2;
        } else if ((val & 0x8000) == 0) {
            site.hOn[mcuIdx] = (val & 0x1000) != 0;
            site.sOn[mcuIdx] = site.hOn[mcuIdx] && (val & 0x800) != 0;
            site.b1w[mcuIdx] = (val & 0x4000) != 0;
            site.b2w[mcuIdx] = (val & 0x2000) != 0;
            val |= 0x01;// 置有效位
        } else {
            // With the top bit set, bits 12-14 choose the sv column and the low 12 bits are the
            // value. Example: 0xE05A gives ea=6 and ev=90, kept because 90 <= 100. Columns 6 and 2
            // follow the same rules read_sv uses for registers 0x4C and 0x44, so both paths store
            // values at the same scale.
            int ea = (val >> 12) & 0x07;
            int ev = val & 0xFFF;
            if (ea == 6) {
                // 开度为百分比，上限100
                ev &= 0xFF;
                if (ev > 100) {
                    ev = 100;
                }
            }

            if (mcuIdx == 0 && ea == 2) {
                // 首机组该值按2倍计
                ev *= 2;
            }
            site.sv[mcuIdx][ea] = ev;
            val = 0x01;// 报警数据有效性代码
        }

        site.zl[mcuIdx][idx++] = val;

        // Words 1..12: 0xFEEF becomes -1, and any other value goes through xzv. Unit 0's index 10
        // is always -1 unless qszl forces -2.
        while (idx < 13) {
            val = dis.readShort() & 0xFFFF;
            if (site.qszl.contains(String.format("%d.%d", mcuAddr, idx))) {
                val = -2;
            } else {
                if (val == 0xFEEF) {
                    val = -1;
                } else {
                    val = xzv(sBuf[0], idx, val);
                }
                if ((mcuIdx == 0) && idx == 10) {
                    // 首机组该项舍弃
                    val = -1;
                }
            }
            site.zl[mcuIdx][idx++] = val;
        }

        // Index 13 is a single unsigned byte, and 0xFF becomes -1. Column 14 is not written here;
        // the flow reading fills it.
        val = dis.read() & 0xFF;
        if (site.qszl.contains(String.format("%d.%d", mcuAddr, idx))) {
            val = -2;
        } else if (val == 0xFF) {
            val = -1;
        } else {
            val = xzv(sBuf[0], 13, val);
        }
        site.zl[mcuIdx][idx++] = val;

        dis.close();
        return rBuf;
    }

    /**
     * Slot index 0 maps to address 1. The two trailing zero bytes are the positions passed to
     * CRC16.pad_modbus_crc16.
     */
    public static byte[] encFixRead(byte addr) {
        byte[] buf = new byte[] {(byte) (addr + 1), FC_FIX_READ, 0, 0};
        CRC16.pad_modbus_crc16(buf);
        return buf;
    }

    /**
     * Builds the 8-byte flow request for addr. The last two bytes are the positions handed to
     * CRC16.pad_modbus_crc16.
     */
    public static byte[] encSsLl(byte addr) {
        byte[] buf = new byte[] {addr, 0x04, 0x10, 0x10, 0, 2, 0x00, 0x00};
        CRC16.pad_modbus_crc16(buf);
        return buf;
    }

    /**
     * Accepts only a 9-byte reply that echoes the address and function bytes. Bytes 3..6 go
     * through CRC16.ieee754_32, and the result is returned in tenths, rounded. Example: 123.45
     * becomes 1234.5, which rounds to 1235.
     */
    int do_readLL(SerialPort serialPort) throws Exception {
        if (req_SsLl == null) {
            req_SsLl = new byte[] {(byte) mcuSlotNum, 0x04, 0x10, 0x10, 0, 2, 0x00, 0x00};
            CRC16.pad_modbus_crc16(req_SsLl);
        }

        // 读总流量
        byte[] rBuf = new byte[9];
        int len = CommPortUtil.sendAndRecv(serialPort, req_SsLl, rBuf, recvTimeout);
        if (len != 9) {
            String req = Hex.encodeHexString(req_SsLl);
            String res = Hex.encodeHexString(rBuf);
            throw new IOException(String.format("读总流量异常：S[%1$s],R[%2$s]:不足9字节！", req, res));
        }
        if (rBuf[0] != req_SsLl[0] || rBuf[1] != req_SsLl[1]) {
            String req = Hex.encodeHexString(req_SsLl);
            String res = Hex.encodeHexString(rBuf);
            throw new IOException(String.format("读总流量异常：S[%1$s],R[%2$s]:地址或功能码不符！", req, res));
        }
        double ll = CRC16.ieee754_32(rBuf[3] & 0xFF, rBuf[4] & 0xFF, rBuf[5] & 0xFF, rBuf[6] & 0xFF);
        int ll2 = (int) Math.round(ll * 10);
        if (log.isDebugEnabled()) {
            log.debug(String.format("总流量:%s, %s", ll, ll2));
        }
        return ll2;
    }

    /**
     * Each iteration uses one slot and bumps exactly one of cmdCycleNo, readCycleNo or
     * idleCycleNo. When their sum reaches 8, all three reset. That gives eight 750 ms slots,
     * matching the 6000 ms CYCLE: seven reads plus either the idle frame or a real-time command,
     * which takes the idle slot's place in that cycle. Any exception escaping a slot closes the
     * port so the next iteration reopens it.
     */
    public void run() {
        log.info(String.format("%s，启动成功！", this));
        byte[] sBuf;
        byte[] rBuf;
        int cmdCycleNo = 0;
        int readCycleNo = 0;
        int idleCycleNo = 0;
        int cycleNo = 0;
        int slotNum = 8;
        long time = 0;
        String serialPortName = System.getProperty("com", "");
        SerialPort serialPort = null;

        boolean svinited = false;

        int serialPortErrCount = 0;
        while (!Thread.interrupted()) {
            try {
                if (StringUtils.isEmpty(serialPortName)) {
                    log.warn("未检测到从机...，请设定串口号【-Dcom=com7】连接从机！！");
                }
                if (serialPort == null) {
                    try {
                        CommPortIdentifier commPortIdentifier = CommPortIdentifier.getPortIdentifier(serialPortName);
                        serialPort = (SerialPort) commPortIdentifier.open(this.getClass().getSimpleName(), 1000);
                        serialPort.setSerialPortParams(9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1,
                                SerialPort.PARITY_NONE);
                        serialPort.enableReceiveTimeout(recvTimeout);

                        log.info(String.format("打开串口[%1$s]成功[%3$d,%4$d,%5$d,%6$d], 接收超时[%2$d]毫秒",
                                serialPort.getName(), serialPort.getReceiveTimeout(), serialPort.getBaudRate(),
                                serialPort.getDataBits(), serialPort.getStopBits(), serialPort.getParity()));

                        // Aligns to the next CYCLE boundary. Example: now=100500 gives
                        // 100500/6000*6000 + 6000 = 102000, so the first send goes at 102750.
                        time = System.currentTimeMillis() / CYCLE * CYCLE + CYCLE;
                    } catch (Exception e) {
                        log.error("打开串口失败:" + serialPortName, e);
                        try {
                            Thread.sleep(5000);
                        } catch (Exception e1) {
                            break;
                        }
                        continue;
                    }
                }
                // Runs only once; a failure still sets svinited so polling can start. read_sv
                // sleeps 2 s per request, so the schedule is realigned afterward. Otherwise every
                // later sleep would be negative and slots would fire back to back until the clock
                // caught up.
                if (!svinited) {
                    try {
                        // 读取组值并保存
                        read_sv(serialPort);
                        svinited = true;
                    } catch (Exception e) {
                        log.error("初始化读取各机组设定值异常", e);
                        svinited = true;
                    }
                    // 微调时间
                    time = System.currentTimeMillis() / CYCLE * CYCLE + CYCLE;
                }

                cycleNo = (cmdCycleNo + readCycleNo + idleCycleNo) % slotNum;
                if (cycleNo == 0) {
                    // 下一次从零开始
                    idleCycleNo = 0;
                    readCycleNo = 0;
                    cmdCycleNo = 0;

                    // 一个小周期开始,本周期没读写
                    cycleNo = 0;
                }

                // Advances from the previous target rather than from now, so timing errors do not
                // build up. When the loop is behind, the negative sleep throws
                // IllegalArgumentException and the slot is sent at once.
                time = time + txPeriod;// 以发送时间为准
                try {
                    // 等待至下一发送时刻
                    Thread.sleep(time - System.currentTimeMillis());
                } catch (IllegalArgumentException e) {
                    // newTime < curTime
                } catch (InterruptedException e) {
                    // 线程被打断
                    break;
                }
                if (log.isDebugEnabled()) {
                    log.debug(String.format("%1$tS.%1$tL\t%2$s\t%3$tS.%3$tL", time, cycleNo,
                            System.currentTimeMillis()));
                }

                // The lock is held around the exchange, so a caller in awaitRtCmd cannot see a
                // half-filled rtCmdRes. The finally block clears the request and signals every
                // waiter: the caller for this command and any thread queued to submit the next
                // one.
                if (rtCmdReq != null && cmdCycleNo == 0) {
                    // checkRtCmd
                    cmdCycleNo++;
                    rtCmdRes = new byte[32];
                    lock.lock();
                    try {
                        int len = CommPortUtil.sendAndRecv(serialPort, rtCmdReq, rtCmdRes, recvTimeout);
                        rtCmdRes = Arrays.copyOfRange(rtCmdRes, 0, len);
                    } catch (Exception e) {
                        log.error("执行指令出错:", e);
                        rtCmdRes = null;
                    } finally {
                        rtCmdReq = null;
                        lkOk_RtCmd.signalAll();
                        lock.unlock();
                    }
                } else if (readCycleNo < mcuSlotNum) {
                    // 按机组顺序读取
                    int mcuIdx = readCycleNo++;// 0开始
                    // With hasQjLlj set, the last read slot (mcuIdx 6) reads the flow meter
                    // instead of address 7. The value, in tenths, is copied into column 14 of
                    // every configured unit, or -1 if the read failed. A failed flow read does not
                    // count toward serialPortErrCount.
                    if (site.hasQjLlj && readCycleNo == mcuSlotNum) {
                        int ll = -1;
                        try {
                            ll = do_readLL(serialPort);
                            serialPortErrCount = 0;
                        } catch (Exception e) {
                            log.error("读取流量计异常", e);
                        }
                        for (int i = 0; i < site.areaCount; i++) {
                            site.zl[i][14] = ll;
                        }
                    } else {
                        sBuf = req_FixRead[mcuIdx];
                        rBuf = new byte[32];
                        // Only addresses 1..areaCount are decoded. zlTime is rounded down to a
                        // multiple of site.cycle, so a cycle of 60000 at now=125000 gives 120000.
                        // More than three consecutive failures close the port for reopening, and
                        // column 0 set to -1 marks that unit's row invalid.
                        if (readCycleNo <= site.areaCount) {
                            lock.lock();
                            site.zlTime[mcuIdx] = (System.currentTimeMillis() / site.cycle) * site.cycle;
                            try {
                                rBuf = do_fixRead(serialPort, time, readCycleNo - 1, sBuf, rBuf);
                                serialPortErrCount = 0;

                            } catch (Exception e) {
                                log.error(String.format("固定读异常:S[%s],R[%s]：", Hex.encodeHexString(sBuf),
                                        Hex.encodeHexString(rBuf)), e);
                                if (++serialPortErrCount > 3) {
                                    serialPort.close();
                                    serialPort = null;
                                }
                                site.zl[mcuIdx][0] = -1;
                            } finally {
                                lkOk_FixRead.signalAll();
                                lock.unlock();
                            }
                            if (log.isDebugEnabled()) {
                                log.debug(StringUtils.join(ArrayUtils.toObject(site.zl[readCycleNo - 1]), ","));
                            }
                        } else {
                            // 超出机组数的地址只发送不接收
                            try {
                                CommPortUtil.send(serialPort, sBuf);
                            } catch (Exception e) {
                                log.error(String.format("固定读异常:S[%s]：", Hex.encodeHexString(sBuf)), e);
                                if (++serialPortErrCount > 3) {
                                    serialPort.close();
                                    serialPort = null;
                                }
                            }
                        }
                    }
                } else if (idleCycleNo == 0) {
                    // do idle
                    idleCycleNo++;
                    try {
                        do_FixIdle(serialPort);
                    } catch (Exception e) {
                        log.error("异常", e);
                    }
                }
            } catch (Exception e) {
                if (serialPort != null) {
                    serialPort.close();
                    serialPort = null;
                }

                log.error("异常：", e);
            }
        }
        log.info(String.format("%s，停止成功！", this));
    }

    /**
     * 初始化读取各机组设定值
     *
     * @param serialPort
     * @throws Exception
     */
    void read_sv(SerialPort serialPort) throws Exception {
        // For each set-value column j, the register byte is 0x40 + 2*j, and addresses 1..areaCount
        // are each queried up to twice. The CRC is recomputed each time the address changes. The
        // reply must echo address and function, and the value is taken from big-endian bytes 2..3.
        // A failed unit keeps its old sv value. With 7 columns and 3 units the 2 s pauses alone
        // take 42 s.
        byte[] sBuf = new byte[] {0, 0x50, 0, 2, 0, 0};
        byte[] rBuf = new byte[8];

        String[] fn = "增压泵起始频率:循环泵起始频率:二网系统压力:二网回水压力:二网供温:二网回温:调节阀开度".split(",|:");
        int len = 0;
        int fc = 0x40;
        for (int j = 0; j < site.sv[0].length; j++, fc += 2) {
            sBuf[2] = (byte) (fc & 0xFF);
            byte a = 1;
            for (int i = 0; i < site.areaCount; i++, a++) {
                try {
                    sBuf[0] = a;
                    CRC16.pad_modbus_crc16(sBuf);

                    for (int t = 1; t >= 0; t--) {
                        // 最多尝试两次
                        try {
                            rBuf = new byte[8];
                            len = CommPortUtil.sendAndRecv(serialPort, sBuf, rBuf, recvTimeout);
                            rBuf = Arrays.copyOfRange(rBuf, 0, len);

                            if (rBuf[0] != sBuf[0] || rBuf[1] != sBuf[1]) {
                                throw new IOException(String.format("S[%s],R[%s]:地址或功能码不匹配!",
                                        Hex.encodeHexString(sBuf), Hex.encodeHexString(rBuf)));
                            }
                            break;
                        } catch (Exception e) {
                            // Only the second failed attempt is rethrown; the first is retried
                            // silently.
                            if (t == 0) {
                                throw e;
                            }
                        }
                    }

                    int sv = ((rBuf[2] & 0xFF) << 8) | (rBuf[3] & 0xFF);
                    if (sBuf[2] == 0x4C) {

                        // 开度为百分比，上限100
                        sv = (sv & 0x7F);
                        if (sv > 100) {
                            sv = 100;
                        }
                    }

                    if (sBuf[0] == 0x01 && sBuf[2] == 0x44) {
                        // 首机组该值按2倍计
                        sv = sv * 2;
                    }
                    site.sv[i][j] = sv;
                    log.info(String.format("读取设定值：%d机组%s=%d", a, fn[j], sv));
                } catch (Exception e) {
                    log.error(String.format("初始化错误:[%1$d]机组[%2$x]指令", a, fc), e);
                }
                // 每次请求间隔2秒
                Thread.sleep(2000);
            }
        }
    }

    /**
     * 测试主程序
     *
     * @param args
     * @throws Exception
     */
    public static void main(String[] args) throws Exception {
        // Loads the site from etc/slave.json under the working directory. After constructing a
        // server, it fills every zl and sv entry with random values 0..126 every 500 ms, forever.
        File siteFile = new File(SystemUtils.USER_DIR, "etc/slave.json");
        SlaveSite site = JkSlaver.jsonMapperFmt.readValue(siteFile, SlaveSite.class);
        new Rs485Server(site, new File("d:/gdat"));
        int no = 0;
        while (true) {
            no = 1;
            for (int i = 0; i < site.areaCount; i++, no++) {
                for (int j = 0; j < site.zl[i].length; j++) {
                    site.zl[i][j] = RandomUtils.nextInt(127);
                }
                for (int j = 0; j < site.sv[i].length; j++) {
                    site.sv[i][j] = RandomUtils.nextInt(127);
                }
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 保存一条机组记录
     *
     * @param mcuNo
     *            机组号 1开始
     * @param time
     * @return
     */
    boolean wk_save_dat(int mcuNo, long time) {
        String fn = String.format("%1$04x-%2$02x-%3$tY%3$tm.r%4$02x", site.code, mcuNo, time, hdr.rlen);
        File datFile = new File(dataDir, fn);
        try {
            int idx = mcuNo - 1;
            int[] record = ArrayUtils.addAll(site.zl[idx], site.sv[idx]);
            int id = Hdr.calRecordId(time, hdr);
            long addr = Hdr.calRecordAddr(id, hdr);
            byte[] buf = H40.encodeRecord(hdr, record);
            if (!datFile.exists()) {
                if (!datFile.getParentFile().exists()) {
                    datFile.getParentFile().mkdirs();
                }
                hdr.btime = time;
                H40.writeHeader(datFile, hdr);
            }
            H40.write(datFile, addr, buf);

            if (log.isDebugEnabled()) {
                log.debug(String.format("保存[%1$tm:%1$ts.%1$tS]数据到[%2$s]成功:", time, fn));
            }
            return true;
        } catch (Exception e2) {
            log.error(String.format("保存[%1$tm:%1$ts.%1$tS]数据到[%2$s]失败:", time, fn), e2);
            return false;
        }
    }
}
