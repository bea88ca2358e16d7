package com.obsarel.dsp;

/**
 * The device information that answers a broadcast.
 */
public class ProDevInfo {
	public int ProId;
	/**
	 * Taken from bytes 8-9 of the reply, so 0 to 65535.
	 */
	public int Address;
}
