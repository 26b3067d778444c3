/*
 * Writes and reads the 64-byte header at the start of a data file, turns one record into bytes,
 * and writes bytes at any file offset. The header holds btime as 8 big-endian bytes, then a count
 * byte with one byte per field width, then a length byte and the UTF-8 description, cut to fit.
 * readHeader parses the same layout back and rebuilds a Hdr, whose constructor derives the record
 * length. Records are placed after the header at the offset Hdr.calRecordAddr gives.
 */
package jk.flr;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * 0x40字节文件头的数据文件：首条记录时间、记录描述、站点描述，其后为定长记录
 */
public class H40 {
	public static final int SIZE = 0x40;

	public static void writeHeader(File file, Hdr hdr) throws IOException {
		ByteBuffer buf = ByteBuffer.allocate(SIZE);
		buf.putLong(hdr.btime).put((byte) hdr.meta.length);
		for (int w : hdr.meta)
			buf.put((byte) w);
		byte[] desc = hdr.desc.getBytes(StandardCharsets.UTF_8);
		// The minus one keeps room for the length byte. With 4 widths, 8+1+4 = 13 bytes are used
		// and 51 remain, so at most 50 description bytes are kept.
		int len = Math.min(desc.length, buf.remaining() - 1);
		buf.put((byte) len).put(desc, 0, len);
		write(file, 0, buf.array());
	}

	public static Hdr readHeader(File file) throws IOException {
		byte[] b = new byte[SIZE];
		try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
			raf.readFully(b);
		}
		ByteBuffer buf = ByteBuffer.wrap(b);
		long btime = buf.getLong();
		int[] meta = new int[buf.get() & 0xFF];
		for (int i = 0; i < meta.length; i++)
			meta[i] = buf.get();
		byte[] desc = new byte[buf.get() & 0xFF];
		buf.get(desc);
		// The constructor recomputes rlen from meta, and btime is then restored separately.
		Hdr hdr = new Hdr(meta, new String(desc, StandardCharsets.UTF_8));
		hdr.btime = btime;
		return hdr;
	}

	/** 各值按字段宽度大端编码 */
	public static byte[] encodeRecord(Hdr hdr, int[] record) {
		// The buffer is sized to rlen, so record must hold one value per positive width, in meta
		// order. For a width of 2 and v = 0x1234, the shift 8 emits 0x12 and the shift 0 emits
		// 0x34.
		ByteBuffer buf = ByteBuffer.allocate(hdr.rlen);
		int i = 0;
		for (int w : hdr.meta) {
			if (w <= 0)
				continue;
			int v = record[i++];
			for (int s = (w - 1) * 8; s >= 0; s -= 8)
				buf.put((byte) (v >> s));
		}
		return buf.array();
	}

	public static void write(File file, long addr, byte[] buf) throws IOException {
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
			// Mode "rw" creates a missing file, and writing past the end lengthens it.
			raf.seek(addr);
			raf.write(buf);
		}
	}
}
