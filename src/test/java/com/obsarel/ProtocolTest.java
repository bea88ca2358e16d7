/*
 * Checks the model DeviceUtil builds from the shipped moudeid.xml and defaultpar.xml assets, and
 * how BleOpt parses device frames into that model. Each test gets a fresh DevMess and a BleOpt
 * with no link. deliver cuts each frame into 20-byte pieces, so parsing has to work across pieces.
 * readBack turns a written module frame into its matching reply, and broken frames must leave the
 * model as it was.
 */
package com.obsarel;

import static org.junit.Assert.assertEquals;

import android.content.res.AssetManager;

import com.obsarel.ble.BleOpt;
import com.obsarel.ble.DataOpt;
import com.obsarel.dsp.CsysMess;
import com.obsarel.dsp.DevMess;
import com.obsarel.dsp.DeviceUtil;
import com.obsarel.dsp.ProGain;
import com.obsarel.dsp.SerializeUtil;
import com.obsarel.standin.Dp680;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import table.Common;

/** The model from the shipped tables, and device frames as BleOpt gets them from the link. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
    private DevMess dm;
    private BleOpt opt;

    @Before
    public void model() throws Exception {
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        // ModuleTable is a static field of CsysMess; the test reads it back with Select.
        CsysMess.ModuleTable = Common.readXmlToTable(assets.open("moudeid.xml"));
        dm = DeviceUtil.InitDevMess(CsysMess.ModuleTable, Common.readXmlToTable(assets.open("defaultpar.xml")));
        opt = new BleOpt(null, dm);
    }

    /** As the link delivers a frame: in pieces of at most 20 bytes. */
    private void deliver(byte[] frame) {
        // For example, a 45-byte frame arrives as bytes 0-19, 20-39 and 40-44.
        for (int from = 0; from < frame.length; from += 20) {
            opt.onDataChanged(0, Arrays.copyOfRange(frame, from, Math.min(frame.length, from + 20)));
        }
    }

    /** The device's readback of a module written with this frame. */
    private static byte[] readBack(byte[] written, int fun) {
        // The words start at byte 16 and the last 4 bytes are left out, so a 44-byte frame gives 6
        // words, read at offsets 16 to 36.
        int[] words = new int[(written.length - 20) / 4];
        for (int i = 0; i < words.length; i++) {
            words[i] = DataOpt.BackByteToInt(written, 16 + 4 * i);
        }
        return Dp680.frame(fun, words);
    }

    @Test
    public void theShippedTablesGiveTheDefaults() {
        assertEquals(-20f, dm.GainList.get("Main").Gain.Value, 0);
        assertEquals(-6f, dm.GainList.get("Sub").Gain.Value, 0);
        assertEquals(4, dm.ChModeList.size());
        assertEquals(8, dm.ChModeList.get("Out4").ChMode.Speaker);
        assertEquals(8, dm.PresetNames.length);
        assertEquals("Preset 7", dm.PresetNames[7]);
        // Select compares cell values as strings. mdindex 3 with funget 6 matches the Sub row, and
        // with funget 27 it matches no row.
        assertEquals("Sub", CsysMess.ModuleTable.Select("mdindex,funget", "3,6").GetRow(0).getValue("channel"));
        assertEquals(0, CsysMess.ModuleTable.Select("mdindex,funget", "3,27").GetRows().size());
    }

    @Test
    public void repliesLandInTheModel() {
        deliver(Dp680.frame(3, 0));
        assertEquals(Dp680.PRO_ID, dm.DevInf.ProId);
        assertEquals(0x0101, dm.BaseMode.Addr);
        // The word packs four characters low byte first, with 'R' in byte 0, so the name reads
        // Rock.
        deliver(Dp680.frame(0x11, 2, 'R' | 'o' << 8 | 'c' << 16 | 'k' << 24, 0, 0, 0));
        assertEquals("Rock", dm.PresetNames[2]);
        deliver(Dp680.frame(8, 5, 1, 1, 1, 1, 1, 1, 1, 1));
        assertEquals(5, dm.getBootPreset());
        assertEquals(8, dm.PresetFlag.length);
        // A module comes back as it was written: Sub is an audio module (0x06), Main a MCU one (0x1B).
        for (String channel : new String[] {"Sub", "Main"}) {
            ProGain gain = dm.GainList.get(channel);
            gain.Gain.Value = -3.5f;
            gain.Gain.Mute = 1;
            // The values are written into the frame and then cleared in the model, so only parsing
            // the readback can restore them.
            byte[] written = SerializeUtil.SeriGain(dm, gain, (short) 26);
            gain.Gain.Value = 0;
            gain.Gain.Mute = 0;
            deliver(readBack(written, gain.FunGet));
            assertEquals(-3.5f, gain.Gain.Value, 0);
            assertEquals(1, gain.Gain.Mute);
        }
    }

    @Test
    public void brokenFramesChangeNothing() {
        byte[] head = Dp680.frame(3, 0);
        // Three copies, each broken in one place: the head, length and sum copies change bytes 3,
        // 15 and 20.
        head[3] = 0x5B;
        byte[] length = Dp680.frame(3, 0);
        length[15] = 0x7F;
        byte[] sum = Dp680.frame(3, 0);
        sum[20]++;
        for (byte[] broken : new byte[][] {head, length, sum}) {
            deliver(broken);
            // ProId must stay 0 after every broken frame. A good frame afterwards must still
            // parse, so none of the broken ones left the parser stuck.
            assertEquals(0, dm.DevInf.ProId);
        }
        deliver(Dp680.frame(3, 0));
        assertEquals(Dp680.PRO_ID, dm.DevInf.ProId);
    }
}
