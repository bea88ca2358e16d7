package com.obsarel.dsp;

import table.DataRow;
import table.DataTable;

public class DeviceUtil {
	/**
	 * Builds the model from moudeid.xml (one row a module: mdindex, funget, module, channel) and puts
	 * in the defaults of defaultpar.xml (one row a channel, found by its channel column, and one row
	 * a preset name with channel "Preset").
	 */
	public static DevMess InitDevMess(DataTable moduleTable, DataTable defaultTable){
		DevMess dm=new DevMess();
		for (DataRow row : moduleTable.GetRows()) {
			String channel=row.getValue("channel").toString();
			// Each module row needs a defaultpar row for the same channel; the first match gives
			// the defaults.
			DataRow def=defaultTable.Select("channel", channel).GetRow(0);
			ProModule md;
			switch (row.getValue("module").toString()) {
			case "AUDIO":
				// All AUDIO rows share the one InputMode, so a later AUDIO row overwrites the
				// earlier row's index and default.
				md=dm.InputMode;
				dm.InputMode.InMode.Mode=Integer.parseInt(def.getValue("mode").toString());
				break;
			case "CH_MODE":
				ProChMode cm=new ProChMode();
				cm.ChMode.Speaker=Integer.parseInt(def.getValue("speaker").toString());
				// A second CH_MODE row for the same channel replaces the first in the map.
				dm.ChModeList.put(channel, cm);
				md=cm;
				break;
			case "GAIN":
			case "MCUGAIN":
				ProGain gain=new ProGain();
				gain.Gain.Value=Float.parseFloat(def.getValue("gain").toString());
				gain.Gain.Mute=Integer.parseInt(def.getValue("mute").toString());
				dm.GainList.put(channel, gain);
				md=gain;
				break;
			default:
				// Rows of any other module type are skipped and get no id or defaults.
				continue;
			}
			md.MdIndex=Integer.parseInt(row.getValue("mdindex").toString());
			md.FunGet=Integer.parseInt(row.getValue("funget").toString());
		}
		for (DataRow row : defaultTable.Select("channel", "Preset").GetRows()) {
			// The index must be 0 to 7, the size of PresetNames.
			dm.PresetNames[Integer.parseInt(row.getValue("index").toString())]=row.getValue("name").toString();
		}
		return dm;
	}
}
