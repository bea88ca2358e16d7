/*
 * Serializes a device's state into an ordered queue of byte frames: preset names first, then the
 * input mode, then one frame per gain entry and one per channel-mode entry.
 */
package com.obsarel.common;

import com.obsarel.dsp.DevMess;
import com.obsarel.dsp.ProChMode;
import com.obsarel.dsp.ProGain;
import com.obsarel.dsp.SerializeUtil;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class CCommon {
	public static Queue<byte[]> ReadDevice(DevMess dm,int pIndex, short funId){
		Queue<byte[]> bList=new LinkedList<byte[]>();
		byte[] b;
	    // Index starts at 1 and stops below PresetFlag's length and at 7 at most; a length of 4
	    // yields presets 1 to 3.
	    for (int j = 1; (j < dm.PresetFlag.length) && (j <= 7); j++) {
			b=SerializeUtil.SeriPresetName(dm, (short)0x11, j);
			bList.add(b);
		}
	    b=SerializeUtil.SeriInputMode(dm,0,funId);
	    bList.add(b);
	    // Gain frames follow the map's own iteration order.
	    Iterator<Map.Entry<String, ProGain>> ite=dm.GainList.entrySet().iterator();
	    while (ite.hasNext()) {
			Map.Entry<String, ProGain> en=ite.next();
			ProGain pb=en.getValue();
			b=SerializeUtil.SeriGain(dm, pb, funId);
			bList.add(b);
		}
	    Iterator<Map.Entry<String, ProChMode>> cheIte=dm.ChModeList.entrySet().iterator();
	    while (cheIte.hasNext()) {
			Map.Entry<String, ProChMode> ent=cheIte.next();
			ProChMode cm=ent.getValue();
			b=SerializeUtil.SeriChMode(dm,cm,funId);
			bList.add(b);
		}
		synchronized (bList) {
			bList.notifyAll();
		}
		return bList;
	}	
	
}
