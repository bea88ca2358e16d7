package com.obsarel.dsp;

import com.obsarel.ble.DataOpt;

import java.util.Arrays;

/**
 * Frames of the DSP, every number little-endian: bytes 0-3 1A 1A 5A 5A; 4-7 product id; 8-9 device
 * address (requests carry BaseMode, 0 in a broadcast; replies the device's own); 10-11 function id;
 * 12-15 len, the number of 4-byte data words (at least 1); 16.. the data words; then a 4-byte
 * checksum, the sum of all bytes before it, each unsigned. Data words by function id:
 * 3 broadcast: 0, answered by 3 with the device's product id and address in bytes 4-9.
 * 8 preset flags: 0, answered by 8: the boot preset, then one flag a preset (1 saved).
 * 0x11 preset name: the index, answered by 0x11: the index, then the name in 4 words of ASCII,
 * padded with 0. 10 call preset: the index. 4 online test: 0, answered by 4: 0.
 * 1 ack: the function it answers in bytes 16-17, the result (0 ok) in 18-19.
 * 26 write a module (answered by an ack), 27 read it back (answered on the module's funget): a
 * module is carried the same way in both. A MCU module (funget 0x1B): module id in bytes 16-17,
 * the preset index (0, the live values) in 18-19, then its values; an audio module (funget 0x06):
 * the preset index, then the module id in bytes 20-21, then its values. Values: a gain its dB as
 * float bits, then its mute (1 muted); an input mode its mode (0 AC, 1 BT); a channel mode its
 * speaker code (8 a sub). 0x17 input configuration: its words.
 */
public class SerializeUtil {

	/**
	 * Without a DevMess, the product id and address stay zero, as a broadcast requires.
	 */
	public static byte[] SeriBroadcast(short funId){
		return Frame(null, funId, 0);
	}

	public static byte[] SeriGetPreset(DevMess dm, short funId){
		return Frame(dm, funId, 0);
	}

	public static byte[] SeriPresetName(DevMess dm, short funId, int index){
		return Frame(dm, funId, index);
	}

	public static byte[] SeriCallPreset(DevMess dm, int index, short funId){
		return Frame(dm, funId, index);
	}

	public static byte[] SeriOnlineTest(DevMess dm, short funId){
		return Frame(dm, funId, 0);
	}

	public static byte[] SeriInputMode(DevMess dm, int pIndex, short funId){
		return SeriModule(dm, dm.InputMode, pIndex, funId, dm.InputMode.InMode.Mode);
	}

	public static byte[] SeriGain(DevMess dm, ProGain gain, short funId){
		// Gains always go with preset index 0, the live values.
		return SeriModule(dm, gain, 0, funId, Float.floatToIntBits(gain.Gain.Value), gain.Gain.Mute);
	}

	public static byte[] SeriChMode(DevMess dm, ProChMode cm, short funId){
		return SeriModule(dm, cm, 0, funId, cm.ChMode.Speaker);
	}

	public static void AnalAck(byte[] recdata, ProAck ack){
		// The low half is the function id (bytes 16-17), the high half the result (18-19); >>>
		// keeps the result unsigned.
		int word=Word(recdata, 0);
		ack.FunId=word&0xffff;
		ack.Result=word>>>16;
	}

	public static void AnalDevInfo(byte[] recdata, ProDevInfo inf){
		inf.ProId=DataOpt.BackByteToInt(recdata, 4);
		inf.Address=(recdata[8]&0xff)|(recdata[9]&0xff)<<8;
	}

	public static void AnalPresetFlag(byte[] recdata, DevMess dm){
		dm.setBootPreset(Word(recdata, 0));
		// The first word is the boot preset, so len words give len-1 flags; e.g. len 9 gives 8
		// flags.
		int[] flags=new int[Len(recdata)-1];
		for (int i = 0; i < flags.length; i++) {
			flags[i]=Word(recdata, i+1);
		}
		dm.PresetFlag=flags;
	}

	public static void AnalPresetName(byte[] recdata, ProPresetSave preset){
		preset.Index=Word(recdata, 0);
		// The name starts after the index word at byte 20 and runs up to the checksum; e.g. len 5
		// gives bytes 20-35, 16 name bytes.
		preset.Name=Arrays.copyOfRange(recdata, 20, 16+Len(recdata)*4);
	}

	public static void AnalInputMode(byte[] recdata, ProInputMode mode){
		mode.InMode.Mode=DataOpt.BackByteToInt(recdata, ValueAt(recdata));
	}

	public static void AnalInputConfig(byte[] recdata, ProInputConfig config){
		// The count comes from the len field, so every data word is kept.
		int[] values=new int[Len(recdata)];
		for (int i = 0; i < values.length; i++) {
			values[i]=Word(recdata, i);
		}
		config.Values=values;
	}

	public static void AnalGain(byte[] recdata, ProGain gain){
		int at=ValueAt(recdata);
		gain.Gain.Value=Float.intBitsToFloat(DataOpt.BackByteToInt(recdata, at));
		gain.Gain.Mute=DataOpt.BackByteToInt(recdata, at+4);
	}

	public static void AnalChMode(byte[] recdata, ProChMode cm){
		cm.ChMode.Speaker=DataOpt.BackByteToInt(recdata, ValueAt(recdata));
	}

	//A module's words: MCU [id|pIndex<<16], audio [pIndex][id], then its values
	private static byte[] SeriModule(DevMess dm, ProModule md, int pIndex, short funId, int... values){
		// Audio modules take two header words, MCU modules one.
		int head=md.FunGet==0x06 ? 2 : 1;
		int[] words=new int[head+values.length];
		if (head==2) {
			words[0]=pIndex;
			words[1]=md.MdIndex;
		}
		else {
			// Module id in the low half, preset index in the high half; e.g. id 3 and preset 1
			// give 0x00010003. Both must fit in 16 bits.
			words[0]=md.MdIndex|pIndex<<16;
		}
		System.arraycopy(values, 0, words, head, values.length);
		return Frame(dm, funId, words);
	}

	private static byte[] Frame(DevMess dm, short funId, int... words){
		// 16 header bytes, 4 per word, then the 4-byte checksum; e.g. one word gives 24 bytes.
		byte[] buf=new byte[20+words.length*4];
		// Little-endian, this puts 1A 1A 5A 5A in bytes 0-3.
		PutInt(buf, 0, 0x5A5A1A1A);
		// Without a DevMess, bytes 4-9 stay zero, which is the broadcast form.
		if (dm!=null) {
			PutInt(buf, 4, dm.BaseMode.ProId);
			buf[8]=(byte)dm.BaseMode.Addr;
			buf[9]=(byte)(dm.BaseMode.Addr>>8);
		}
		// Only the low 16 bits of the function id are sent.
		buf[10]=(byte)funId;
		buf[11]=(byte)(funId>>8);
		PutInt(buf, 12, words.length);
		for (int i = 0; i < words.length; i++) {
			PutInt(buf, 16+i*4, words[i]);
		}
		// The checksum covers every byte written so far, so it must be written last.
		PutInt(buf, 16+words.length*4, DataOpt.VerifyCheckSum(buf, words.length));
		return buf;
	}

	private static void PutInt(byte[] buf, int offset, int value){
		for (int i = 0; i < 4; i++) {
			// Byte i takes bits 8i to 8i+7, least significant first.
			buf[offset+i]=(byte)(value>>(8*i));
		}
	}

	private static int Word(byte[] recdata, int index){
		// Data words count from byte 16; word 0 is bytes 16-19.
		return DataOpt.BackByteToInt(recdata, 16+index*4);
	}

	private static int Len(byte[] recdata){
		return DataOpt.BackByteToInt(recdata, 12);
	}

	//Where a readback's values start: after the module id word in an audio (0x06) frame
	private static int ValueAt(byte[] recdata){
		// Only the low byte of the function id is checked. A reply on 0x06 carries the extra
		// module id word, so its values start 4 bytes later.
		return recdata[10]==0x06 ? 24 : 20;
	}
}
