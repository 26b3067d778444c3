/*
 * Builds a per-unit snapshot from one row of a SlaveSite's zl readings table. The constructor
 * copies chosen columns of row mcu-1 into scalar S1 fields and one-element S2 arrays. It fills
 * three S1 fields with averages across areas, computed by calGw1, calGy1 and calHy1. equals and
 * hashCode use only the reading time, so two snapshots with the same time compare equal even for
 * different units.
 */
package jk.slave;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import org.apache.commons.lang.BitField;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class RunDat_tmp implements Serializable {
	/**
	 * Bit 0x4000 (bit 14) of ErrCodeS1; the constructor sets it when the row's column 0 holds -1.
	 */
	public static final BitField SxD = new BitField(0x4000);

	// ----------------
	public int count;
	public int cycle;
	public long id;
	public String code;
	public long addr;
	public long time; // zlTime
	public long time_local;
	//
	public int CtrlPlS1;
	public int[] CtrlPlS2;
	public int[] BsBpqFlag = new int[2];
	public int ErrCodeS1;
	public int[] ErrCodeS2;
	public int Sw;
	//
	public int GsWdS1;
	public int[] HsWdS1;

	public int GsYlS1;
	public int HsYlS1;
	public int LlS1;
	public int SbDlS1;

	public int[] GsWdS2;
	public int[] HsWdS2;
	public int[] GsYlS2;
	public int[] HsYlS2;
	public int[] LlS2;
	public int[] SbDlS2;
	public int bpqKG=0;

	public RunDat_tmp() {
	}

	/**
	 * Averages column 10 over areas whose areaType is 1, skipping readings below 10, with integer
	 * division: readings 20 and 31 give 51/2 = 25.
	 */
	public int calGw1(SlaveSite site) {
		int sum = 0, val = 0, cnt = 0;
		for (int i = 0; i < site.areaCount; i++) {
			if (site.areaType[i] == 1) {
				val = site.zl[i][9 + 1];
				if (val >= 10 ) {
					sum += val;
					cnt++;
				}
			}
		}
		if (cnt > 0)
			val = sum / cnt;
		return val;
	}

	/**
	 * Same averaging as calGw1, but over areas of areaType 2 using column 7.
	 */
	public int calHy1(SlaveSite site) {
		int sum = 0, val = 0, cnt = 0;
		for (int i = 0; i < site.areaCount; i++) {
			if (site.areaType[i] == 2) {
				val = site.zl[i][6 + 1];
				if (val >= 10 ) {
					sum += val;
					cnt++;
				}
			}
		}

		if (cnt > 0)
			val = sum / cnt;
		return val;
	}

	/**
	 * Same averaging as calGw1 over areaType 1 areas, using column 8.
	 */
	public int calGy1(SlaveSite site) {
		int sum = 0, val = 0, cnt = 0;
		for (int i = 0; i < site.areaCount; i++) {
			if (site.areaType[i] == 1) {
				val = site.zl[i][7 + 1];
				if (val >= 10) {
					sum += val;
					cnt++;
				}
			}
		}
		if (cnt > 0)
			val = sum / cnt;
		return val;
	}

	/**
	 * mcu is 1-based and must not exceed site.areaCount. site.zl (at least 15 columns, since index
	 * 14 is read) and site.zlTime must already be allocated, as setAreaNames does.
	 */
	public RunDat_tmp(int mcu, SlaveSite site) {
		count = 1;
		code = site.code + "_" + mcu;
		int mcuIdx = mcu - 1;//zl 索引从0开始
		CtrlPlS2 = new  int[]{site.zl[mcuIdx][2 + 1]};
		SbDlS2=new int[]{site.zl[mcuIdx][4+1]};
		GsWdS2 = new  int[]{site.zl[mcuIdx][10+1]};
		HsWdS2 = new int[]{site.zl[mcuIdx][11+1]};
		GsYlS2 = new int[]{site.zl[mcuIdx][7+1]};
		HsYlS2 = new int[]{site.zl[mcuIdx][8+1]};
		
		LlS2 = new int[]{site.zl[mcuIdx][0+1]};
		// count is set to 1 first, so this is a single zero entry.
		ErrCodeS2 = new int[count];
		CtrlPlS1=site.zl[mcuIdx][1+1];
		SbDlS1=site.zl[mcuIdx][4];
		GsWdS1 = calGw1(site);
		HsWdS1 = new int[]{HsWdS2[0]};
		GsYlS1=calGy1(site);
		HsYlS1=calHy1(site);
		LlS1=site.zl[mcuIdx][14];
		ErrCodeS1=0;
		if(site.zl[mcuIdx][0]==-1)
			ErrCodeS1=SxD.set(ErrCodeS1);
		cycle = 5000;
		time = site.zlTime[mcuIdx];
	}

	public void reset() {
	}

	@JsonIgnore
	public boolean isValid() {
		return true;
	}

	@Override
	public String toString() {
		ToStringBuilder ts = new ToStringBuilder(this);
		// 右移14位即 SxD 标志位
		ts.append(this.time).append(this.ErrCodeS1>>14).append(Integer.toHexString(this.ErrCodeS1));
		return ts.toString();
	}

	public int hashCode() {
		HashCodeBuilder hcb = new HashCodeBuilder(17, 37);
		hcb.append(this.time);
		return hcb.toHashCode();
	}

	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (obj == this)
			return true;
		if (obj.getClass() != getClass())
			return false;
		RunDat_tmp tgtObj = (RunDat_tmp) obj;
		return new EqualsBuilder().append(this.time, tgtObj.time).isEquals();
	}
}
