package com.obsarel.dsp;

/**
 * A module of the DSP as moudeid.xml declares it: its id and the function id of its readback
 * (0x1B for a MCU module, 0x06 for an audio module), which also decides how its frames are laid out.
 */
public class ProModule {
	public int MdIndex;
	/**
	 * Only 0x06 selects the audio layout; any other value is treated as a MCU module.
	 */
	public int FunGet;
}
