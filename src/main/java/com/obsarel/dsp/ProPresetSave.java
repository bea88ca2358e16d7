package com.obsarel.dsp;

import java.nio.charset.StandardCharsets;

/**
 * A preset's index and its name as the device sends it: ASCII, padded with zero bytes.
 */
public class ProPresetSave {
	public int Index;
	public byte[] Name=new byte[0];

	public String GetName(){
		int end=0;
		// Stops at the first zero byte, or at the array's end if there is none.
		while (end<Name.length&&Name[end]!=0) {
			end++;
		}
		return new String(Name,0,end,StandardCharsets.US_ASCII);
	}
}
