/*
 * Simulates slave devices on a serial port named on the command line, answering as up to the given
 * number of addresses. It opens the port through CommPortUtil.openSerialPort, discards pending
 * input, then loops forever reading one request at a time and replying based on the address in
 * byte 0 and the command in byte 1. Branches are tried in order and only the first match answers;
 * requests matching none get no reply. Each exchange is printed with second and millisecond
 * timestamps. Any exception logs and calls usage, which exits the process.
 */
package jk.sp;

import java.io.InputStream;
import java.io.OutputStream;

import javax.comm.SerialPort;

import jk.utils.CRC16;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.RandomStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 串口从机模拟器
 *
 */
public class ZlMcu {
    private static final Logger log = LoggerFactory.getLogger(ZlMcu.class);

    /**
     * Exits with status 1, so it ends the program both for missing arguments and after an error in
     * mn_dev.
     */
    static void usage() {
        System.err.printf("\nUsage:\n\tjava %1$s <串口> <从机个数>",
                ZlMcu.class.getName());
        System.exit(1);
    }

    /**
    * 	@param args
    * 	<br>串口:从机个数
    */
    public static void main(String[] args) {
        if (args.length < 2) {
            usage();
        }

        // The device count is parsed as a byte, so it must lie between -128 and 127 or parsing
        // throws.
        byte jzs = Byte.parseByte(args[1]);
        String pn = args[0];

        mn_dev(pn, jzs);
    }

    /**
     * Flow-meter reply, built on the first such request and reused for later ones.
     */
    static byte[] resLL;

    static void mn_dev(String pn, byte jzs) {
        System.out.printf("\n启动,从机模拟器[%s, %s]\n", pn, jzs);

        SerialPort sp = null;
        InputStream is = null;
        OutputStream os = null;

        // One read takes at most 64 bytes, so a longer burst arrives over several loop turns.
        byte[] rBuf = new byte[64];
        byte[] sBuf = null;

        int rLen = 0;

        long rTime = 0;

        try {
            sp = CommPortUtil.openSerialPort(pn);
            // Replaces the 1000 ms timeout set by openSerialPort with 700 ms, so an idle read
            // returns after that time.
            sp.enableReceiveTimeout(700);
            sp.setInputBufferSize(16);

            // 清空一下
            is = sp.getInputStream();
            // Discards bytes until read() reports -1, so requests queued before start-up are not
            // answered.
            while (is.read() != -1) {
                //
            }

            while (true) {
                // 收
                rLen = is.read(rBuf);
                rTime = System.currentTimeMillis();
                // An empty read after the timeout just waits again.
                if (rLen < 1) {
                    continue;
                }
                String req = Hex.encodeHexString(rBuf)//
                        .substring(0, rLen * 2);

                // 固定空
                if (0 == rBuf[0]) {
                    // Address 0 is logged but never answered.
                    System.out.printf("\n固定空:%3$tS.%3$tL<--:%1$d:[%2$s]",
                            rLen, req, rTime);
                    continue;
                }

                // 固定读
                if (0x40 == rBuf[1]) {
                    // Command bytes are tested before the address 0x07 check below, so a request
                    // to address 7 with command 0x40, 0x50, 0x60 or 0x20 is handled here, not as a
                    // flow-meter read.
                    System.out.printf("\n固定读:%3$tS.%3$tL<--:%1$d:[%2$s]\t%4$d",
                            rLen, req, rTime, rBuf[0]);

                    // 按个数
                    if (rBuf[0] <= jzs) {
                        // 56 random decimal digits decode to 28 bytes whose hex digits are all 0
                        // to 9; byte 0 is then set to the address, and only addresses up to the
                        // device count get this reply.
                        String res = RandomStringUtils.randomNumeric(56);
                        sBuf = Hex.decodeHex(res.toCharArray());
                        sBuf[0] = rBuf[0];

                        os = sp.getOutputStream();
                        os.write(sBuf);
                        os.close();

                        System.out.printf("\n%3$tS.%3$tL-->:%1$d:[%2$s]",
                                sBuf.length, Hex.encodeHexString(sBuf), //
                                System.currentTimeMillis());
                    }

                    continue;
                }

                // 读单片机
                if (0x50 == rBuf[1]) {
                    System.out.printf("\n读单片机:%3$tS.%3$tL<--:%1$d:[%2$s]\t%4$d",
                            rLen, req, rTime, rBuf[0]);

                    // Reply is address, command, 01, 02: request 03 50 gives 03500102.
                    String res = String.format("%1$02x%2$02x0102",//
                            rBuf[0], rBuf[1]);
                    sBuf = Hex.decodeHex(res.toCharArray());

                    os = sp.getOutputStream();
                    os.write(sBuf);
                    os.close();

                    System.out.printf("\n%3$tS.%3$tL-->:%1$d:[%2$s]",
                            sBuf.length, res, System.currentTimeMillis());

                    continue;
                }

                // 写单片机
                if (0x60 == rBuf[1]) {
                    System.out.printf("\n写单片机:%3$tS.%3$tL<--:%1$d:[%2$s]\t%4$d",
                            rLen, req, rTime, rBuf[0]);

                    // 应答OK
                    sBuf = new byte[] { rBuf[0], 'O', 'K' };
                    // Reply is the address followed by ASCII O and K, so address 05 gives 054f4b.
                    String res = Hex.encodeHexString(sBuf);

                    os = sp.getOutputStream();
                    os.write(sBuf);
                    os.close();

                    System.out.printf("\n%3$tS.%3$tL-->:%1$d:[%2$s]",
                            sBuf.length, res, System.currentTimeMillis());

                    continue;
                }

                // 写频率
                if (0x20 == rBuf[1]) {
                    // Answers command 0x20 with the same address-plus-OK reply as 0x60.
                    System.out.printf("\n固定写频率1:%3$tS.%3$tL<--:%1$d:[%2$s]\t%4$d",
                            rLen, req, rTime, rBuf[0]);

                    // 应答OK
                    sBuf = new byte[] { rBuf[0], 'O', 'K' };
                    String res = Hex.encodeHexString(sBuf);
                    os = sp.getOutputStream();
                    os.write(sBuf);
                    os.close();

                    System.out.printf("\n%3$tS.%3$tL-->:%1$d:[%2$s]",
                            sBuf.length, res, System.currentTimeMillis());

                    continue;
                }

                // 读总流量计
                if (0x07 == rBuf[0]) {
                    System.out.printf("\n读总流量计:%3$tS.%3$tL<--:%1$d:[%2$s]\t%4$d",
                            rLen, req, rTime, rBuf[0]);

                    // 固定数据
                    if (null == resLL) {
                        // Nine bytes, the last two zero as room for the checksum.
                        String res = "07 04 04 C4 1C 60 00 0000"//
                                .replaceAll("\\s+", "");
                        resLL = Hex.decodeHex(res.toCharArray());
                        // The checksum covers the first 7 bytes and is stored high byte at index
                        // 7, low byte at index 8.
                        int crc = CRC16.modbus_crc16_rtu(resLL, 0, 7);

                        resLL[7] = (byte) ((crc >> 8) & 0xff);
                        resLL[8] = (byte) (crc & 0xff);
                    }

                    os = sp.getOutputStream();
                    os.write(resLL);
                    os.close();

                    System.out.printf("\n%3$tS.%3$tL-->:%1$d:[%2$s]",
                            resLL.length, //
                            Hex.encodeHexString(resLL), //
                            System.currentTimeMillis());

                    continue;
                }
            }
        } catch (Exception e) {
            log.error("出错", e);
            usage();
        }

        return;
    }
}
