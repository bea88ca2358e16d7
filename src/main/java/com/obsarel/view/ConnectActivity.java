/*
 * Finds the device over Bluetooth LE, connects to it and takes it through a handshake before
 * closing the connection screens. A scan started in initData and onResume connects to the first
 * result with the expected name. The connect event with status 640 enables writing and schedules
 * MyTask, which sends a broadcast frame while CsysMess.Dm is offline. Replies arrive in
 * onDeviceCallback, which decodes a function id and posts a step to sHandler: an accepted id 3
 * reply queries the preset, the id 8 reply loads a read queue, and each other reply sends the next
 * queued frame. When that queue is empty, all screens in MainActivity.ActList finish with
 * RESULT_OK.
 */
package com.obsarel.view;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.obsarel.ble.BleOpt;
import com.obsarel.ble.DeviceCallback;
import com.obsarel.ble.DeviceOffLineListener;
import com.obsarel.common.CCommon;
import com.obsarel.dp680.R;
import com.obsarel.dsp.CsysMess;
import com.obsarel.dsp.SerializeUtil;
import com.obsarel.dsp680.MainActivity;
import com.ralletix.videoglasses.bluetooth.BluetoothEventListener;
import com.ralletix.videoglasses.bluetooth.BluetoothLeServiceManager;
import com.ralletix.videoglasses.bluetooth.ScanCallback;
import com.ralletix.videoglasses.bluetooth.ScanClass;
import com.ralletix.videoglasses.hint.LogUtils;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself with the shared BleOpt for replies and offline notices and with the service
 * manager for connect events; onDestroy removes all three, so a destroyed screen is no longer
 * called back.
 */
public class ConnectActivity extends Activity implements
        BluetoothEventListener, DeviceCallback, DeviceOffLineListener {// 检测服务连接回调接口
    // MAC地址
    private String bleAddress;
    // 蓝牙连接管理类
    private BluetoothLeServiceManager _managerBle;

    private ScanClass _scanBle = null;
    private TimerTask timerTask = null;
    private boolean isApiVersion = false;
    public static final int REQUEST_ENABLE_BT = 1; // 请求启动蓝牙

    private ScanClass scanBle = null;
    private boolean isScan = false;
    private MyProgressBar pBar;
    private Handler mHandler = new Handler();
    private Handler closeHandler=new Handler();
    private long exitTime = 0;
    private long closeTime=0;
    /**
     * Frames still to send for the register read; case 2 fills it and case 3 sends one frame per
     * device reply.
     */
    private Queue<byte[]> queue = new LinkedList<byte[]>();
    /**
     * Static, so a timer started by one instance is seen and cancelled by another and by the
     * static MyTask; null means no broadcast is scheduled, and every path cancels and nulls it
     * before scheduling again.
     */
    private static Timer mtimer;
    private Map<String, Integer> devList = new HashMap<String, Integer>();

    /**
     * Handshake steps are posted here so that pBar and the next write are handled on the thread
     * that owns this handler.
     */
    public Handler sHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    pBar.setLoading(true);
                    // 设备参数查询
                    byte[] getSysPara = SerializeUtil.SeriGetPreset(CsysMess.Dm, (short) 8);
                    CsysMess.Bopt.Write(getSysPara);
                    break;
                case 2:
                    pBar.setLoading(true);
                    // Builds the read queue with CCommon.ReadDevice and sends its head at once;
                    // case 3 sends the rest, one per device reply.
                    queue = CCommon.ReadDevice(CsysMess.Dm, 0, (short) 27);
                    CsysMess.Bopt.Write(queue.poll());
                    break;
                case 3:
                    // An empty queue means the last read was answered, so the handshake is over:
                    // pending writes are cleared and every screen in ActList finishes with
                    // RESULT_OK before the list is emptied.
                    if (queue.size() > 0) {
                        pBar.setLoading(true);
                        CsysMess.Bopt.Write(queue.poll());
                    } else {
                        CsysMess.Bopt.ClearDataList();
                        for (Activity act : MainActivity.ActList) {
                            act.setResult(RESULT_OK);
                            act.finish();
                        }
                        MainActivity.ActList.clear();
                        System.out
                                .println("********************关闭页面*************************");
                    }
                    break;
                default:
                    break;
            }

        }

    };
    /**
     * Runs after the progress bar has been held for 5000 ms; it marks the device offline and
     * finishes every screen without setting a result code, unlike the handshake and double-back
     * paths.
     */
    Runnable runnableClose = new Runnable() {
        public void run() {
            if (mtimer!=null){
                mtimer.cancel();
                mtimer=null;
            }
            CsysMess.Bopt.ClearDataList();
            CsysMess.Dm.Online = false;
            for (Activity act : MainActivity.ActList) {
                act.finish();
            }
        }
    };
    /**
     * Ends a scan that has not connected within 10000 ms and shows the bar as idle, so a tap can
     * start a new scan.
     */
    Runnable runnable = new Runnable() {
        public void run() {
            if (scanBle != null) {
                isScan = false;
                scanBle.stopScan();
                pBar.setLoading(false);
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);
        initData();
        // 初始化蓝牙发送控制
        if (CsysMess.Bopt == null) {
            // BleOpt is created once and kept in CsysMess, so later instances reuse it and only
            // add themselves as listeners.
            CsysMess.Bopt = new BleOpt(CsysMess.ManagerBle, CsysMess.Dm);
            CsysMess.Bopt.Listener();
            CsysMess.Bopt.init();
            CsysMess.Bopt.StartWriterThread();
        }
        CsysMess.Bopt.addDeviceCallbackListener(this);
        CsysMess.Bopt.addDeviceOffLineListener(this);
        BluetoothLeServiceManager.getInstance().addBluetoothEventListener(this); // 添加监听

        ButtonListener b=new ButtonListener();
        pBar = findViewById(R.id.pBar);
        pBar.setLoading(true);
         pBar.setOnTouchListener(b);
        // When the link is already up, the broadcast task is scheduled here as well as on status
        // 640; first run after 1000 ms, then every 2000 ms, and the null check keeps it to one
        // timer.
        if (CsysMess.ManagerBle.isConnected() && mtimer == null) {
            mtimer = new Timer();
            mtimer.schedule(new MyTask(), 1000, 2000);// 开始发送广播帧
        }
        MainActivity.ActList.add(this);

    }

    public void initData() {
        // The manager assignment and scanner setup only happen above API 17; otherwise scanBle
        // stays null.
        if (getAndroidSDKVersion() > 17) {
            CsysMess.ManagerBle = BluetoothLeServiceManager.getInstance();
            scanBle = new ScanClass(ConnectActivity.this, new ScanCallback() {
                @Override
                public void onScanBle(BluetoothDevice device, int rssi,
                        byte[] scanRec) {
                    LogUtils.i("搜索到的蓝牙", "deviceName:" + device.getName()
                            + "\n" + "deviceAddress:" + device.getAddress());
                    // Name and address must both be present; each result with the expected name
                    // calls connectDevice, which does nothing while a link exists.
                    if (device.getName() != null && device.getAddress() != null) {

                          if (device.getName().equals("DP680")) {
                            bleAddress = device.getAddress();
                            connectDevice();

                        }
                    }

                }
            });

            // With Bluetooth on, the scan starts now with a 10000 ms stop; otherwise the system
            // enable request is shown and onActivityResult starts the scan.
            if (scanBle.isOpenBle()) {
                isScan = true;
                mHandler.postDelayed(runnable, 10000);
                scanBle.startScan();
            } else {
                // 设备没有开启蓝牙，请求打开蓝牙
                Intent enableBtIntent = new Intent(
                        BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }

        }
    }

    protected void onDestroy() {
        if (scanBle != null && scanBle.isOpenBle()) {
            isScan = false;
            scanBle.stopScan();
            mHandler.removeCallbacks(runnable);
        }
        if (mtimer != null) {
            mtimer.cancel();
            mtimer = null;
        }
        CsysMess.Bopt.removeDeviceCallbackListener(this);
        CsysMess.Bopt.removeDeviceOffLineListener(this);
        BluetoothLeServiceManager.getInstance().removeBluetoothEventListener(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The scan starts for any result code of this request, whether or not Bluetooth was
        // enabled.
        if (requestCode == REQUEST_ENABLE_BT) {
            isScan = true;
            mHandler.postDelayed(runnable, 10000);
            scanBle.startScan();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 按两次才关闭程序
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            // A second back press within 2000 ms of the last hint stops the timer and the scan
            // timeout and finishes all screens with result code 3. Example: presses at 0 and 1500
            // ms close the screens; presses at 0 and 2500 ms show the hint twice.
            if (System.currentTimeMillis() - exitTime > 2000) {
                Toast.makeText(getApplicationContext(), R.string.ExitText,
                        Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {

                if (mtimer != null) {
                    mtimer.cancel();
                    mtimer = null;
                }
                mHandler.removeCallbacks(runnable);
                CsysMess.Bopt.ClearDataList();
                for (Activity act : MainActivity.ActList) {
                    act.setResult(3);
                    act.finish();
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 连接蓝牙
     */
    private void connectDevice() {
        LogUtils.i("*******开始连接ble*******bleAddress：" + bleAddress);
        // Connects only when no link exists, so repeated scan hits for the same name don't start a
        // second connect.
        if (!CsysMess.ManagerBle.isConnected()) {
            CsysMess.ManagerBle.connectBluetooth(bleAddress);
        }
    }

    /**
     * 获取android当前系统的 SDK版本
     */
    public static int getAndroidSDKVersion() {
        // Stays 0 if the SDK string is not numeric, and initData treats 0 as too old to scan.
        int version = 0;
        try {
            version = Integer.valueOf(android.os.Build.VERSION.SDK);
            LogUtils.i("========version:" + version);
        } catch (NumberFormatException e) {
            LogUtils.i(e.toString());
        }
        return version;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops scanning and the broadcast timer while paused; onResume restarts only the scan,
        // and the timer is scheduled again on status 640 or in onCreate.
        isScan = false;
        scanBle.stopScan();
        if (mtimer != null) {
            mtimer.cancel();
            mtimer = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isScan = true;
        // Each resume posts another 10000 ms stop for the new scan.
        mHandler.postDelayed(runnable, 10000);
        scanBle.startScan();

    }

    public void stopTimer() {
        if (timerTask != null) {
            timerTask = null;
        }
    }

    public void pBar_OnClick(View v) {
        LogUtils.i("================重新开始连接BLE蓝牙=================");
        // A tap while loading cancels the scan and its timeout; a tap while idle drops any current
        // link and scans again.
        if (pBar.isLoading()) {
            isScan = false;
            scanBle.stopScan();
            mHandler.removeCallbacks(runnable);
            pBar.setLoading(false);

        } else {
            if (CsysMess.ManagerBle.isConnected()) {
                CsysMess.ManagerBle.disconnectBluetooth(false);
            }
            isScan = true;
            mHandler.postDelayed(runnable, 10000);
            scanBle.startScan();
            pBar.setLoading(true);
        }

    }

    // 设备离线
    public void onDeviceOffLine(Long proId, byte[] writedata) {
        // Only the flag changes; MyTask reads it to decide whether to send the broadcast.
        CsysMess.Dm.Online = false;

    }


    /**
     * Holding the bar posts runnableClose with a 5000 ms delay and releasing cancels it; returning
     * false leaves the touch to the view, so a short press still acts as a click.
     */
    class ButtonListener implements View.OnTouchListener {
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: // 按下
                    closeHandler.postDelayed(runnableClose, 5000);
                    break;
                case MotionEvent.ACTION_UP: // 离开
                    closeHandler.removeCallbacks(runnableClose);
                    break;
            }
            return false;
        }

    }


    // 设备应答处理
    public void onDeviceCallback(Long proId, int err, byte[] data) {
        // The function id is a little-endian short in bytes 10 and 11, reordered for ByteBuffer's
        // big-endian read: data[10]=0x08 and data[11]=0x00 give {0x00, 0x08} and fuId 8. Data
        // shorter than 12 bytes throws.
        byte[] bfuId = { data[11], data[10] };
        ByteBuffer bbuf = ByteBuffer.allocate(2);
        bbuf.put(bfuId);
        bbuf.position(0);
        short fuId = bbuf.getShort();
        // Replies with id 1 or 4 are ignored and leave the broadcast timer running; any other
        // reply stops it.
        if (fuId == 1 || fuId == 4) {
            return;
        }
        if (mtimer != null) {
            mtimer.cancel();
            mtimer = null;
        }
        if (fuId == 3) {
            // An id 3 reply is accepted only when the stored ProId equals this fixed value; the
            // device is then marked online and the preset query starts.
            if (CsysMess.Dm.DevInf.ProId == -16317694) {
                CsysMess.Dm.Online = true;

                sHandler.sendEmptyMessage(1);// 设备参数查询
            }

        } else if (fuId == 8) {
            sHandler.sendEmptyMessage(2);// 查询寄存器地址
        } else {// 发送下一条数据
            sHandler.sendEmptyMessage(3);

        }

    }

    // 蓝牙连接监听
    public void onBluetoothConnectEvent(int status) {
        LogUtils.i("*************蓝牙连接**************" + status);
        // Only status 640 stops the scan and its timeout, enables writing in BleOpt and schedules
        // the broadcast; 66 and 610 only cancel the timer, and 62 only logs.
        switch (status) {
            case 62:
                LogUtils.i("*************蓝牙连接中..**************");

                break;
            case 66:
                LogUtils.i("*************蓝牙连接关闭**************");
                if (mtimer != null) {
                    mtimer.cancel();
                    mtimer = null;
                }

                break;
            case 610:
                LogUtils.i("*************蓝牙连接失败**************");
                if (mtimer != null) {
                    mtimer.cancel();
                    mtimer = null;
                }

                break;
            case 640:
                LogUtils.i("*************蓝牙已连接,可以发送数据**************");
                isScan = false;
                scanBle.stopScan();
                mHandler.removeCallbacks(runnable);
                // 设备已经连接可以发送数据
                CsysMess.Bopt.setEnableWrite(true);
                if (mtimer == null) {
                    mtimer = new Timer();
                    mtimer.schedule(new MyTask(), 1000, 2000);// 开始发送广播帧
                }
                break;

        }
    }

    /**
     * Static, so it holds no activity reference and reaches shared state through CsysMess and
     * mtimer. On a run while offline it clears pending writes, sends one broadcast frame and
     * cancels the timer, so any further broadcast needs a new schedule; while online it does
     * nothing.
     */
    static class MyTask extends TimerTask {

        public void run() {

            if (!CsysMess.Dm.Online) {
                System.out.println("开始发送广播帧");
                byte[] data = SerializeUtil
                        .SeriBroadcast((short) 3);
                CsysMess.Bopt.ClearDataList();
                CsysMess.Bopt.Write(data);// 发送广播帧
                if (mtimer != null) {
                    mtimer.cancel();
                    mtimer = null;
                }

            }
        }

    }

    /**
     * Closes only this screen after stopping the broadcast timer; returning true consumes the long
     * press.
     */
    private class OnLongClickListenerImpl implements View.OnLongClickListener {// 设备连接页面长按关闭页面
        @Override
        public boolean onLongClick(View arg0) {
            if (mtimer != null) {
                mtimer.cancel();
                mtimer = null;
            }
            ConnectActivity.this.finish();
            return true;
        }
    }
}
