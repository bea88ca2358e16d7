/*
 * Holds static state shared by the whole process: machine declaration tables, the current device,
 * BLE helpers and a device id, all null except DevId.
 */
package com.obsarel.dsp;

import com.obsarel.ble.BleOpt;
import com.ralletix.videoglasses.bluetooth.BluetoothLeServiceManager;

import table.DataTable;

public class CsysMess {
	
	/**
	 * Every field is static, so instances hold no state of their own.
	 */
	public CsysMess(){
		
	}
	
	public static DataTable ModuleTable=null;//机器声明表，用于存放所有的机器声明列表
	
	public static DataTable DefaultTable=null;//默认的机器声明表,用于机器无法连接时，用于绘制默认的机器声明
	public static DevMess Dm=null;//用来存放当前连接的机器，如android或者是IOS
	public static BleOpt Bopt=null;
	public static BluetoothLeServiceManager ManagerBle=null;
	public static int   DevId=-16383486;
	
}
