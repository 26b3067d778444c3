/*
 * Describes a data file's record layout: field byte widths, a description, the first record's time
 * and the derived record length, from which a record's number and file offset follow.
 */
package jk.flr;

import java.util.Arrays;

import jk.slave.Rs485Server;

/**
 * 数据文件头：记录描述与首条记录时间
 */
public class Hdr {
	/** 各字段字节宽度，非正数项不是字段 */
	public final int[] meta;
	public final String desc;
	/** 首条记录时间，毫秒 */
	public long btime;
	/** 一条记录的字节数 */
	public int rlen;

	public Hdr(int[] meta, String desc) {
		this.meta = meta;
		this.desc = desc;
		for (int w : meta) {
			if (w > 0)
				rlen += w;
		}
	}

	/**
	 * Only the field widths are compared, so headers with different desc or btime still match.
	 */
	public boolean match(Hdr hdr) {
		return Arrays.equals(meta, hdr.meta);
	}

	/** 记录号：距首条记录的周期数 */
	public static int calRecordId(long time, Hdr hdr) {
		return (int) ((time - hdr.btime) / Rs485Server.CYCLE);
	}

	/** 记录在文件中的位置 */
	public static long calRecordAddr(int id, Hdr hdr) {
		// For id 3 and rlen 10, the offset is 64 + 30 = 94. The long cast keeps large ids from
		// overflowing int.
		return H40.SIZE + (long) id * hdr.rlen;
	}

	@Override
	public String toString() {
		return String.format("Hdr[%s, btime=%tF %<tT, rlen=%d, meta=%s]", desc, btime, rlen, Arrays.toString(meta));
	}
}
