package com.obsarel.dsp;

/**
 * The input configuration the device reports (function 0x17): its data words as sent.
 */
public class ProInputConfig {
	/**
	 * Replaced by AnalInputConfig with one int per data word, in frame order.
	 */
	public int[] Values=new int[0];
}
