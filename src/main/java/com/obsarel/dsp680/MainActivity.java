/*
 * Runs a control screen for a device reached over Bluetooth LE, driving it through the shared
 * CsysMess state and its Bopt writer. onCreate parses two asset XML files into device state and
 * opens ConnectActivity for a result. On RESULT_OK, handler message 4 repaints the input, preset,
 * mute and Main/Sub controls from that state, registers device callbacks and starts a 6-second
 * heartbeat. Knob turns, single or repeated inc/dec steps, presets, mute and input changes are
 * serialized by SerializeUtil and written only while the device is online. Disconnect events post
 * message 3, which reopens the connect screen unless a connect is already in progress.
 */
package com.obsarel.dsp680;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.obsarel.ble.DeviceCallback;
import com.obsarel.ble.DeviceOffLineListener;
import com.obsarel.dp680.R;
import com.obsarel.dsp.CsysMess;
import com.obsarel.dsp.DeviceUtil;
import com.obsarel.dsp.ProChMode;
import com.obsarel.dsp.SerializeUtil;
import com.obsarel.view.ConnectActivity;
import com.obsarel.view.RotatView;
import com.ralletix.videoglasses.bluetooth.BluetoothEventListener;
import com.ralletix.videoglasses.bluetooth.BluetoothLeServiceManager;
import com.ralletix.videoglasses.bluetooth.BluetoothUtils;
import com.ralletix.videoglasses.hint.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import table.Common;

public class MainActivity extends Activity implements BluetoothEventListener,DeviceCallback,DeviceOffLineListener{

	/**
	 * Passed to startActivityForResult when ConnectActivity is launched; onActivityResult reacts
	 * only to resultCode, not to this code.
	 */
	public static final int REQUEST_ENABLE_BT =1;	//返回蓝牙请求码值
	
	private Intent intent;
	/**
	 * Time of the last back press that showed the exit toast; a second press within 2000 ms of it
	 * exits.
	 */
	private long exitTime=0;	//退出时监听时间
	/**
	 * mtimer repeats inc/dec steps during a long press, mSendtimer is a one-shot delayed gain send
	 * that nulls itself after running, and mOnlinetimer sends the heartbeat.
	 */
	private Timer mtimer,mSendtimer,mOnlinetimer;
	private RotatView knob;
	/**
	 * When true the knob edits the "Sub" gain with a -12..0 range; otherwise it edits "Main" with
	 * a -40..0 range.
	 */
	private boolean Sub=false;
	/**
	 * Tag value of the long-pressed button, added in steps of 0.1 to the knob by each repeated
	 * DecInc call.
	 */
	private int decOrInc=1;	//长按扫描调节音量大小参数
	/**
	 * Set on finger lift so a pending MySendTask skips its send, since onTouch has already sent
	 * the final value.
	 */
	private boolean stop=false;
	/**
	 * Blocks a second ConnectActivity launch while one is open; set before each launch and cleared
	 * in onActivityResult.
	 */
	private boolean isConnecting=false;
	
	public static List<Activity> ActList=new ArrayList<Activity>();	//Activity集合
	
	/**
	 * Built on the main thread, so timer tasks post here to touch views: 1 is one long-press step,
	 * 3 reopens the connect screen, 4 repaints all controls from device state.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				//长按扫描调节音量大小
				DecInc(decOrInc);
				break;
			case 2:
				//长按扫描调节音量大小停止健处理
				  if (mtimer != null) {
					  mtimer.cancel();
					  mtimer=null;
				  }
				break;
			case 3:
				// Disconnect callbacks can arrive several times; only the first one while not
				// connecting starts ConnectActivity, and the Intent is built once and reused.
				if(!isConnecting){
					 isConnecting=true;
					 //掉用蓝牙连接
					if(intent==null){
						 intent=new Intent(MainActivity.this, ConnectActivity.class);
						 intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					 }
					 startActivityForResult(intent, REQUEST_ENABLE_BT);
				}
				break;
			case 4:	
				LogUtils.i("===========开始刷新UI===========");
				Button btn_ac=MainActivity.this.findViewById(R.id.btn_ac);
				Button btn_bt=MainActivity.this.findViewById(R.id.btn_bt);
				//设置输入源切换按钮背景颜色
				if (CsysMess.Dm.InputMode.InMode.Mode==1) {
				    btn_ac.setBackgroundResource(R.drawable.btn_style_normal);
				    btn_bt.setBackgroundResource(R.drawable.btn_style_selected);
				}
				else {
				   btn_ac.setBackgroundResource(R.drawable.btn_style_selected);
				   btn_bt.setBackgroundResource(R.drawable.btn_style_normal);
			    }		
				//给预设按钮赋初值，并设置默认启动预设的背景颜色
				String prefix="btn_";
				// Preset buttons are looked up by name as btn_2 to btn_7, so PresetNames is read
				// at indexes 2 to 7 and the boot preset is highlighted among them.
				for (int i = 2; i < 8; i++) {
					 String name=prefix+i;
					 Button btn=(Button)getViewByName(name);
					 //给预设按钮赋初值
					 btn.setText(CsysMess.Dm.PresetNames[i].trim());
					 //设置默认启动预设的背景颜色
					 if (i==CsysMess.Dm.getBootPreset()) {
					 btn.setBackgroundResource(R.drawable.btn_style_selected);
					 }
					 else {
						 btn.setBackgroundResource(R.drawable.btn_style_normal);
					 }
				}
				//设置主音量按钮初始背景颜色
				Button btn_mute=MainActivity.this.findViewById(R.id.btn_mute);
				if (CsysMess.Dm.GainList.get("Main").Gain.Mute==1) {
					btn_mute.setBackgroundResource(R.drawable.btn_style_mute);
				}
				else {
					btn_mute.setBackgroundResource(R.drawable.btn_style_voice);
				}
				//判断是否存在低音启动
				Set<Entry<String, ProChMode>> chlist=CsysMess.Dm.ChModeList.entrySet();
				Iterator<Entry<String, ProChMode>> iterch=chlist.iterator();
				//经过遍历找到是否存在子音频
				boolean hasSub=false;
				// The Sub control exists only if some channel mode has Speaker 8; without one, Sub
				// is reset so the knob below falls back to Main.
				while (iterch.hasNext()) {
					Map.Entry<String,ProChMode> entry=iterch.next();
					ProChMode chmd=entry.getValue();
					if (chmd.ChMode.Speaker==8) {
						hasSub=true;
						break;
					}
				}
				//不存在子音频
				if (!hasSub) {
					Sub=false;
				}
				//音量切换
				Button btn_main=MainActivity.this.findViewById(R.id.btn_main);
				Button btn_sub=MainActivity.this.findViewById(R.id.btn_sub);
				//Sub
				if (Sub) {
					// Range is set before the value so the stored gain is shown within the scale
					// of the selected channel.
					knob.setMaxValue(0.0f);
					knob.setMinValue(-12.0f);		
					knob.setValue(CsysMess.Dm.GainList.get("Sub").Gain.Value);
					btn_main.setBackgroundResource(R.drawable.btn_style_bass_normal);
					btn_sub.setBackgroundResource(R.drawable.btn_style_bass_selected);
				}
				//Main
				else {
					knob.setMaxValue(0.0f);
					knob.setMinValue(-40.0f);	
					knob.setValue(CsysMess.Dm.GainList.get("Main").Gain.Value);
					btn_main.setBackgroundResource(R.drawable.btn_style_bass_selected);
					btn_sub.setBackgroundResource(R.drawable.btn_style_bass_normal);
				}	
				knob.invalidate();
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(com.obsarel.dsp.R.layout.activity_main);
		
		SetText();		//设置字符
		
		BluetoothLeServiceManager.getInstance().addBluetoothEventListener(this);	//监听蓝牙是否连接状态，断开也会执行这里
		
		//音量调节旋钮
		knob=findViewById(R.id.kob_rotat);
		// Each knob change stores its value at once, but only the first change schedules a send
		// 300 ms later; later changes within that window only update the value, which MySendTask
		// then sends.
		knob.setOnMyValueChanged(new RotatView.MyValueChanged() {
			
			@Override
			public void OnMyValueChanged(View view) {
				if (Sub) {
			         CsysMess.Dm.GainList.get("Sub").Gain.Value=knob.getValue();
			    }
			    else {
			         CsysMess.Dm.GainList.get("Main").Gain.Value=knob.getValue();
					  }
				if(mSendtimer==null){
					mSendtimer = new Timer();
					stop=false;
					mSendtimer.schedule(new MySendTask(), 300);
				}
			}
		});
		
		// Created ahead of time so onLongClick can schedule on it; onLongClick also recreates it
		// after a finger lift has cancelled it.
		mtimer = new Timer();
		//实例化btn_inc和btn_dec的监听事件
		ButtonListener b=new ButtonListener();
		//按钮高低音调节
		Button btn_inc=findViewById(R.id.btn_inc);
		Button btn_dec=findViewById(R.id.btn_dec);
		btn_inc.setOnLongClickListener(b);	//长按
		btn_dec.setOnLongClickListener(b);
		btn_inc.setOnClickListener(b);
		btn_inc.setOnTouchListener(b);
		btn_dec.setOnClickListener(b);
		btn_dec.setOnTouchListener(b);
		//手指滑动，拨动旋转音量调节
		knob.setOnTouchListener(b);
		
		// Placeholder shown until message 4 loads the stored gain after a successful connect.
		knob.setValue(-6.0f);	//初始显示值
		
		// A parse failure is only printed; startup still goes on to the connect screen.
		try {
			//解析moudeid.xml
			InputStream inStream=this.getResources().getAssets().open("moudeid.xml");
			CsysMess.ModuleTable=Common.readXmlToTable(inStream);		
			//解析defaultpar.xml
			InputStream inStream2=this.getResources().getAssets().open("defaultpar.xml");
			CsysMess.DefaultTable=Common.readXmlToTable(inStream2);	//参数数据
			
			//初始化CsysMess.Dm
			CsysMess.Dm=DeviceUtil.InitDevMess(CsysMess.ModuleTable,CsysMess.DefaultTable);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
		
		 //掉用蓝牙连接
		isConnecting=true;
		 intent=new Intent(MainActivity.this, ConnectActivity.class);
		 intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	 // Launches the connect screen on every start; the result decides whether to repaint, quit or
	 // mark the device offline.
	 startActivityForResult(intent, REQUEST_ENABLE_BT);
	}
	
	//设置字符
	private void SetText(){
		TextView input=findViewById(R.id.txt_input);
		TextView preset=findViewById(R.id.txt_preset);
		Button btn_main=findViewById(R.id.btn_main);
		Button btn_sub=findViewById(R.id.btn_sub);
		
		input.setText(R.string.InSourceText);
		preset.setText(R.string.PresetsText);
		btn_main.setText(R.string.VolumeText);
		btn_sub.setText(R.string.SubText);
	}
	
	@Override
	protected void onDestroy() {
		//移除service监听器
		CsysMess.Bopt.RemoveListener();
		CsysMess.Bopt.removeDeviceCallbackListener(this);
		CsysMess.Bopt.removeDeviceOffLineListener(this);
		CsysMess.Bopt.ShutDown();
		CsysMess.ManagerBle.disconnectBluetooth(true);
		if(mtimer != null)
			mtimer.cancel();
		mtimer = null;
		if(mSendtimer != null){
			mSendtimer.cancel();
			mSendtimer=null;
		}
		if(mOnlinetimer!=null){
			mOnlinetimer.cancel();
			mOnlinetimer=null;
		}
		super.onDestroy();
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode==KeyEvent.KEYCODE_BACK&&event.getAction()==KeyEvent.ACTION_DOWN) {
			// The first back press shows a toast and starts a 2-second window; a press inside it
			// finishes and ends the process.
			if ((System.currentTimeMillis()-exitTime)>2000) {
				Toast.makeText(getApplicationContext(), R.string.ExitText, Toast.LENGTH_SHORT).show();
				exitTime=System.currentTimeMillis();
			}
			else {
			 finish();
				System.exit(0);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	//Intent
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		isConnecting=false;
		// On success the UI is repainted, device callbacks are registered and a heartbeat starts
		// after 6000 ms and repeats every 6000 ms, created only if none is running.
		if(resultCode==RESULT_OK){
		mHandler.sendEmptyMessage(4);
		CsysMess.Bopt.addDeviceCallbackListener(this);
		CsysMess.Bopt.addDeviceOffLineListener(this);
		//心跳包
		if(mOnlinetimer==null){
			mOnlinetimer = new Timer();
			mOnlinetimer.schedule(new MyOnlineTask(), 6000,6000);
			}
		}
		else if (resultCode==3) {
			finish();
			System.exit(0);
		}
		else {
			CsysMess.Dm.Online=false;
		}
	}
		
	//根据控件名获取View
	private View getViewByName(String name){
		// Resolves an id from its resource name at run time so numbered buttons can be reached in
		// a loop.
		return this.findViewById(this.getResources().getIdentifier(name, "id", this.getPackageName()));
	}
	
	//AC/BT
	public void input_OnClick(View v){
		Log.i("MainActivity", "================切换输入源=================");
		// Tag "1" selects mode 1 and returns early if it is already set; any other tag selects
		// mode 0 and is sent even when unchanged.
		int id=Integer.parseInt(v.getTag().toString());
		if (id==1) {
			if (CsysMess.Dm.InputMode.InMode.Mode==1) {
				return;
			}
			CsysMess.Dm.InputMode.InMode.Mode=1;
			byte[] data=SerializeUtil.SeriInputMode(CsysMess.Dm,0,(short)26);
			if(CsysMess.Dm.Online&&CsysMess.Bopt!=null)	  
				CsysMess.Bopt.Write(data);
		}
		else {
			CsysMess.Dm.InputMode.InMode.Mode=0;
			byte[] data=SerializeUtil.SeriInputMode(CsysMess.Dm,0,(short)26);
			if(CsysMess.Dm.Online&&CsysMess.Bopt!=null)  
				CsysMess.Bopt.Write(data);
		    }
		//设置按钮的背景颜色
		Button btn_ac=findViewById(R.id.btn_ac);
		Button btn_bt=findViewById(R.id.btn_bt);
		// Mode 1 highlights btn_bt and mode 0 highlights btn_ac, matching the repaint in message
		// 4.
		if (CsysMess.Dm.InputMode.InMode.Mode==1) {
			
		    btn_ac.setBackgroundResource(R.drawable.btn_style_normal);
		    btn_bt.setBackgroundResource(R.drawable.btn_style_selected);
		}
		else {
		   btn_ac.setBackgroundResource(R.drawable.btn_style_selected);
		   btn_bt.setBackgroundResource(R.drawable.btn_style_normal);
		    }		
	}
	
	//预设
	public void preset_OnClick(View v){
		// The tagged preset becomes the boot preset only if it is one of buttons 2 to 7, but the
		// preset call is sent for any tag.
		int id=Integer.parseInt(v.getTag().toString());
		String prefix="btn_";
		for (int i = 2; i < 8; i++) {
			 String name=prefix+i;
			 Button btn=(Button)getViewByName(name);
			 if (i==id) {
				 CsysMess.Dm.setBootPreset(id);
				 btn.setBackgroundResource(R.drawable.btn_style_selected);
			 }
			 else {
				 btn.setBackgroundResource(R.drawable.btn_style_normal);
			 }
		}
		//发送预设调用
		byte[] data=SerializeUtil.SeriCallPreset(CsysMess.Dm, id,(short)10);
		  if(CsysMess.Dm.Online)  
		  CsysMess.Bopt.Write(data);	
	}
	
	//静音
	public void mute_OnClick(View v){
		   // Toggles Main mute between 1 and 0 and sends the whole Main gain entry, so the current
		   // Main level goes out with it.
		   if (CsysMess.Dm.GainList.get("Main").Gain.Mute==1) {
			   //关闭静音
			   CsysMess.Dm.GainList.get("Main").Gain.Mute=0;
			   v.setBackgroundResource(R.drawable.btn_style_voice);
		   }
		   else {
			   //开启静音
			   CsysMess.Dm.GainList.get("Main").Gain.Mute=1;
			   v.setBackgroundResource(R.drawable.btn_style_mute);
		   }
		   //发送静音请求
		   byte[] data=SerializeUtil.SeriGain(CsysMess.Dm, CsysMess.Dm.GainList.get("Main"),(short)26);
		   if(CsysMess.Dm.Online)
		    CsysMess.Bopt.Write(data);
	}
	
	//Main Sub
	public void mainSub_OnClick(View v){
		String key=v.getTag().toString();
		Button btn_main=findViewById(R.id.btn_main);
		Button btn_sub=findViewById(R.id.btn_sub);
	
        //判断是否存在低音启动
		Set<Entry<String, ProChMode>> chlist=CsysMess.Dm.ChModeList.entrySet();
		Iterator<Entry<String, ProChMode>> iterch=chlist.iterator();
		//经过遍历找到是否存在子音频
		boolean hasSub=false;
		while (iterch.hasNext()) {
			Map.Entry<String,ProChMode> entry=iterch.next();
			ProChMode chmd=entry.getValue();
			if (chmd.ChMode.Speaker==8) {
				hasSub=true;
				break;
			}
		}
		//不存在子音频，无法调低音
		if (!hasSub&&key.equals("Sub")) {
			//Toast提示无法低音
			Toast.makeText(getApplicationContext(), this.getResources().getString(R.string.NoSubText), Toast.LENGTH_SHORT).show();
		}
		else {
		//存在子音频，可以切换
		   Sub=key.equals("Sub");
		   if (Sub) {
			//设置Sub按钮显示范围
			knob.setMaxValue(0.0f);
			knob.setMinValue(-12.0f);		
			knob.setValue(CsysMess.Dm.GainList.get("Sub").Gain.Value);
			btn_main.setBackgroundResource(R.drawable.btn_style_bass_normal);
			   btn_sub.setBackgroundResource(R.drawable.btn_style_bass_selected);
		    }
		   else {
			knob.setMaxValue(0.0f);
			knob.setMinValue(-40.0f);	
			knob.setValue(CsysMess.Dm.GainList.get("Main").Gain.Value);
			btn_main.setBackgroundResource(R.drawable.btn_style_bass_selected);
			   btn_sub.setBackgroundResource(R.drawable.btn_style_bass_normal);
				}	
		   knob.invalidate();
		}
		
	}
	
	/**
	 * Shared by btn_inc, btn_dec and the knob; each button's numeric tag is the step direction
	 * passed to DecInc.
	 */
	class ButtonListener implements View.OnClickListener, View.OnTouchListener, View.OnLongClickListener {

		@Override
		public void onClick(View v) {
			int id = Integer.parseInt(v.getTag().toString());
			DecInc(id);
		}

		@Override
		public boolean onLongClick(View v) {
			// Returning true consumes the long press, so no extra onClick step follows. Steps
			// repeat every 100 ms after a 100 ms delay, and one gain send is scheduled after 300
			// ms.
			int id = Integer.parseInt(v.getTag().toString());
			decOrInc=id;
			if(mtimer==null)
				mtimer = new Timer();
			mtimer.schedule(new MyTask(), 100,100);
			stop=false;
			if(mSendtimer==null){
				mSendtimer = new Timer();
				mSendtimer.schedule(new MySendTask(), 300);
			}
			return true;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returns false so the views still handle the event themselves, which keeps click,
			// long-click and knob dragging working.
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				//停止长按定时器
				if(mtimer!=null){
					mtimer.cancel();
					mtimer=null;
				}
				if(mSendtimer!=null){
					mSendtimer.cancel();
					mSendtimer=null;
				}	
				stop=true;
				// Pending queued data is cleared before the final value is written, so only the
				// gain at release is sent.
				CsysMess.Bopt.ClearDataList();
				//监听松开停下来之后,发送一条音的设备数据.
				if (Sub) {
			         CsysMess.Dm.GainList.get("Sub").Gain.Value=knob.getValue();
			         byte[] data=SerializeUtil.SeriGain(CsysMess.Dm, CsysMess.Dm.GainList.get("Sub"),(short)26);
					  if(CsysMess.Dm.Online)
					   CsysMess.Bopt.Write(data);
			    }
			    else {
			         CsysMess.Dm.GainList.get("Main").Gain.Value=knob.getValue();
					 byte[] data=SerializeUtil.SeriGain(CsysMess.Dm, CsysMess.Dm.GainList.get("Main"),(short)26);
					 if(CsysMess.Dm.Online)
					  CsysMess.Bopt.Write(data);
					  }
				break;
			default:
				break;
			}
			
			return false;
		}

	}

	/**
	 * Runs on a timer thread, so it only posts message 1 and DecInc runs on the main thread.
	 */
	private class MyTask extends TimerTask {
		@Override
		public void run() {
			mHandler.sendEmptyMessage(1);
		}

	}
	
	private class MySendTask extends TimerTask{

		@Override
		public void run() {
			LogUtils.v("TimerSend","***********TimerSend**********");
			 // Skipped once the finger has lifted, because onTouch has already sent the final
			 // gain.
			 if(!stop){
			CsysMess.Bopt.ClearDataList();
			if (Sub) {
			         byte[] data=SerializeUtil.SeriGain(CsysMess.Dm, CsysMess.Dm.GainList.get("Sub"),(short)26);
			         if(CsysMess.Dm.Online)
			         CsysMess.Bopt.Write(data);
			    }
			    else {
			         byte[] data=SerializeUtil.SeriGain(CsysMess.Dm, CsysMess.Dm.GainList.get("Main"),(short)26);
			         if(CsysMess.Dm.Online)
					 CsysMess.Bopt.Write(data);
					  }
			 }
			 // The one-shot timer cancels itself and clears the field so the next knob change or
			 // long press can schedule a new send.
			 if(mSendtimer != null){
					mSendtimer.cancel();
					mSendtimer=null;
				}	
		}
		
	}
	
	//判断左右键是增还是减
	private void DecInc(int id){
		// Example: a knob at -6.0 with tag 1 gives about -5.9 before rounding. At 0.0 with tag 1,
		// 0.1 clamps back to 0.0, equals the current value and sends nothing.
		float temp=knob.getValue()+id*0.1f;
		if (temp>knob.getMaxValue()) {
			temp=knob.getMaxValue();
		}
		if (temp<knob.getMinValue()) {
			temp=knob.getMinValue();
		}
		//设置一位小数点，四舍五入
		temp=new BigDecimal(temp).setScale(1,BigDecimal.ROUND_HALF_UP).floatValue();
		if (temp!=knob.getValue()) {
			knob.setValue(temp);
			knob.invalidate();
			
			//发送新的音量值给BLE
			if (Sub) {
		         CsysMess.Dm.GainList.get("Sub").Gain.Value=knob.getValue();
		         byte[] data=SerializeUtil.SeriGain(CsysMess.Dm, CsysMess.Dm.GainList.get("Sub"),(short)26);
		         if(CsysMess.Dm.Online)
				  CsysMess.Bopt.Write(data);
		    }
		    else {
		         CsysMess.Dm.GainList.get("Main").Gain.Value=knob.getValue();
		         byte[] data=SerializeUtil.SeriGain(CsysMess.Dm, CsysMess.Dm.GainList.get("Main"),(short)26);
		         if(CsysMess.Dm.Online)
				  CsysMess.Bopt.Write(data);
				  }
		}
	}
	
	@Override
	public void onDeviceCallback(Long proId, int err, byte[] data) {
		//如果结果不为0，表示设置错误
		if(err>0){
			LogUtils.i("ACK 错误:"+BluetoothUtils.byteArray2HexStr(data));
			Toast.makeText(getApplicationContext(), "ack err,code:"+err, Toast.LENGTH_SHORT).show();
		}
		
	}
	
	//没有数据包的线程，检测是否在线
	private class MyOnlineTask extends TimerTask{

		@Override
		public void run() {
			// The heartbeat goes out only when the writer's queue is empty, so it never queues
			// behind real commands.
			if(CsysMess.Bopt.queue.size()<=0){
				byte[] data=SerializeUtil.SeriOnlineTest(CsysMess.Dm,(short)4);
				  if(CsysMess.Dm.Online)
				  CsysMess.Bopt.Write(data);
			}
			
		}
		
	}

	@Override
	public void onDeviceOffLine(Long proId, byte[] writedata) {
		//断开连接，返回连接页面
		mHandler.sendEmptyMessage(3);
		if(mOnlinetimer!=null){
			mOnlinetimer.cancel();
			mOnlinetimer=null;
		}
		LogUtils.i("哎呀，他大爷的，断线了，这个数据发不出去了:"+BluetoothUtils.byteArray2HexStr(writedata));
	}

	@Override
	public void onBluetoothConnectEvent(int status) {
		// Statuses 66 and 610 both mark the device offline, stop the heartbeat and reopen the
		// connect screen; all other statuses are ignored.
		switch (status) {
		case 66:
		case 610:
			CsysMess.Dm.Online=false;
			if(mOnlinetimer!=null){
				mOnlinetimer.cancel();
				mOnlinetimer=null;
			}
			mHandler.sendEmptyMessage(3);
			break;
		}
	}
	
	
	
}
