/*
 * Turns queued BLE commands into a stop-and-wait send loop, and reassembles incoming notification
 * chunks into checked frames that update a shared device model. Callers queue commands with Write,
 * and a daemon writer thread takes one at a time and sends it through the manager. The writer then
 * waits for onDataChanged to complete a valid reply, which sets the flags that release the next
 * command. Incoming chunks collect in a 4096-byte buffer until a frame with the expected header,
 * length and checksum is complete; it is then parsed by function id into DevMess and handed to the
 * registered DeviceCallbacks. A missed reply or a lost connection clears the queue and notifies
 * DeviceOffLineListeners, and init must run before StartWriterThread.
 */
package com.obsarel.ble;

import com.obsarel.dsp.CsysMess;
import com.obsarel.dsp.DevMess;
import com.obsarel.dsp.ProAck;
import com.obsarel.dsp.ProPresetSave;
import com.obsarel.dsp.SerializeUtil;
import com.ralletix.videoglasses.bluetooth.BluetoothDataChangedListener;
import com.ralletix.videoglasses.bluetooth.BluetoothLeServiceManager;
import com.ralletix.videoglasses.bluetooth.BluetoothUtils;
import com.ralletix.videoglasses.bluetooth.Cmd;
import com.ralletix.videoglasses.bluetooth.Printer;
import com.ralletix.videoglasses.hint.LogUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import table.DataTable;

public class BleOpt implements BluetoothDataChangedListener {
    private final static String TAG = "BleOpt";
    /**
     * Number of valid bytes held in buffer for the frame being assembled; zero means no frame
     * start has been seen, so the next chunk is scanned for a 0x1A byte.
     */
    private int received_count = 0;
    /**
     * Reassembly buffer, replaced rather than cleared on each reset; its 4096-byte size also caps
     * the word count accepted in onDataChanged.
     */
    private byte[] buffer = new byte[4096];
    /**
     * Reply wait in milliseconds for the command in flight, chosen per function id in SendCmd.
     */
    private int timeout = 1000;
    /**
     * Set by onDataChanged on the BLE callback thread when a valid frame arrives and polled by the
     * writer thread; volatile so the poll sees the change.
     */
    private volatile boolean _resucc = false;
    private final long SLEEP_WRITE_TIME = 10;
    private List<DeviceCallback> mCallbackListeners;
    private List<DeviceOffLineListener> mOffLineListeners;
    private BluetoothLeServiceManager _managerBle;

    /**
     * Once true, both the writer loop and nextPacket stop; ShutDown sets it and init clears it.
     */
    private volatile boolean done;
    /**
     * Fair bounded queue of pending commands that also serves as the monitor Write, ClearDataList
     * and nextPacket use for wait and notify.
     */
    public BlockingQueue<Cmd> queue;
    /**
     * Gate for the writer: cleared while a command awaits its reply, then set again by a valid
     * reply, by the offline path or by a timed-out 0x03 request.
     */
    private volatile boolean enableWrite;
    /**
     * SendCmd leaves its loop when this no longer refers to the running thread, so a writer
     * started before a later init stops on its next check.
     */
    private Thread writerThread;

    private DevMess _dm;

    /**
     * Keeps the manager used for sending and the model that parsed replies write into; the command
     * queue holds at most 10000 entries.
     */
    public BleOpt(BluetoothLeServiceManager managerBle, DevMess dm) {
        this._managerBle = managerBle;
        this._dm = dm;
        mCallbackListeners = new ArrayList<DeviceCallback>();
        mOffLineListeners = new ArrayList<DeviceOffLineListener>();
        queue = new ArrayBlockingQueue<Cmd>(10000, true);
    }

    /**
     * Registers with the manager returned by getInstance, after which onDataChanged and
     * onAckChanged start receiving events.
     */
    public void Listener() {
        BluetoothLeServiceManager.getInstance().addBluetoothDataChangedListener(this);
    }

    public void RemoveListener() {
        BluetoothLeServiceManager.getInstance().removeBluetoothDataChangedListener(this);
    }

    /**
     * 添加回调
     *
     * @param listener
     */
    public void addDeviceCallbackListener(DeviceCallback listener) {
        // Null and already registered listeners are ignored, so each listener is called at most
        // once per frame.
        if (listener == null)
            return;
        if (mCallbackListeners.contains(listener)) {
            return;
        }

        synchronized (mCallbackListeners) {
            mCallbackListeners.add(listener);
        }
    }

    /**
     * 移除回调
     *
     * @param listener
     */
    public void removeDeviceCallbackListener(DeviceCallback listener) {
        if (listener == null)
            return;

        synchronized (mCallbackListeners) {
            mCallbackListeners.remove(listener);
        }
    }

    /**
     * 添加监听
     *
     * @param listener
     */
    public void addDeviceOffLineListener(DeviceOffLineListener listener) {
        // Null and already registered listeners are ignored, so each is told at most once per
        // offline event.
        if (listener == null)
            return;
        if (mOffLineListeners.contains(listener))
            return;

        synchronized (mOffLineListeners) {
            mOffLineListeners.add(listener);
        }
    }

    /**
     * 移除监听
     *
     * @param listener
     */
    public void removeDeviceOffLineListener(DeviceOffLineListener listener) {
        if (listener == null)
            return;

        synchronized (mOffLineListeners) {
            mOffLineListeners.remove(listener);
        }
    }

    /**
     * Must be set true before the writer takes any command, since nextPacket returns null while it
     * is false.
     */
    public void setEnableWrite(boolean enableWriteCmd) {
        this.enableWrite = enableWriteCmd;
        LogUtils.d(TAG, "set write enable:" + this.enableWrite);
    }

    /**
     * Wraps raw frame bytes in a Cmd with 0 as its first argument and queues it.
     */
    public void Write(byte[] data) {
        Cmd cmd = new Cmd(0, data);
        Write(cmd);
    }

    /**
     * put blocks while the queue holds 10000 commands; if that wait is interrupted, the command is
     * dropped.
     */
    public void Write(Cmd cmd) {
        try {
            this.queue.put(cmd);
        } catch (InterruptedException ie) {
            ie.printStackTrace();
            return;
        }
        // Wakes a writer blocked in nextPacket's wait; notifyAll requires the queue's monitor to
        // be held.
        synchronized (this.queue) {
            this.queue.notifyAll();
        }
    }


    @Override
    public void onAckChanged(int status) {
        // Only logs the status; replies are handled in onDataChanged.
        LogUtils.i("*************蓝牙命令发送成功**************" + status);
    }

    /**
     * Frame layout read here: a 4-byte little-endian header 0x5A5A1A1A whose first byte is 0x1A,
     * the function id at bytes 10..11, a little-endian word count at bytes 12..15, then count*4
     * payload bytes after the 16-byte head and a 4-byte checksum. Chunks may split a frame.
     */
    @Override
    public void onDataChanged(int cmd, byte[] data) {
        LogUtils.i("*******蓝牙啊啊*****收到数据，解析开始原始数据********" + cmd + "_________" + BluetoothUtils.byteArray2HexStr(data));
        if (data != null) {
            // A chunk that starts with 0x1A is taken as a new frame, and any partial frame is
            // discarded.
            if (data[0] == 0x1A) {
                buffer = new byte[4096];
                received_count = 0;
            }
            // A chunk that would overflow the buffer discards both the partial frame and the chunk
            // itself.
            if (received_count + data.length > buffer.length) {
                buffer = new byte[4096];
                received_count = 0;
                LogUtils.i("*******数据超出范围********" + cmd + "_________" + BluetoothUtils.byteArray2HexStr(data));
            } else {
                // With no frame started, bytes before the first 0x1A are skipped, and a chunk with
                // no 0x1A is dropped entirely.
                if (received_count == 0) {
                    int index = -1;
                    for (int i = 0; i < data.length; i++) {
                        if (data[i] == 0x1A) {
                            index = i;
                            break;
                        }
                    }
                    if (index >= 0) {
                        buffer = new byte[4096];
                        System.arraycopy(data, index, buffer, received_count, data.length - index);
                        received_count += data.length - index;
                    }
                } else {
                    System.arraycopy(data, 0, buffer, received_count, data.length);
                    received_count += data.length;
                }
                // The header is checked only once at least 24 bytes are buffered.
                if (received_count >= 24) {
                    // Bytes 0..3 are reversed so that getInt, which reads big-endian, yields the
                    // little-endian field.
                    byte[] bhead = new byte[]{buffer[3], buffer[2], buffer[1], buffer[0]};
                    ByteBuffer bbuf = ByteBuffer.allocate(4);
                    bbuf.put(bhead);
                    bbuf.position(0);
                    int head = bbuf.getInt();
                    if (head != 0x5A5A1A1A) {
                        LogUtils.i("*******帧头不正确********" + cmd + "_________" + BluetoothUtils.byteArray2HexStr(buffer));
                        buffer = new byte[4096];
                        received_count = 0;
                    } else {
                        byte[] blen = new byte[]{buffer[15], buffer[14], buffer[13], buffer[12]};
                        ByteBuffer bbuf1 = ByteBuffer.allocate(4);
                        bbuf1.put(blen);
                        bbuf1.position(0);
                        int len = bbuf1.getInt();
                        // Bounds the word count so the whole frame fits the buffer: at most (4096
                        // - 20) / 4 = 1019 words. A negative count caused by a set high bit is
                        // also rejected.
                        if (len < 0 || len > (buffer.length - 16 - 4) / 4) {
                            LogUtils.i("*******数据长度不正确********" + cmd + "_________" + len);
                            buffer = new byte[4096];
                            received_count = 0;
                            return;
                        }
                        // Frame size is words*4 plus the 16-byte head and the 4-byte checksum; for
                        // len 2 that is 2*4 + 16 + 4 = 28 bytes. Until that many bytes are
                        // buffered, the method waits for further chunks.
                        int alllen = len * 4 + 16 + 4;
                        if (alllen <= received_count) {
                            byte[] ObjectiveData = new byte[alllen];
                            System.arraycopy(buffer, 0, ObjectiveData, 0, alllen);
                            LogUtils.i("*******分析后的数据*******：_________" + BluetoothUtils.byteArray2HexStr(ObjectiveData));
                            // On a checksum mismatch, the buffer and count are left unchanged.
                            boolean succ = VerifyCheckSum(ObjectiveData, len);
                            if (succ) {
                                // The model is updated before any listener is called; the buffer
                                // reset also drops any bytes that followed this frame.
                                AnalRecData(ObjectiveData, this._dm);
                                buffer = new byte[4096];

                                DeviceCallback[] listeners = null;
                                // Listeners are copied under the lock and called outside it, so a
                                // callback can add or remove listeners without disturbing the
                                // iteration.
                                synchronized (mCallbackListeners) {
                                    listeners = new DeviceCallback[mCallbackListeners.size()];
                                    mCallbackListeners.toArray(listeners);
                                }
                                for (int i = 0; i < listeners.length; i++)
                                    listeners[i].onDeviceCallback(0l, cmd, ObjectiveData);
                                received_count = 0;
                                // Releases the writer: the timeout loop in SendCmd sees _resucc,
                                // and nextPacket may hand out the next command.
                                this._resucc = true;
                                this.enableWrite = true;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the writer but does not start it; writes stay disabled, and done is cleared so a
     * thread started after ShutDown can run.
     */
    public void init() {
        this.enableWrite = false;
        this.done = false;
        this.writerThread = new Thread() {
            @Override
            public void run() {
                SendCmd(this);
            }
        };
        writerThread.setName("SendCmd Thread");
        // Daemon, so this thread does not keep the JVM alive.
        writerThread.setDaemon(true);
    }

    /**
     * Must follow init; a Thread can start only once, so a second call without a new init throws
     * IllegalThreadStateException.
     */
    public void StartWriterThread() {
        writerThread.start();
    }

    /**
     * Empties the queue; the notifyAll in ClearDataList wakes a writer waiting in nextPacket,
     * which then returns null and sees done.
     */
    public void ShutDown() {
        this.enableWrite = false;
        this.done = true;
        this.ClearDataList();
    }

    public void ClearDataList() {
        synchronized (this.queue) {
            this.queue.clear();
            this.queue.notifyAll();
        }
    }

    /**
     * Returns the next command, or null once done is set or writing is disabled. The isEmpty check
     * under the lock stops it from waiting after a notify has already been sent for a newly queued
     * command.
     */
    private Cmd nextPacket() {
        Cmd cmd = null;

        while (!done && enableWrite) {
            cmd = this.queue.poll();
            if (cmd != null) {
                break;
            }
            try {
                synchronized (this.queue) {
                    if (this.queue.isEmpty())
                        this.queue.wait();
                }
            } catch (InterruptedException ie) {
                LogUtils.d(TAG, "cmd err:" + ie.getMessage());
            }
        }
        return cmd;
    }

    /**
     * Clearing enableWrite before each send keeps nextPacket from handing out another command
     * until a reply, the offline path or the 0x03 retry sets it again.
     */
    private void SendCmd(Thread thisThread) {
        while ((!done) && (writerThread == thisThread)) {
            Cmd cmd = nextPacket();
            if (cmd != null) {
                this.enableWrite = false;
                if (_managerBle != null) {
                    byte[] output = cmd.getData();
                    // The connection check uses the shared CsysMess manager; when disconnected,
                    // the device is marked offline, the queue is cleared and the offline listeners
                    // get this command.
                    if (!CsysMess.ManagerBle.isConnected()) {
                        CsysMess.Dm.Online = false;
                        SetOnlineState(0l,output);
                        continue;
                    }

                    // Function id from bytes 10..11, read little-endian; bytes 0x1B, 0x00 give
                    // 0x001B, which falls to the 2000 ms default.
                    byte[] sid = new byte[]{output[11], output[10]};
                    ByteBuffer bbuf = ByteBuffer.allocate(2);
                    bbuf.put(sid);
                    bbuf.position(0);
                    short fuId = bbuf.getShort();
                    // Reply wait is 1000 ms for 0x04, 5000 ms for 0x0a, 0x0f, 0x16, 0x08 and 0x03,
                    // and 2000 ms for any other id.
                    switch (fuId) {
                        case 0x04:
                            timeout = 1000;
                            break;
                        case 0x0a:
                        case 0x0f:
                        case 0x16:
                        case 0x08:
                            timeout = 5000;
                            break;
                        case 0x03:
                            timeout = 5000;
                            break;
                        default:
                            timeout = 2000;
                            break;
                    }
                    // Cleared before writing, so only a reply arriving after this command can end
                    // the wait.
                    _resucc = false;
                    _managerBle.writeCmd(output);
                    try {
                        Thread.sleep(2);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    Long millis1 = System.currentTimeMillis();
                    // Polls every 2 ms until the reply flag is set or the timeout passes; an
                    // interrupt is logged and polling continues.
                    while (millis1 + timeout > System.currentTimeMillis()) {
                        try {
                            if (!_resucc)
                                Thread.sleep(2);
                            else
                                break;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // A missed reply marks the device offline, except for 0x03, where writing is
                    // re-enabled and the queue kept so the next command can go.
                    if ((!_resucc) && fuId != 0x03) {
                        CsysMess.Dm.Online = false;
                        SetOnlineState(0l,output);
                    } else if (!_resucc)
                        this.enableWrite = true;
                }
            } else
                Sleep(SLEEP_WRITE_TIME);
        }
    }


    /**
     * Logs the bytes as hex under this class's tag.
     */
    private void printWriteOut(byte[] data) {
        String log = Printer.byte2HexString(data);
        LogUtils.d(TAG, "write data:" + log);
    }


    /**
     * Sleeps, logging and swallowing any interrupt.
     */
    private void Sleep(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置设备状态，离线
     */
    private void SetOnlineState(Long proId,byte[] writedata) {
        //"设备当前不在线"，清空命令
        ClearDataList();

        // Writing is re-enabled before listeners run, so commands queued later get sent; callers
        // pass 0 as proId along with the command that failed.
        DeviceOffLineListener[] listeners = null;
        synchronized (mOffLineListeners) {
            listeners = new DeviceOffLineListener[mOffLineListeners.size()];
            mOffLineListeners.toArray(listeners);
        }
        enableWrite = true;
        for (int i = 0; i < listeners.length; i++)
            listeners[i].onDeviceOffLine(proId,writedata);
    }

    /**
     * Reads the 4 bytes stored after the payload, at offset len*4 + 16, and compares them with the
     * sum DataOpt computes over the frame; for len 2 these are bytes 24..27.
     */
    private boolean VerifyCheckSum(byte[] buf, int len) {
        byte[] bsum = new byte[4];
        System.arraycopy(buf, len * 4 + 16, bsum, 0, 4);
        int sum = DataOpt.BackByteToInt(bsum, 0);
        int csum = DataOpt.VerifyCheckSum(buf, len);
        return sum == csum;
    }

    /**
     * 解析收到的数据
     *
     * @param recdata
     */
    private void AnalRecData(byte[] recdata, DevMess dm) {
        // Dispatches on the little-endian function id at bytes 10..11; ids not listed are ignored.
        byte[] bfuId = new byte[]{recdata[11], recdata[10]};
        ByteBuffer bbuf = ByteBuffer.allocate(2);
        bbuf.put(bfuId);
        bbuf.position(0);
        short fuId = bbuf.getShort();
        ProAck ack = new ProAck();
        switch (fuId) {
            case 0x01://回应
                SerializeUtil.AnalAck(recdata, ack);
                break;
            case 0x03://设备信息
                SerializeUtil.AnalDevInfo(recdata, dm.DevInf);
                // Device info also copies the parsed address and product id into the base mode.
                dm.BaseMode.Addr = dm.DevInf.Address;
                dm.BaseMode.ProId = dm.DevInf.ProId;
                break;
            case 0x06://模块回读（音频）
                AnalAudio(fuId, recdata, dm);
                break;
            case 0x08://获取预设标志位（预设）
                SerializeUtil.AnalPresetFlag(recdata, dm);
                break;
            case 0x11://获取预设名称（预设）
                ProPresetSave preset = new ProPresetSave();
                SerializeUtil.AnalPresetName(recdata, preset);
                // A name is dropped when PresetNames is null or its index falls outside the array.
                if (dm.PresetNames != null && preset.Index >= 0 && preset.Index < dm.PresetNames.length) {
                    dm.PresetNames[preset.Index] = preset.GetName();
                }
                break;

            case 0x17://模块回读（输入）
                SerializeUtil.AnalInputConfig(recdata, dm.InputConfig);
                break;
            case 0x1B://模块回读（各类）
                AnalMcuData(fuId, recdata, dm);
                break;
        }
    }


    /**
     * 音频模块回读
     *
     * @param funId
     * @param recdata
     * @param dm
     */
    private void AnalAudio(short funId, byte[] recdata, DevMess dm) {
        // Frames shorter than 22 bytes cannot hold the module id at bytes 20..21, so they are
        // skipped.
        if (recdata.length < 22) {
            return;
        }
        byte[] buf = new byte[]{recdata[21], recdata[20]};
        ByteBuffer bbuf = ByteBuffer.allocate(2);
        bbuf.put(buf);
        bbuf.position(0);
        short mId = bbuf.getShort();
        String keys = "mdindex,funget";
        String values = mId + "," + funId;
        // Looks up the module row by module id and function id, for example "5,6" for module 5
        // read with 0x06; only the first matching row is used, and only a GAIN module is parsed.
        DataTable dt = CsysMess.ModuleTable.Select(keys, values);
        if (dt.GetRows().size() != 0) {
            String mdName = dt.GetRow(0).getValue("module").toString();
            String chn = dt.GetRow(0).getValue("channel").toString();
            switch (mdName) {
                case "GAIN":
                    SerializeUtil.AnalGain(recdata, dm.GainList.get(chn));
                    break;

            }
        }
    }

    /**
     * MCU模块回读
     *
     * @param funId
     * @param recdata
     * @param dm
     */
    private void AnalMcuData(short funId, byte[] recdata, DevMess dm) {
        // For this reply type, the module id sits at bytes 16..17, little-endian.
        byte[] buf = new byte[]{recdata[17], recdata[16]};
        ByteBuffer bbuf = ByteBuffer.allocate(2);
        bbuf.put(buf);
        bbuf.position(0);
        short mId = bbuf.getShort();
        String keys = "mdindex,funget";
        String values = mId + "," + funId;
        DataTable dt = CsysMess.ModuleTable.Select(keys, values);
        if (dt.GetRows().size() != 0) {
            String mdName = dt.GetRow(0).getValue("module").toString();
            String chn = dt.GetRow(0).getValue("channel").toString();
            // AUDIO fills the input mode, while CH_MODE and MCUGAIN fill the entry for the row's
            // channel name; other module names are ignored.
            switch (mdName) {
                case "AUDIO":
                    SerializeUtil.AnalInputMode(recdata, dm.InputMode);
                    break;
                case "CH_MODE":
                    SerializeUtil.AnalChMode(recdata, dm.ChModeList.get(chn));
                    break;
                case "MCUGAIN":
                    SerializeUtil.AnalGain(recdata, dm.GainList.get(chn));
                    break;

            }
        }
    }

}
