package com.obsarel.dsp;

/**
 * The device that requests are addressed to.
 */
public class ProBaseMode {
	public int ProId;
	/**
	 * Only the low 16 bits are sent, as bytes 8-9 of a request.
	 */
	public int Addr;
}
