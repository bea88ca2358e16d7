package com.obsarel.dsp;

/**
 * The input source module (AUDIO).
 */
public class ProInputMode extends ProModule {
	/**
	 * SeriInputMode sends it with the preset index it is given; gains and channel modes always use
	 * 0.
	 */
	public InModePar InMode=new InModePar();

	public static class InModePar{
		public int Mode;	//0 AC, 1 BT
	}
}
