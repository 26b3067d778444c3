/*
 * Holds a site's configuration and its per-area live tables. setAreaNames sizes every per-area
 * array (zl, zlTime, sv, the flag arrays and areaType) to the number of names. It must run before
 * readers such as RunDat_tmp index those arrays, since zl and zlTime start out null.
 */
package jk.slave;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SlaveSite {

	public String code = "SLXQ", name = "示例小区";
	// ---------------------------
	@JsonIgnore
	public String myHost;
	public int httpPort = 9999;
	public int udpPort = 14001;
	public int wsktPort = 14009;
	// -----------------
	@JsonIgnore
	public int areaCount = 4;
	public String[] areaNames = new String[] { "高区", "中区", "低区", "哈动头" };
	public int[] areaType = new int[] { 2, 2, 1, 1 };
	@JsonIgnore
	public long[] zlTime;
	@JsonIgnore
	public long cycle = 6_000L;
	//
	public Map<String, String> rxm = new HashMap<>();// 键: 分区号.采集项, 如 "1.8"
	public Set<String> qszl = new HashSet<>();
	//
	@JsonIgnore
	public int[][] zl;
	@JsonIgnore
	public int[][] sv;
	public int[] meta = new int[] { 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 2, 2, 2, 2, 2, 2, 2, 2, -5 };
	public int[] rdxs = new int[] { 0, 1, 2, 2, 1, 1, 0, 3, 3, 3, 1, 1, 1, 0, 1 };

	@JsonIgnore
	public boolean[] hOn, sOn, b1w, b2w;
	@JsonIgnore
	public boolean mcuOffline;
	public boolean hasQjLlj = true;
	public File webDir;
	public File datDir;

	/**
	 * Fills rxm for areas 1..areaCount (4 here) and items 7..12. Item 8 maps to "A:4" and every
	 * other item to "A:5"; for example "2.8" gives "A:4". setAreaNames does not rebuild these
	 * keys.
	 */
	public SlaveSite() {
		for (int m = 1; m <= areaCount; m++) {
			for (int i = 7; i <= 12; i++) {
				rxm.put(m + "." + i, i == 8 ? "A:4" : "A:5");
			}
		}
	}

	public String[] getAreaNames() {
		return areaNames;
	}

	public void setAreaNames(String[] areaNames) {
		this.areaNames = areaNames;
		areaCount = areaNames.length;
		// Resets areaType to zeros, so type values must be assigned after the names or the
		// type-based averages find no area.
		areaType = new int[this.areaCount];
		zl = new int[this.areaCount][15];
		zlTime = new long[this.areaCount];
		sv = new int[areaCount][7];
		hOn = new boolean[areaCount];
		sOn = new boolean[areaCount];
		b1w = new boolean[areaCount];
		b2w = new boolean[areaCount];
	}
}
