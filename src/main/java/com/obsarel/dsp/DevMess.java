package com.obsarel.dsp;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What the app knows of the connected DSP; DeviceUtil.InitDevMess fills it with the defaults.
 */
public class DevMess {
	public boolean Online=false;
	public ProDevInfo DevInf=new ProDevInfo();
	public ProBaseMode BaseMode=new ProBaseMode();
	public ProInputMode InputMode=new ProInputMode();
	public ProInputConfig InputConfig=new ProInputConfig();
	/**
	 * Empty until AnalPresetFlag replaces it with the device's flags.
	 */
	public int[] PresetFlag=new int[0];	//one flag a preset, 1 saved
	/**
	 * Eight slots, indexed by the index column of the Preset rows; a slot with no row stays null.
	 */
	public String[] PresetNames=new String[8];
	public Map<String, ProGain> GainList=new LinkedHashMap<String, ProGain>();	//by channel
	public Map<String, ProChMode> ChModeList=new LinkedHashMap<String, ProChMode>();	//by channel
	/**
	 * Set from the first word of a preset flags reply.
	 */
	private int BootPreset=0;

	public int getBootPreset() {
		return BootPreset;
	}

	public void setBootPreset(int bootPreset) {
		BootPreset = bootPreset;
	}
}
