package com.obsarel.dsp;

/**
 * An ack: the function it answers and its result, 0 for success.
 */
public class ProAck {
	public int FunId;
	/**
	 * Taken from bytes 18-19 of the frame, so 0 to 65535.
	 */
	public int Result;
}
