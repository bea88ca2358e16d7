package com.obsarel.dsp;

/**
 * The mode module (CH_MODE) of one output channel.
 */
public class ProChMode extends ProModule {
	/**
	 * Written into the frame as the module's only value word.
	 */
	public ChModePar ChMode=new ChModePar();

	public static class ChModePar{
		public int Speaker;	//speaker code, 8 is a sub
	}
}
