/*
 * Narrows a SlaveSite to the single area of one 1-based unit address, copying its ports and naming
 * it "site:area" with code "site_address".
 */
package jk.slave;

import java.util.HashSet;
import java.util.Set;

public class SlaveSite_tmp {

	public String code, name;
	public int httpPort, udpPort, wsktPort;
	//
	public int areaCount = 1;
	public String[] areaNames = new String[areaCount];
	public int[] dlMax;
	public int missLl;
	public int[] Psn_Dl;
	public int[] Fct_Dl;
	public Set<String> missRd = new HashSet<>();

	public SlaveSite_tmp(int mcuAddr, SlaveSite site) {
		int idx = mcuAddr - 1;
		code = site.code + "_" + mcuAddr;
		name = site.name + ":" + site.areaNames[idx];
		httpPort = site.httpPort;
		udpPort = site.udpPort;
		wsktPort = site.wsktPort;
		areaNames[0] = site.areaNames[idx];
	}
}
