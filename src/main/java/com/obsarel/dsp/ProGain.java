package com.obsarel.dsp;

/**
 * A gain module (GAIN or MCUGAIN) of one channel.
 */
public class ProGain extends ProModule {
	public GainPar Gain=new GainPar();

	public static class GainPar{
		/**
		 * Sent as the raw bits of the float in one data word.
		 */
		public float Value;	//dB
		public int Mute;	//1 muted
	}
}
