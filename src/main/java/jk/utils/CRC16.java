/*
 * Computes 16-bit CRCs over byte arrays and decodes an IEEE 754 single-precision value from four
 * bytes. The Modbus RTU routine starts the register at 0xffff and shifts right with generator
 * 0xa001. The padding, hex-string and two-byte helpers all call that routine and differ only in
 * how they lay out its result. The other CRC routines start at 0 and shift left, either bit by bit
 * with generator 0x1021 or a nibble at a time through one of two 16-entry tables.
 */
package jk.utils;

import org.apache.commons.codec.binary.Hex;

public class CRC16 {

	/**
	 * cal_crc16_bit4() 依赖的查表法中的拆分为4bit的表 16
	 */
	static short[] CRC16_4_TB = { 0x0000, 0x1021, 0x2042, 0x3063, 0x4084, 0x50a5, 0x60c6, 0x70e7, (short) 0x8108,
			(short) 0x9129, (short) 0xa14a, (short) 0xb16b, (short) 0xc18c, (short) 0xd1ad, (short) 0xe1ce, (short) 0xf1ef };

	/**
	 * Start value and reflected generator for the Modbus RTU CRC; 0xa001 is 0x8005 with its 16
	 * bits reversed, which suits the right-shifting loop.
	 */
	static final int MODBUS_REG = 0xffff;
	static final int MODBUS_GEN = 0xa001;
	
	/**
	 * cal_crc16() 依赖的查表法中的拆分为4bit的表
	 */
	static short[] CRC16_4_TB_ALT = { 0x40bf, (short) 0x807e, (short) 0x813e, 0x41ff, (short) 0x83be, 0x437f, 0x423f, (short) 0x82fe, 
		(short) 0x86be, 0x467f, 0x473f, (short) 0x87fe, 0x45bf, (short) 0x857e, (short) 0x843e, 0x44ff};
	
	/**
	 * Bit-by-bit CRC, least significant bit first, with a start value and generator chosen by the
	 * caller; each byte is masked to 0..255 so negative bytes bring in no sign bits. The result is
	 * not masked, so it stays within 16 bits only when reg and gen do.
	 */
	static int crc16(int reg, int gen, byte[] dat) {
		int crc_reg = reg;
		int crc_gen = gen;
		int l = dat.length;

		for (int i = 0; i < l; ++i) {
			crc_reg ^= dat[i] & 0xff;
			for (int j = 8; j > 0; --j) {
				if ((crc_reg & 1) == 1) {
					crc_reg >>= 1;
					crc_reg ^= crc_gen;
				} else {
					crc_reg >>= 1;
				}
			}
		}
		return crc_reg;
	}

	public static int modbus_crc16_rtu(byte[] dat) {
		return modbus_crc16_rtu(dat, 0, dat.length);
	}

	/**
	 * Covers dat[offset] through dat[offset+len-1]; when len is 0 the result is 0xffff. Each byte
	 * is XORed into the low 8 bits, then shifted right eight times, with 0xa001 XORed in whenever
	 * a 1 falls off.
	 */
	public static int modbus_crc16_rtu(byte[] dat, int offset, int len) {
		int crc_reg = MODBUS_REG;
		int crc_gen = MODBUS_GEN;
		int l = offset + len;

		for (int i = offset; i < l; ++i) {
			crc_reg ^= dat[i] & 0xff;
			for (int j = 8; j > 0; --j) {
				if ((crc_reg & 1) == 1) {
					crc_reg >>= 1;
					crc_reg ^= crc_gen;
				} else {
					crc_reg >>= 1;
				}
			}
		}
		return crc_reg & 0xffff;
	}

	/**
	 * Hex text with an odd length or non-hex characters makes decodeHex throw.
	 */
	public static String calCrc16(String cmd, boolean firstLow) throws Exception {

		byte[] buf = Hex.decodeHex(cmd.toCharArray());
		int crc = modbus_crc16_rtu(buf);

		// Always four lowercase digits, e.g. crc 0x1234 gives "1234", and firstLow swaps it to
		// "3412".
		String c = String.format("%04x", crc);

		if (firstLow) {
			// 交换高低字节, 低字节在前
			c = c.replaceFirst("([0-9a-fA-F]{2})([0-9a-fA-F]{2})", "$2$1");
		}

		return c;
	}

	/**
	 * The buffer must hold the message plus two spare trailing bytes; the CRC covers everything
	 * before them and goes in low byte first, the Modbus RTU order.
	 */
	public static void pad_modbus_crc16(byte[] buf) {
		int crc = modbus_crc16_rtu(buf, 0, buf.length - 2);
		buf[buf.length - 2] = (byte) (crc & 0xff);
		buf[buf.length - 1] = (byte) ((crc >> 8) & 0xff);
	}

	/**
	 * d3 is the most significant byte; 150 is the exponent bias 127 plus 23 fraction bits.
	 */
	public static double ieee754_32(int d3, int d2, int d1, int d0) {
		byte s = (byte) (d3 >> 7);// 符号位 0是正号, 1是负号
		int e = (d3 << 1 | d2 >> 7) & 0xff;// 8位指数 d3的低7位与d2的最高位
		// The OR overwrites d2's top bit, which belonged to the exponent, with the implicit
		// leading 1.
		int m = d2 | 0x80; // 23+1位尾数, 补上隐含的最高位1
		m = (m << 8) | d1;
		m = (m << 8) | d0;

		// E.g. 42 06 3d 71 gives e = 0x84 = 132 and m = 0x863d71 = 8797553, so v = 8797553 / 2^18
		// ≈ 33.56.
		double v = Math.pow(2, e - 150) * m;
		v *= Math.pow(-1, s);
		return v;
	}

	/**
	 * Same CRC as modbus_crc16_rtu, returned as two bytes, low byte first.
	 */
	public static byte[] modbus_crc16_rtu_B2(byte[] dat, int offset, int len) {
		int crc = modbus_crc16_rtu(dat, offset, len);
		return new byte[] { (byte) (crc & 0xff), (byte) ((crc >> 8) & 0xff) };
	}

	/* Calculates CRC16 - 4bit lookup table */
	static int cal_crc16_bit4(byte[] dat) {

		int crc_reg = 0x0000;
		int crc_upper4 = 0x00;

		for (int i = 0; i < dat.length; i++) {
			// 求出查表下标 : 取crc_reg高4位, 与报文(dat)的高4位相异或
			crc_upper4 = (0xffff & crc_reg) >> 12;
			// crc_reg向左移4位,低4位空出
			crc_reg = (crc_reg << 4) &0xfff0;
			// 查表需要(crc_upper ^ byte_h)
			crc_upper4 ^= (0xf & dat[i]>>4);
			crc_reg ^= CRC16_4_TB[crc_upper4];
			
			crc_upper4 = (0xffff & crc_reg) >> 12;
			crc_reg = (crc_reg << 4) &0xfff0;

			// The low nibble takes the same step as the high nibble above; masking with 0xf after
			// the shift drops the sign-extended bits of a negative byte.
			crc_upper4 ^= (0xf & dat[i]);
			crc_reg ^= CRC16_4_TB[crc_upper4];
			
			// Table entries are shorts, so values above 0x7fff sign-extend to negative ints; this
			// mask brings the register back to 16 bits.
			crc_reg&=0xffff;
		}

		return crc_reg;
	}

	/* Calculates CRC16 - 4bit lookup table */
	static int cal_crc16(byte[] dat) {

		int crc_reg = 0x0000;
		int crc_upper4 = 0x00;

		for (int i = 0; i < dat.length; i++) {
			// 求出查表下标 : 取crc_reg高4位, 与报文(dat)的高4位相异或
			crc_upper4 = (0xffff & crc_reg) >> 12;
			// crc_reg向左移4位,低4位空出
			crc_reg = (crc_reg << 4) &0xfff0;
			// 查表需要(crc_upper ^ byte_h)
			crc_upper4 ^= (0xf & dat[i]>>4);
			// Same nibble steps as cal_crc16_bit4; only the table differs, so the same input gives
			// a different result.
			crc_reg ^= CRC16_4_TB_ALT[crc_upper4];
			
			crc_upper4 = (0xffff & crc_reg) >> 12;
			crc_reg = (crc_reg << 4) &0xfff0;

			crc_upper4 ^= (0xf & dat[i]);
			crc_reg ^= CRC16_4_TB_ALT[crc_upper4];
			
			crc_reg&=0xffff;
		}

		return crc_reg;
	}

	/* Calculates CRC16 - bit calculation */
	static int cal_crc16_bit(byte[] dat) {
		int crc_gen = 0x1021;
		int crc_reg = 0x0000;

		for (int n = 0; n < dat.length; n++) {
			// i runs from 0x80 down to 0x01, so message bits enter most significant first.
			for (int i = 0x80; i != 0x00; i = i >>> 1) {

				// 情景1: (最高位为0)
				// 如果CRC寄存器最高位为0, 则本轮多项式不作异或处理. CRC寄存器左移一位
				// 情景2: (最高位为1)
				// 如果CRC寄存器最高位为1, 左移一位后与多项式异或.
				if ((crc_reg & 0x8000) != 0) {
					crc_reg = crc_reg << 1;
					crc_reg = crc_reg ^ crc_gen;
				} else {
					crc_reg = crc_reg << 1;
				}

				// 报文当前位为1时再与多项式异或
				if ((dat[n] & i) != 0) {
					crc_reg ^= crc_gen;
				}
			}
		}
		
		// The register is not masked at each step, but bits above 15 never reach lower bits or the
		// 0x8000 test, so masking once here is enough.
		return crc_reg&0xffff;
	}

	/**
	 * Prints the float decoded from 42 06 3d 71, then a six-byte frame whose last two bytes hold
	 * the CRC of the first four.
	 */
	public static void main(String[] args) {
		
		 System.out.println(ieee754_32(0x42, 6, 0x3d, 0x71));

		byte[] d = { 0x00, 0x60, 0x1c, (byte) 0xC4, 0x00, 0x00 };
		pad_modbus_crc16(d);
		System.out.println(Hex.encodeHexString(d));
	}

}
