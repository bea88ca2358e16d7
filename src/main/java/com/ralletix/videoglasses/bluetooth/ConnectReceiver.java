/*
 * Broadcast entry point that turns three intents into manager calls: the app's connection-status
 * broadcast, the system adapter on/off broadcast and the app's incoming-data broadcast. Status
 * codes go to triggerStatusChanged, and data bytes go to readBluetoothData.
 */
package com.ralletix.videoglasses.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralletix.videoglasses.hint.LogUtils;

public class ConnectReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String StrAction = intent.getAction();

        if (StrAction.equals("com.ralletix.videoglasses.action.connectstatus.changed")) {
            // 700 is used when the extra is missing; the value is passed on unchanged.
            int state = intent.getIntExtra("com.ralletix.videoglasses.action.EXTRA_STATE",
                    700);

            handleBluetoothConnectStatus(state);
        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(StrAction)) {// 系统蓝牙连接状态改变
            final int status = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);

            // Adapter off and on become statuses 66 and 67 on the same listener path as link
            // states; the turning-on and turning-off states are ignored.
            if (status == BluetoothAdapter.STATE_OFF) {
                LogUtils.d("ble", "bluetooth is closed!");
                handleBluetoothConnectStatus(66);
            } else if (status == BluetoothAdapter.STATE_ON) {
                LogUtils.d("ble", "bluetooth is opend!");
                handleBluetoothConnectStatus(67);
            }
        } else if ("com.ralletix.videoglasses.action.ACTION_DATA_INITIATIVE".equals(StrAction)) { // 蓝牙反馈数据
            // The array is forwarded even when the extra is absent.
            byte[] data = intent.getByteArrayExtra("com.ralletix.videoglasses.action.EXTRA_DATA");
            handleBluetoothReceiveData(data);
        }
    }

    private void handleBluetoothConnectStatus(int status) {
        BluetoothLeServiceManager.getInstance().triggerStatusChanged(status);
    }

    private void handleBluetoothReceiveData(byte[] source) {
        BluetoothLeServiceManager.getInstance().readBluetoothData(source);
    }
}
