/*
 * Wraps javax.comm serial ports: it scans serial ports and probes whether each can be opened,
 * opens a named port at fixed settings with a receive timeout, and runs a send-then-receive
 * exchange. sendAndRecv drains stale input under a 5 ms timeout, restores the port's previous
 * timeout, writes, then reads once into an oversized scratch buffer and aligns the reply on the
 * first sent byte. The private sendDat and recvDat instead space out writes per port through the
 * shared timePortIO map of last-send times, and poll available() for replies until a deadline. A
 * port returned by openSerialPort belongs to the caller, who must close it.
 */
package jk.sp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.comm.CommPortIdentifier;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;

import jk.utils.TimeoutExit;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommPortUtil
{
	private static final Logger log = LoggerFactory.getLogger(CommPortUtil.class);

	public static void main(String[] args)
	{
		try
		{
			// Prints each serial port name mapped to true when it could be opened and closed,
			// false when it was in use.
			System.out.println("有效串口:" + checkSerialPortStatus());
		}
		catch (Exception exc)
		{
			exc.printStackTrace(System.err);
		}
	}

	/**
	 * 检测系统中串口状态
	 * 
	 * @return true:可用 false:占用
	 * @throws Exception
	 */
	public static Map<String, Boolean> checkSerialPortStatus() throws Exception
	{
		Map<String, Boolean> ports = new HashMap<String, Boolean>();
		try
		{
			Enumeration<CommPortIdentifier> portList = CommPortIdentifier.getPortIdentifiers();
			while (portList.hasMoreElements())
			{
				CommPortIdentifier port = portList.nextElement();
				// Non-serial ports are skipped and do not appear in the map.
				if (CommPortIdentifier.PORT_SERIAL != port.getPortType())
				{
					continue;
				}

				try
				{
					// Opening with a 2000 ms wait and closing at once is the probe; only
					// PortInUseException marks a port false, and any other exception reaches the
					// outer catch, which logs java.library.path and rethrows, ending the whole
					// scan.
					SerialPort serialPort = (SerialPort) port.open(CommPortUtil.class.getSimpleName(), 2000);
					serialPort.close();

					ports.put(port.getName(), true);
				}
				catch (PortInUseException e)
				{
					ports.put(port.getName(), false);
				}
			}

			return ports;
		}
		catch (Exception exc)
		{
			log.error("串口初始化异常， java.library.path=" + System.getProperty("java.library.path"), exc);
			throw exc;
		}
	}

	/**
	 * 打开串口，内置超时1秒
	 * 
	 * @param portName
	 * @return
	 * @throws Exception
	 */
	public static SerialPort openSerialPort(String portName) throws Exception
	{
		return openSerialPort(portName, 1000);
	}

	public static SerialPort openSerialPort(String portName, int rcvTimeout) throws Exception
	{
		CommPortIdentifier cpi = CommPortIdentifier.getPortIdentifier(portName);

		SerialPort serialPort = (SerialPort) cpi.open(CommPortUtil.class.getSimpleName(), 2000);
		// Settings are fixed at 9600 baud, 8 data bits, 1 stop bit, no parity; only the receive
		// timeout comes from the caller.
		serialPort.setSerialPortParams(9600, SerialPort.DATABITS_8, //
				SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);

		serialPort.enableReceiveTimeout(rcvTimeout);
		if (log.isInfoEnabled())
		{
			log.info(String.format("成功打开串口: %s[%s,%s,%s,%s]", //
					serialPort.getName(), //
					serialPort.getBaudRate(), //
					serialPort.getDataBits(), //
					serialPort.getStopBits(), //
					serialPort.getParity()));
		}
		return serialPort;
	}

	/**
	 * Last send time per port name, read and written only by sendDat to enforce its minimum gap.
	 */
	static Map<String, Long> timePortIO = new HashMap<String, Long>();

	/**
	 * 发送并读取到接收缓冲区, 接收数据中发送首字节之前的部分将丢弃
	 * <p>
	 * 内部接收缓冲区至少16个字节, 超出 rBuf 长度的忽略
	 * 
	 * @param serialPort
	 *            - 串口打开句柄
	 * @param sBuf
	 *            - 发送的缓冲区
	 * @param rBuf
	 *            - 不为null且长度大于0接受缓冲区用
	 * @param recvTimeout
	 *            - 接收的超时时间， rBuf为null 或长度为0 无效
	 * @return 接收长度: rBuf 为null 或长度为0 返回 0
	 */
	public static int sendAndRecv(SerialPort serialPort, byte[] sBuf, byte[] rBuf, int recvTimeout) throws Exception
	{
		// 避免粘包发前清一堆
		int rto = serialPort.getReceiveTimeout();
		int len = 0;
		// The 5 ms timeout keeps the draining reads from blocking for the caller's longer timeout
		// when nothing more arrives.
		serialPort.enableReceiveTimeout(5);
		InputStream is = serialPort.getInputStream();
		if (is.available() > 0)
		{
			byte[] buf = new byte[128];
			do
			{
				len = is.read(buf);
				// Draining continues only while a read fills all 128 bytes; with 200 stale bytes
				// the reads return 128, then 72, and the loop stops.
				if (len <= 0)
				{
					break;
				}
				log.warn("清空垃圾数据:" + Hex.encodeHexString(buf).substring(0, len * 2));
			}
			while (len == buf.length);
		}
		is.close();

		// 恢复接收超时
		serialPort.enableReceiveTimeout(rto);

		// 需要发?
		if (sBuf != null && sBuf.length > 0)
		{
			if (log.isDebugEnabled())
			{
				log.debug(String.format("S:%2$d:%1$s", Hex.encodeHexString(sBuf), sBuf.length));
			}

			// The write sits between TimeoutExit.startInstance with 500 and the message, and
			// TimeoutExit.stopInstance.
			TimeoutExit timeoutExit = TimeoutExit.startInstance(500, "发送超时重启！");
			OutputStream os = serialPort.getOutputStream();
			os.write(sBuf);
			os.close();
			TimeoutExit.stopInstance(timeoutExit);
		}

		// 需要接收?
		if (rBuf == null || rBuf.length == 0)
		{
			// send() reaches this return, so send-only calls never read and always return 0.
			return 0;
		}

		// 接收
		serialPort.enableReceiveTimeout(recvTimeout);
		is = serialPort.getInputStream();

		// 缓冲区小时MCU发过来长了溢出
		byte[] buf = new byte[Math.max(rBuf.length * 2, 16)];

		// A single read, so the result holds whatever arrived within recvTimeout, which may be a
		// partial frame; the scratch buffer is at least 16 bytes and twice rBuf.
		int rlen = is.read(buf);
		is.close();
		// A non-positive count means nothing arrived in time, reported as an IOException carrying
		// the sent bytes and the timeout.
		if (rlen <= 0)
		{
			throw new IOException(String.format("S[%1$s],Rto:[%2$dms]", Hex.encodeHexString(sBuf), serialPort.getReceiveTimeout()));
		}

		log.debug(String.format("R:%2$d:%1$s", Hex.encodeHexString(buf).substring(0, rlen * 2), rlen));

		// 定位到与发送首字节相同的接收位置
		int offset = 0;
		// Skips leading bytes until one equals the first sent byte; for received 00 07 04 and a
		// first sent byte 07, offset is 1. If none matches, offset equals rlen and zero bytes are
		// copied.
		while (offset < rlen && buf[offset] != sBuf[0])
		{
			offset++;
		}

		// With rlen 10, offset 1 and an 8-byte rBuf, 8 bytes are copied and the last received byte
		// is dropped.
		len = Math.min(rlen - offset, rBuf.length);
		for (int i = 0; i < len; i++)
		{
			rBuf[i] = buf[i + offset];
		}

		if (log.isDebugEnabled())
		{
			String rbufstr = Hex.encodeHexString(rBuf).substring(0, len * 2);
			log.debug(String.format("recv:%d, offset:%d, rBuf:%d, len:%d, %s", rlen, offset, rBuf.length, len, rbufstr));
		}

		return len;
	}

	/**
	 * 等价于 sendAndRecv(serialPort, sBuf, null, 0)
	 * 
	 * @param serialPort
	 * @param sBuf
	 * @return
	 */
	public static int send(SerialPort serialPort, byte[] sBuf) throws Exception
	{
		return sendAndRecv(serialPort, sBuf, null, 0);
	}

	/**
	 * 向串口发送数据
	 * <p>
	 * 发送前会清空串口接收缓冲区
	 * <p>
	 * 两次发送间最小延时间隔
	 * 
	 * @param serialPort
	 * @param sendDat
	 * @param minDelayMillis
	 * @throws Exception
	 */
	private static void sendDat(SerialPort serialPort, //
			byte[] sendDat, int minDelayMillis) throws Exception
	{
		InputStream is = null;
		OutputStream os = null;
		try
		{
			String pn = serialPort.getName();
			long tm = System.currentTimeMillis();

			// 延时
			if (timePortIO.containsKey(pn))
			{
				// tm becomes the remaining wait: with last send 1000, minimum 300 and now 1200, it
				// sleeps 100 ms.
				tm = timePortIO.get(pn) + minDelayMillis - tm;
				if (tm > 0)
				{
					if (log.isDebugEnabled())
					{
						log.debug(String.format("发[%1$s]延时[%2$d]毫秒...", pn, tm));
					}
					Thread.sleep(tm);
				}
			}
			// The timestamp is taken after any sleep and before the drain and write, so the gap is
			// measured between send starts.
			timePortIO.put(pn, System.currentTimeMillis());

			// 清除接收
			is = serialPort.getInputStream();
			if (is.available() > 0)
			{
				// Drains in chunks sized to what was available when the drain began, repeating
				// while more bytes remain.
				byte[] buf = new byte[is.available()];
				while (is.available() > 0)
				{
					is.read(buf);
					if (log.isDebugEnabled())
					{
						log.debug("清空接收缓冲区:" + Hex.encodeHexString(buf));
					}
				}
			}
			is.close();

			if (sendDat != null && sendDat.length > 0)
			{
				if (log.isInfoEnabled())
				{
					log.info(String.format("发(%1$d):[%2$s]", sendDat.length, Hex.encodeHexString(sendDat)));
				}

				os = serialPort.getOutputStream();
				os.write(sendDat);
				os.close();
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			// Streams already closed on the normal path are closed again here quietly, so an
			// exception mid-way still releases them.
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(os);
		}
	}

	/**
	 * 向串口接收数据
	 * 
	 * @param serialPort
	 * @param recvDat
	 * @throws Exception
	 * @return 接收长度
	 */
	private static int recvDat(SerialPort serialPort, //
			byte[] recvDat, int timeout) throws Exception
	{
		if (recvDat != null && recvDat.length > 0)
		{
			InputStream is = null;
			int exp = recvDat.length;
			int len = 0;
			try
			{
				is = serialPort.getInputStream();
				// Polls until the deadline, sleeping 200 ms between checks, so the reply is seen
				// up to 200 ms late.
				long time = System.currentTimeMillis() + timeout;
				while (time > System.currentTimeMillis())
				{
					if (is.available() > 0)
					{
						// Each read fills only the space still free, so recvDat is never overrun.
						len += is.read(recvDat, len, exp - len);
						if (len >= exp)
						{
							// After recvDat is full, bytes still pending are added to the count
							// without being read, so with 8 expected and 3 extra pending it
							// returns 11, more than recvDat.length.
							len += is.available();
							break;
						}
					}

					Thread.sleep(200);
				}
				is.close();
				if (log.isInfoEnabled())
				{
					log.info(String.format("收(%1d/%2$d):[%3$s]", len, //
							exp, Hex.encodeHexString(recvDat)));
				}
				return len;
			}
			catch (Exception e)
			{
				throw e;
			}
			finally
			{
				IOUtils.closeQuietly(is);
			}
		}
		// A null or empty buffer returns 0 without touching the port.
		return 0;
	}
}
