/*
 * Keeps Bluetooth LE GATT connections to the sensors listed under "BleAddresses" in the "GLOBAL"
 * preferences. It turns their data notifications and history indications into AQXCondition and
 * AQXHistory records, saves them through AirPlanDatabaseHelper, and broadcasts updates and
 * notifications. onStartCommand registers the receivers, starts the upload loop mSendLog and the
 * event refresh loop on mLogHandler, and posts checkBLEDevices, which reschedules itself and leads
 * each sensor through connection, service discovery, ReadInitDataRunnable and history download.
 * Nearly all work runs as Runnables posted to the static mHandler, sharing address-keyed maps such
 * as mMapBluetoothGatts. Each sensor's "connect" and "bind" preferences decide whether it is kept
 * connected or closed.
 */
package com.evtavo.airmentor.service;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import com.acer.aop.exception.AcerCloudIllegalArgumentException;
import com.acer.aop.exception.AcerCloudIllegalStateException;
import com.acer.aop.serviceclient.CcdiClient;
import com.evtavo.airmentor.HomeActivity;
import com.evtavo.airmentor.R;
import com.evtavo.airmentor.database.AirPlanDatabase;
import com.evtavo.airmentor.database.AirPlanDatabaseHelper;
import com.evtavo.airmentor.server.AirPlanServer;
import com.evtavo.airmentor.util.GeoService;
import com.evtavo.airmentor.util.ScanRecord;
import com.evtavo.airmentor.util.Utils;
import com.evtavo.byoc.BYOC;
import com.evtavo.byoc.BYOCDataTask;
import com.evtavo.data.provider.AQXCondition;
import com.evtavo.data.provider.AQXEvent;
import com.evtavo.data.provider.AQXHistory;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance serves every sensor. onCreate builds the CcdiClient, onBind only makes sure
 * mContext and mHandler exist, and onStartCommand must run before any receiver, timer or
 * connection exists; onDestroy undoes that setup in its own order.
 */
public class AirPlanService extends Service{
	private final static String TAG = "AirPlanService";
	private static final Logger LOG = LoggerFactory.getLogger(AirPlanService.class);
	/**
	 * Notification id of the ongoing foreground notification; per-sensor notifications take the
	 * ids above it, 100000 for the first address that gets one, 100001 for the second and so on.
	 */
	private final static int SERVICE_INSTANCE_NOTIFICATION = 99999;
	/**
	 * Passed as the autoConnect argument of connectGatt in ConnectRunnable, and copied into
	 * startDiscovery in onStartCommand, so the first sensor check is posted whenever an adapter
	 * exists.
	 */
	private final static boolean AUTO_CONNECT = true;
	/**
	 * 600000 ms. mSendLog waits this long after a batch of fewer than 30 rows or after any failed
	 * query, request or reply, and runs again at once after a committed batch.
	 */
	private final static long REPORT_PERIOD = 10 * 60 * 1000;
	private final static  int CONNECT_METHOD = 0;
	/** Signature permission of the manifest: only this app's own broadcasts reach mBroadcastReceiver. */
	private final static String COMMAND_PERMISSION = "com.evtavo.airmentor.permission.SERVICE_COMMAND";

	/**
	 * Looked up once in mSendLog and reused afterwards; it is written into every uploaded event
	 * row as "userDevice".
	 */
	private static String ANDROID_ID = null;
	private static final long RE_SCAN_PERIOD_LONG = 10*60*1000;
	private static final long RE_SCAN_PERIOD_SHORT = 20*1000;
	/**
	 * 180000 ms; the next sensor check after a pass that started at least one connection, and
	 * after any disconnect or failed connection state.
	 */
	private static final long RE_SCAN_PERIOD = 3*60*1000;
	/**
	 * After the adapter reports it is on, the sensor check waits 10 s instead of running at once.
	 */
	private static final long TIMEOUT_WAIT_AFTER_BLE_ON = 10*1000L;
	/**
	 * Zero delay, yet postDelayed still queues the next GattQueue on the looper instead of running
	 * it inside the GATT callback that called commandDone.
	 */
	private static final long DELAY_GATT_COMMAND = 0;
	/**
	 * 10 s wait before a reconnect after a failed connection or discovery, and before the sensor
	 * check that follows a status of 133.
	 */
	private static final long DELAY_GATT_RETRY = 10*1000L;
	/**
	 * 600000 ms; shared by the sensor check after a pass that started no connection and by the
	 * mRefreshEventPerformance loop.
	 */
	private static final long EVENT_REFRESH_PERIOD = 10*60*1000L;
	/**
	 * 300 ms between a reported connection and the call to discoverServices.
	 */
	private static final long DELAY_RISCOVER = 300L;
	/**
	 * 2 s between a successful service discovery and ReadInitDataRunnable, which sends the sensor
	 * its settings and starts the reads.
	 */
	private static final long DELAY_INIT_DATA = 2*1000L;
	
	/**
	 * Static and public, so other classes can read the latest live reading of each sensor by
	 * address; RunnableWriteLog puts an entry for each live reading and the first onStartCommand
	 * empties it.
	 */
	public static Map<String,AQXCondition> MAC_AQX_CONDITION =  new HashMap<String,AQXCondition>();
	private BluetoothManager mBluetoothManager = null;
	/**
	 * Set in onStartCommand; showDeviceNotification returns without doing anything while it is
	 * still null.
	 */
	private NotificationManager mNotificationManager = null;
	
	/**
	 * Static main-looper handler on which this class posts its Runnables, GATT request queues and
	 * checks; null until onBind or the first onStartCommand creates it, and the first
	 * onStartCommand replaces any handler onBind made.
	 */
	private static Handler mHandler = null;
	/**
	 * Logcat tag of the upload loop mSendLog and of setSendLogTimer.
	 */
	private static String LOG_TAG = "SendLog2Server";
	
	/**
	 * Holds the last toast so that the next call cancels it before showing a new one, instead of
	 * letting toasts pile up.
	 */
	private Toast mToast = null;
	
	/**
	 * Returns null before the service has been bound or started once, so callers must check the
	 * result.
	 */
	public static Handler getServiceHandler() {
		return mHandler;
	}
	
	/**
	 * Always logs; shows a short toast only when Utils.SERVICE_SILENT_MODE is false. It reads
	 * mContext, which onCreate sets before onBind can call this.
	 */
	private void showToastText(String text) {
		Log.d(TAG, text);
		if (Utils.SERVICE_SILENT_MODE == false) {
            if(mToast != null) {
            	mToast.cancel();
            }
            mToast = Toast.makeText(mContext, text, Toast.LENGTH_SHORT);
            mToast.show();
		}
	}
	
	/**
	 * Local binder: getService hands the bound client this service object itself, so the client
	 * calls public methods such as setNotification directly.
	 */
	public class AirPlanBinder extends Binder{
		public AirPlanService getService(){
			return AirPlanService.this;
		}
	}
	
	/**
	 * Only fills mContext and mHandler when they are still null. A client that binds without
	 * starting the service gets the binder but no receivers, sensor checks or uploads, which only
	 * onStartCommand sets up. rebindAvailable is fixed to true, so each bind returns a new
	 * AirPlanBinder.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		showLog("AirPlanService: onBind" + Utils.getPIDTID());
		showToastText("Service onBind");
		IBinder result = null;
		boolean rebindAvailable = true;
		
		if (this.mContext == null) {
			this.mContext = getApplicationContext();
		}
		
		if (this.mHandler == null) {
			this.mHandler = new Handler(this.getMainLooper());
		}
		
		if (rebindAvailable == false)
			result = null;
		else
			result = new AirPlanBinder();
		return result;
	}
	
	private Context mContext = null;

	/**
	 * The first call sets up everything; mLogHandler marks that it has run, and later calls only
	 * post a sensor check. START_STICKY asks the system to recreate the service after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Context, notification manager and vibrator are fetched again on every call, before the
		// early return, so they are set even when an earlier call did the setup.
		mContext =  getApplicationContext();
		mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		mVibrator = (Vibrator) this.getApplication().getSystemService(VIBRATOR_SERVICE);
		showLog("AirPlanService: onStartCommand" + Utils.getPIDTID());
		if (mLogHandler != null) {	// started before: its handlers, loops and receivers run on; check the sensors now
			mHandler.post(mCheckBLEDevicesRunnable);
			return START_STICKY;
		}
		// From here on the code runs only on the first start of this instance.
		mHandler = new Handler(this.getMainLooper());

		mLogHandler = new Handler(this.getMainLooper());
	    // The debug marker file and the GATT log both live at the root of external storage.
	    Utils.applicationPath = Environment.getExternalStorageDirectory();
	    
	    Utils.applicationDebug = false;
	    // Utils.applicationDebug is true only if the debug marker file exists there when the
	    // service first starts; it is not checked again later.
	    File fileDebug = new File (Utils.applicationPath, "AirMentor.debug");
	    if (fileDebug.exists() == true) {
	    	Utils.applicationDebug = true;
	    }
	    
		// One GATT log file per service start, named "Gatt_" plus the start time in yyyyMMddHHmmss
		// form; writeGAPPLog appends to it.
		SimpleDateFormat sdfDate = new SimpleDateFormat( "yyyyMMddHHmmss" );
		Date now = new Date();
	    mLogFile = new File (Utils.applicationPath, "Gatt_"+ sdfDate.format(now) + ".log" );
	    
		mBluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
		String errorText = mContext.getResources().getString(R.string.setting_toast_no_ble);
		boolean startDiscovery = AUTO_CONNECT;
		// With no BluetoothManager or adapter the service sets up nothing more and registers no
		// receivers, which is why onDestroy checks mReceiversRegistered. A disabled adapter is
		// only logged and setup goes on.
		if (mBluetoothManager != null) {
			BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
			if (bluetoothAdapter != null) {
				boolean enabled = bluetoothAdapter.isEnabled();
				if (enabled == false) {
					showLog("bluetoothAdapter disabled");
				}
				AirPlanDatabase database = new AirPlanDatabase(mContext);
				// Both loops start at once on mLogHandler and reschedule themselves: mSendLog
				// through setSendLogTimer, mRefreshEventPerformance every 10 minutes.
				mLogHandler.post(mSendLog);
				mLogHandler.post(mRefreshEventPerformance);
				// Watches adapter on and off transitions; see mBluetoothAdaptorReceiver.
				IntentFilter filter = new  IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
				registerReceiver(mBluetoothAdaptorReceiver,filter);
				
				// Each command action gets its own filter but the same receiver, whose onReceive
				// picks a branch by action. Every registration requires the sender to hold
				// COMMAND_PERMISSION.
				filter = new IntentFilter("com.evtavo.planair.service.terminate");
				registerReceiver(mBroadcastReceiver,filter,COMMAND_PERMISSION,null);
				filter = new IntentFilter("com.evtavo.planair.device.binddingchanged");
				registerReceiver(mBroadcastReceiver,filter,COMMAND_PERMISSION,null);
				filter = new IntentFilter("com.evtavo.planair.device.reqfirewareupgrade");
				registerReceiver(mBroadcastReceiver,filter,COMMAND_PERMISSION,null);
				filter = new IntentFilter("com.evtavo.planair.device.reqfirewareupgrade.abord");
				registerReceiver(mBroadcastReceiver,filter,COMMAND_PERMISSION,null);
				filter = new IntentFilter("com.evtavo.planair.device.reqfirewareupgrade.status");
				registerReceiver(mBroadcastReceiver,filter,COMMAND_PERMISSION,null);
				filter = new IntentFilter("com.evtavo.planair.device.regaqxupdate");
				registerReceiver(mBroadcastReceiver,filter,COMMAND_PERMISSION,null);
				filter = new IntentFilter("com.evtavo.planair.device.reference.power");
				registerReceiver(mBroadcastReceiver,filter,COMMAND_PERMISSION,null);
				filter = new IntentFilter("com.evtavo.planair.device.reqaqxdetect");
				registerReceiver(mBroadcastReceiver,filter,COMMAND_PERMISSION,null);
				filter = new IntentFilter("com.evtavo.planair.device.reference.light");
				registerReceiver(mBroadcastReceiver,filter,COMMAND_PERMISSION,null);
				filter = new IntentFilter("com.evtavo.planair.device.reference.soundnotification");
				registerReceiver(mBroadcastReceiver,filter,COMMAND_PERMISSION,null);
				filter = new IntentFilter("com.evtavo.planair.device.reqco2calibration");
				registerReceiver(mBroadcastReceiver,filter,COMMAND_PERMISSION,null);
				filter = new IntentFilter("com.evtavo.planair.service.gethistory");
				registerReceiver(mBroadcastReceiver,filter,COMMAND_PERMISSION,null);
				filter = new IntentFilter("com.evtavo.planair.device.aqxnotification");
				registerReceiver(mBroadcastReceiver,filter,COMMAND_PERMISSION,null);
				filter = new IntentFilter("com.evtavo.planair.device.reference.sleepMode");
				registerReceiver(mBroadcastReceiver,filter,COMMAND_PERMISSION,null);
				filter = new IntentFilter("com.evtavo.planair.server.check");
				registerReceiver(mBroadcastReceiver,filter,COMMAND_PERMISSION,null);
				filter = new IntentFilter("com.evtavo.planair.cht.proxy.change");
				registerReceiver(mBroadcastReceiver,filter,COMMAND_PERMISSION,null);
				// Lets onDestroy unregister only when registration happened; unregisterReceiver
				// throws for a receiver that was never registered.
				mReceiversRegistered = true;
				
				// Initial value of the live-notification setting; ReadInitDataRunnable sends it to
				// each sensor, and the aqxnotification command replaces it.
				realtimeNotify = this.getSharedPreferences("GLOBAL", Context.MODE_MULTI_PROCESS)
					.getBoolean("realtimeNotify", false);
				
				// Sends at start the same broadcast that the server.check command answers with; a
				// failure is only printed.
				try {
		    		Intent i = new Intent("com.evtavo.planair.server.check.aqk");
		    		this.sendBroadcast(i);
				    }
				    catch (Exception ex) {
				    	ex.printStackTrace();
				}
				
				// The static map can still hold readings from an earlier instance in the same
				// process, so it is emptied on the first start.
				if (MAC_AQX_CONDITION != null) {
					MAC_AQX_CONDITION.clear();
				}
				
				// The SDK is initialised only when checkAOPPermission passes. mProcessSDKInit
				// keeps a second initSDK from starting while one is pending, and the listener
				// clears it whatever the result. Result 0 marks the SDK ready and starts the
				// history upload in processBYOCHistory; thrown SDK exceptions are only printed.
				if (checkAOPPermission() == true) {
		    		try {
		    			String aopAppTitle = getString(R.string.aop_app_title_id);
		    			Log.i("AOP_TAG","BYOC:initSDK->" +aopAppTitle);
		    			if (mProcessSDKInit == false) {
		    				mProcessSDKInit = true;
							mCcdiClient.initSDK(new CcdiClient.OnSDKInitListener() {
								@Override
					            public void onResult(int result) {
									Log.i("AOP_TAG","BYOC:initSDK-onResult:" + String.valueOf(result));
									if (result == 0) {
										mIsSDKInit = true;
										processBYOCHistory();
									} 
									mProcessSDKInit = false;
								}
								
							},false);
			    		}
					} catch (AcerCloudIllegalArgumentException e) {
						e.printStackTrace();
					} catch (AcerCloudIllegalStateException e) {
						e.printStackTrace();
					}
		    	}
				// Posted rather than called, so the first check runs after onStartCommand has
				// returned.
				if (startDiscovery == true) {
					mHandler.post(new Runnable(){
						public void run() {
							checkBLEDevices();
						}
					});
				}
			}
		}
        return START_STICKY;
	}
	
	/**
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		// The CcdiClient is created once per service instance here and released with deInitSDK in
		// onDestroy.
		super.onCreate();
		this.showLog("AirPlanService: onCreate" + Utils.getPIDTID());
		this.mContext = this.getApplicationContext();
		
		 mCcdiClient = new CcdiClient(this.getApplicationContext()); 
	}
	
	/**
	 * Tear-down order: close every connection, drop the receivers and pending work, announce the
	 * destroy unless a terminate command asked for it, and finally release the SDK.
	 */
	@Override
	public void onDestroy() {
		this.showLog("AirPlanService: onDestroy" + Utils.getPIDTID());
		// Runs before anything else, while mMapBluetoothGatts still holds the clients, and leaves
		// that map empty.
		clearGattClient();

		if (mReceiversRegistered == true) {	// not when there was no Bluetooth adapter, or only bound
			unregisterReceiver(mBluetoothAdaptorReceiver);
			unregisterReceiver(mBroadcastReceiver);
		}
		
		// mLogHandler is non-null only after the first onStartCommand, so the upload loops and
		// everything still pending on mHandler are removed only for a started service.
		if (mLogHandler != null) {
			mLogHandler.removeCallbacks(mSendLog);
			mLogHandler.removeCallbacks(mRefreshEventPerformance);
			mLogHandler.removeCallbacks(mGetHistory);
			mHandler.removeCallbacksAndMessages(null);	// its sensor checks and scans would go on connecting
		}
		
		// autoRestartService stays true unless the terminate command came in, so only a destroy
		// that was not requested sends the SERVER_DESTROY broadcast.
		if (autoRestartService == true) {
			
		    try {
		    	Intent intent = new Intent();
		        intent.setAction("com.coasia.airmentor.service.SERVER_DESTROY");
		        this.sendBroadcast(intent);
		    }
		    catch (Exception ex) {
		    	Log.e(TAG,ex.toString());
		    	ex.printStackTrace();
		    }
		}
		
		if (mMapBluetoothGatts != null) {
			Iterator<Map.Entry<String,BluetoothGatt>> entries = mMapBluetoothGatts.entrySet().iterator();
			while(entries.hasNext() == true) {
				Map.Entry<String,BluetoothGatt> item = entries.next();
				item.getValue().close();
				item.getValue().disconnect();
			}
		}
		// The SDK flags are reset with deInitSDK, so a new instance begins initialisation from
		// scratch; a failing deInitSDK is only printed.
		try {
			mCcdiClient.deInitSDK();
			mIsSDKInit = false;
			mProcessSDKInit = false;
		} catch (AcerCloudIllegalStateException e) {
			e.printStackTrace();
		}
	    super.onDestroy();
	}

	/**
	 * Disconnects and closes every client and empties the map, so the next sensor check creates
	 * fresh connections. An exception from one client is swallowed so the rest are still closed.
	 * mMapWaitingConnecting is left as it is. Called from onDestroy and on adapter off and on.
	 */
	private void clearGattClient() {
			Iterator iter = mMapBluetoothGatts.values().iterator();
			while (iter.hasNext()) {
				try {
					BluetoothGatt gatt= (BluetoothGatt)iter.next();
					gatt.disconnect();
					gatt.close();
				} catch(Exception ex){
					ex.toString();
				}
			}
			mMapBluetoothGatts.clear();
	}
	
	/**
	 * Second step of a history download: called from onCharacteristicWrite once a config write of
	 * 1 succeeded for a connection in mGattWaitForLog. It returns false at the first missing
	 * piece, namely the sensor service, the history characteristic, its INDICATE property or its
	 * descriptor, and the caller then drops the connection from mGattWaitForLog. Otherwise it
	 * writes the descriptor and posts a GattQueue. The completed descriptor write is what arms
	 * HistoryTimeout in onDescriptorWrite.
	 */
	private boolean registerHistoryIndicator(BluetoothGatt bluetoothGatt) {
		boolean regIndication = false;

		BluetoothGattService s = bluetoothGatt.getService(AirPlanDevice.Sensor_Service_UUID);
		showLog("registerHistoryIndicator:" + bluetoothGatt.getDevice().getAddress());
		if (s == null) {
            showLog("registerHistoryIndicator, Cannot find service UUID(Not plan air sensor)");
            return regIndication;
		}

		BluetoothGattCharacteristic gc = s.getCharacteristic(AirPlanDevice.Sensor_History_UUID);
		if (gc == null) {
            showLog("registerHistoryIndicator, Cannot find History characteristic UUID(Not plan air sensor)");
            return regIndication;
		}
		
		int properties = gc.getProperties();
		showLog(String.format("GattCharacteristic:%s(%s)", gc.getUuid().toString(), 
				gattProperty2String(properties)));
		// Indications are required, not notifications; a characteristic with properties 0x12 (read
		// and notify) gives 0x12 & 0x20 = 0 and the download is abandoned.
		if((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) == 0) {
            showLog("registerHistoryIndicator, Sendor data not support nofity");
            return regIndication;
		}
		
		BluetoothGattDescriptor d = gc.getDescriptor(AirPlanDevice.Sensor_Descriptor_UUID);
		if (d == null) {
            showLog("registerHistoryIndicator, Cannot find descriptor");
            return regIndication;
		}
		
	    // A refused local registration is only logged; the descriptor is written anyway and the
	    // method still reports success.
	    if (!bluetoothGatt.setCharacteristicNotification(gc, true)) {
	        showLog("registerHistoryIndicator, setCharacteristicNotification failed");
		}
		d.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
		showLog("registerHistoryIndicator, writeDescriptor Config characteristic");
		AirPlanDevice.writeDescriptor(bluetoothGatt,d);
		this.mHandler.post(new AirPlanDevice.GattQueue(bluetoothGatt, mHandler));
		regIndication = true;
	   
	    return regIndication;
	}
		

	/**
	 * Opens a new GATT client for one sensor on mHandler; the connection result arrives in
	 * mGattCallback, which also removes the address from mMapWaitingConnecting.
	 */
	class ConnectRunnable implements Runnable {
		BluetoothDevice mBluetoothDevice = null;
		public ConnectRunnable(BluetoothDevice bluetoothDevice) {
			super();
			mBluetoothDevice = bluetoothDevice;
		}
		
		public void run() {
			showLog("ConnectRunnable---connectGatt:" + mBluetoothDevice.getName() + ":" + mBluetoothDevice.getAddress());
			// A client already mapped to this address is closed before connectGatt makes another,
			// and the new one replaces it in the map.
			if(mMapBluetoothGatts.containsKey(mBluetoothDevice.getAddress()) == true) {
				BluetoothGatt gatt = mMapBluetoothGatts.get(mBluetoothDevice.getAddress());
				gatt.close();
			}
			// With autoConnect true the platform keeps trying in the background instead of making
			// one direct attempt.
			BluetoothGatt gatt = mBluetoothDevice.connectGatt(mContext, AUTO_CONNECT, mGattCallback);
			if (gatt != null) {
				mMapBluetoothGatts.put(mBluetoothDevice.getAddress(), gatt);
			}
		}
	}
	
	/**
	 * Full tear-down of one client: disconnect, close and a connection broadcast with connection
	 * false, the address and the device. Any exception is swallowed. The client stays in
	 * mMapBluetoothGatts.
	 */
	class DisconnectRunnable implements Runnable {
		BluetoothGatt mBluetoothGatt = null;
		public DisconnectRunnable(BluetoothGatt bluetoothGatt) {
			super();
			mBluetoothGatt = bluetoothGatt;
		}
		
		public void run() {
			try {
				BluetoothDevice bluetoothDevice = mBluetoothGatt.getDevice();
				if (bluetoothDevice != null) {
					showLog("DisconnectRunnable---disconnect:" + bluetoothDevice.getName() + ":" + bluetoothDevice.getAddress());
				}		
				if (mBluetoothGatt != null)
					mBluetoothGatt.disconnect();
				if (mBluetoothGatt != null)
					mBluetoothGatt.close();
				if (mBluetoothGatt != null) {
					Intent i = new Intent("com.evtavo.planair.device.connection");
					i.putExtra("connection", false);
					i.putExtra("macAddress", mBluetoothGatt.getDevice().getAddress());
					i.putExtra("device", mBluetoothGatt.getDevice());
					sendBroadcast(i);
				}
			} catch (Exception ex) {
				
			}
		}
	}
	
	/**
	 * Disconnects but keeps the client open, so a later GattRunnable can call connect() on the
	 * same object; the disconnect branch of onConnectionStateChange and a failed discovery use it
	 * before scheduling that reconnect.
	 */
	class DisconnectNoCloseRunnable implements Runnable {
		BluetoothGatt mBluetoothGatt = null;
		public DisconnectNoCloseRunnable(BluetoothGatt bluetoothGatt) {
			super();
			mBluetoothGatt = bluetoothGatt;
		}
		
		public void run() {
			BluetoothDevice bluetoothDevice = mBluetoothGatt.getDevice();
			if (bluetoothDevice != null) {
				showLog("DisconnectNoCloseRunnable---disconnect:" + bluetoothDevice.getName() + ":" + bluetoothDevice.getAddress());
			}					
			mBluetoothGatt.disconnect();
		}
		
	}
	
	/**
	 * Periodic supervisor of all stored sensors. It first shows or drops the foreground
	 * notification by whether any mapped client is connected. Then, for each stored address, it
	 * starts a connection for a sensor whose "connect" and "bind" flags are both true and that is
	 * neither connected nor waiting, and tears down one whose flags are not both true. Last it
	 * schedules its own next run and the ghost pass and retries SDK initialisation.
	 */
	private void checkBLEDevices() {
		String errorText = mContext.getResources().getString(R.string.setting_toast_no_ble);

		showLog("connectBLEDevices");
		
		BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
		// With no adapter, or a disabled one, nothing is rescheduled here; the adapter receiver
		// posts the next check when Bluetooth comes on.
		if (bluetoothAdapter == null) {
            showNotificationManager(SERVICE_INSTANCE_NOTIFICATION,"","","",false);
		} else if (bluetoothAdapter.isEnabled() == false) {
			showNotificationManager(SERVICE_INSTANCE_NOTIFICATION,"","","",false);
		} else {
			// connectedAny comes from the system connection state of each mapped device, so the
			// service stays in the foreground only while, as of this check, at least one sensor is
			// connected.
			boolean connectedAny = false;
			Iterator<Map.Entry<String,BluetoothGatt>> it = mMapBluetoothGatts.entrySet().iterator();
			while (it.hasNext() == true) {
				Map.Entry<String,BluetoothGatt> entry = it.next();
				BluetoothGatt gatt = entry.getValue();
				if (gatt != null) {
					if (gatt.getDevice() != null) {
						if (getConnectionState(gatt.getDevice()) == BluetoothProfile.STATE_CONNECTED) {
							connectedAny = true;
							break;
						}
					}
				}
			}
			showNotificationManager(SERVICE_INSTANCE_NOTIFICATION,"","","",connectedAny);

			// isCheckBLEDevices is set only for the length of the loop below and cleared before
			// rescheduling.
			if (isCheckBLEDevices == false) {
				isCheckBLEDevices = true;
				SharedPreferences sharedPreferences = this.getSharedPreferences("GLOBAL", Context.MODE_MULTI_PROCESS);
				// The default empty set means no stored sensors: the loop does nothing,
				// bAllconnectionDone stays true and the next check comes after 10 minutes.
				Set<String> macAddresses =  sharedPreferences.getStringSet("BleAddresses", new HashSet<String>());
				Iterator<String> iterator = macAddresses.iterator();

				boolean bAllconnectionDone = true;
				List<String> macAddressesNoSupport = new ArrayList<String>();
				while (iterator.hasNext() == true) {
					String macAddress = iterator.next();
					SharedPreferences devicePreferences = this.getSharedPreferences("DEVICE_" + macAddress, Context.MODE_MULTI_PROCESS);
					BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(macAddress);
					if (bluetoothDevice == null) {
						continue;
					}
					
					// check bind/connect state
					if (devicePreferences.getBoolean("connect", true) && devicePreferences.getBoolean("bind", true)) {
						if (getConnectionState(bluetoothDevice) != BluetoothProfile.STATE_CONNECTED) {
							// An address stays in mMapWaitingConnecting from the posted
							// ConnectRunnable until onConnectionStateChange reports any state for
							// it, so a slow connection is not started twice; each connection
							// started here makes the next check come after 3 minutes instead of
							// 10.
							if (mMapWaitingConnecting.containsKey(macAddress) == false){
								// Before reconnecting, a stale mapped client for the address is
								// disconnected and closed, so only the client made by the new
								// ConnectRunnable stays in use.
								if (mMapBluetoothGatts.containsKey(bluetoothDevice.getAddress()) == true) {
									BluetoothGatt gatt = mMapBluetoothGatts.get(bluetoothDevice.getAddress());
									if (gatt != null) {
										gatt.disconnect();
										gatt.close();
									}
								}
								this.mHandler.post(new ConnectRunnable(bluetoothDevice));
								mMapWaitingConnecting.put(bluetoothDevice.getAddress(), bluetoothDevice);
								bAllconnectionDone = false;
							}
						}
						// With the SDK ready, the sensor is reported through BYOC.reportFUB on
						// every pass until both its "FUB" and "FUB_VERSION" flags are true.
						if (this.mIsSDKInit == true) {
							if (devicePreferences.getBoolean("FUB", false) == false 
								|| devicePreferences.getBoolean("FUB_VERSION", false) == false) {
								BYOC.reportFUB(mCcdiClient, mContext, bluetoothDevice, devicePreferences);
							}
						}
					} else {
						// Persisting connect false makes later disconnect callbacks for this
						// address close the client instead of reconnecting it; see
						// onConnectionStateChange.
						if (devicePreferences.getBoolean("connect", true) == true) {
							SharedPreferences.Editor editor = devicePreferences.edit();
							editor.putBoolean("connect", false);
							editor.apply();
						}

						// A connected sensor gets the full DisconnectRunnable with its broadcast;
						// one that is not connected only has its client closed.
						if (getConnectionState(bluetoothDevice) == BluetoothProfile.STATE_CONNECTED) {
							if (mMapBluetoothGatts.containsKey(macAddress) == true) {
								this.mHandler.post(new DisconnectRunnable(mMapBluetoothGatts.get(macAddress)));
							}
						} else {
							if (mMapBluetoothGatts.containsKey(macAddress) == true) {
								BluetoothGatt gatt = mMapBluetoothGatts.get(macAddress);
								gatt.close();
							}
						}
						if (mMapWaitingConnecting.containsKey(macAddress) == true) { // remove from device connecting queue
							mMapWaitingConnecting.remove(macAddress);
						}
					}
				}

				isCheckBLEDevices = false;
				// Removing before posting leaves one pending check however many times this runs;
				// the connection callbacks reschedule the same runnable the same way.
				mHandler.removeCallbacks(mCheckBLEDevicesRunnable);
				if (bAllconnectionDone == true)
					mHandler.postDelayed(mCheckBLEDevicesRunnable,EVENT_REFRESH_PERIOD);
				else
					mHandler.postDelayed(mCheckBLEDevicesRunnable,RE_SCAN_PERIOD);
				// The ghost pass is reposted 5 s after every check, replacing any pending run of
				// it, including the 5-minute reschedule the pass sets for itself.
				mHandler.removeCallbacks(runnableGattGhost);
				mHandler.postDelayed(runnableGattGhost,GHOST_TRY_DELAY);
				
				// Initialisation is retried on each check while the SDK is not ready, with the
				// same guard flag and listener as in onStartCommand.
				if (mIsSDKInit == false) {
					if (checkAOPPermission() == true && mProcessSDKInit == false) {
						mProcessSDKInit = true;
						try {
			    			String aopAppTitle = getString(R.string.aop_app_title_id);
			    			Log.i("AOP_TAG","BYOC:initSDK->" +aopAppTitle);
							mCcdiClient.initSDK(new CcdiClient.OnSDKInitListener() {
								@Override
					            public void onResult(int result) {
									Log.i("AOP_TAG","BYOC:initSDK-onResult:" + String.valueOf(result));
									if (result == 0) {
										mIsSDKInit = true;
										processBYOCHistory();
									}
									mProcessSDKInit = false;
								}
								
							},false);
						} catch (AcerCloudIllegalArgumentException e) {
							e.printStackTrace();
						} catch (AcerCloudIllegalStateException e) {
							e.printStackTrace();
						}
					}
				}
			}
	   }
	}
	
	/**
	 * Re-entrance flag of checkBLEDevices, true only while its loop runs.
	 */
	boolean isCheckBLEDevices = false;
	
	/**
	 * One shared instance, so removeCallbacks can cancel a pending check before a new one is
	 * posted; onStartCommand, the adapter receiver, the connection callbacks and the
	 * binddingchanged command all post it.
	 */
	private Runnable mCheckBLEDevicesRunnable = new Runnable(){
		public void run() {
			checkBLEDevices();
		}
	};
	
	/**
	 * Answer to the gethistory command: asks every connected sensor that is not already
	 * downloading for its history. A sensor joins mGattWaitForLog only when
	 * AirPlanDevice.getHistory returns true, and that entry is what the config-write callback,
	 * HistoryTimeout and RunnableWriteLog2 follow until the download ends.
	 */
	private Runnable mGetHistory = new Runnable(){
		public void run() {
			// Drops any other pending run, so commands arriving close together fold into this one.
			mHandler.removeCallbacks(mGetHistory);
			Iterator<BluetoothGatt> iterator = mMapBluetoothGatts.values().iterator();
			while (iterator.hasNext() == true) {
				BluetoothGatt bluetoothGatt = iterator.next();
				BluetoothDevice bluetoothDevice = bluetoothGatt.getDevice();
				if (bluetoothDevice == null)
					continue;

				if (getConnectionState(bluetoothDevice)  !=  BluetoothProfile.STATE_CONNECTED)
					continue;

				// A sensor already in mGattWaitForLog is skipped, so a repeated command does not
				// restart a download that is under way.
				if (mGattWaitForLog.contains(bluetoothGatt) == true) {
					showLog("mGetHistory in queue:" + bluetoothDevice.getName());
					continue;
				}

				// As everywhere in this class, the request is followed by posting a GattQueue for
				// the same connection on mHandler.
				if (AirPlanDevice.getHistory(bluetoothGatt, mContext)){
					mGattWaitForLog.add(bluetoothGatt);
					mHandler.post(new AirPlanDevice.GattQueue(bluetoothGatt, mHandler));
				}
			}
		}
	};

	/**
	 * super.onUnbind returns false, so a later bind calls onBind again rather than onRebind; a
	 * started service keeps running after the last client unbinds.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		showLog("AirPlanService: onUnbind" + Utils.getPIDTID());
		return super.onUnbind(intent);
	}
	
	// Various callback methods defined by the BLE API.
	private BluetoothGattCallback mGattCallback = new BluetoothGattCallback(){
	    // Shared by every sensor connection, so the sensor is found through
	    // gatt.getDevice().getAddress(). A successful connect maps the client, schedules discovery
	    // and records the event; a disconnect or a failed status disconnects without closing and
	    // schedules either a reconnect or a close, depending on the "connect" flag. Every call
	    // then broadcasts the state, cancels any firmware upgrade of this client, counts failures
	    // and refreshes the foreground notification. Exceptions are only logged.
	    @Override
	    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
	    	try {
	    		BluetoothDevice device = gatt.getDevice();
	    		if (device != null) {
	    			showLog(String.format("onConnectionStateChange: %s -- status:%d,newState:%d", device.getAddress(), status,newState));
	    		}
	    		String macAddress = device.getAddress();
		    	Intent i = new Intent("com.evtavo.planair.device.connection");

		    	// Any successful status resets the failure counter, whatever the new state.
		    	if (status == BluetoothGatt.GATT_SUCCESS) {
		    		mBluetoothCallbackFailureCount = 0;
		    	}

	    		if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
		    		showLog(String.format("BluetoothGattCallback:STATE_CONNECTED--%s:%s", 
		    				gatt.getDevice().getName(),macAddress));

		    		removeFromWaiting(gatt.getDevice());
		    		
		    		showLog("mMapBluetoothGatts---put:" + macAddress);
		    		// The client from the callback replaces whatever was mapped, so later commands
		    		// go to the connection that actually came up.
		    		mMapBluetoothGatts.put(macAddress, gatt);
		    		i.putExtra("connection", true);
		    		if (mDiscoverRunnable.containsKey(gatt.getDevice().getAddress()) == false) {
		    			DiscoverRunnable discoverRunnable = new DiscoverRunnable(gatt);
		    			// Discovery starts 300 ms later in DiscoverRunnable, which first checks
		    			// the device is still connected.
		    			mHandler.postDelayed(discoverRunnable,DELAY_RISCOVER);
		    		}
		    		// AirPlanDevice.clearCommand runs for this connection on both connect and
		    		// disconnect, before any new request is made on it.
		    		AirPlanDevice.clearCommand(gatt);
		    		// Connect and disconnect events are stored through
		    		// PersistantConnectStatusRunnable on mHandler, not inside this callback.
		    		mHandler.post(new PersistantConnectStatusRunnable(mContext, macAddress, "connect"));
	                   
	            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
	        		// Also taken for a failed status with any state, for example status 8 with
	        		// newState 0. The sensor check is moved to 3 minutes from now.
	        		removeFromWaiting(gatt.getDevice());
					showLog(String.format("BluetoothGattCallback:STATE_DISCONNECTED--%s:%s", 
							gatt.getDevice().getName(), macAddress));
	        		i.putExtra("connection", false);
	        		mHandler.post(new DisconnectNoCloseRunnable(gatt));
		    		if (mDiscoverRunnable.containsKey(macAddress) == false) {
		    			mDiscoverRunnable.remove(macAddress);
		    		}
		    		mHandler.removeCallbacks(mCheckBLEDevicesRunnable);
			    	mHandler.postDelayed(mCheckBLEDevicesRunnable,RE_SCAN_PERIOD);
		    		AirPlanDevice.clearCommand(gatt);
			    	SharedPreferences devicePreferences = AirPlanService.this.getSharedPreferences("DEVICE_" + macAddress, Context.MODE_MULTI_PROCESS);
			    	// A sensor still meant to be connected gets a GattRunnable that calls
			    	// connect() on this same client; mGattRunnable keeps at most one pending per
			    	// address, so repeated failures do not stack reconnects.
			    	if (devicePreferences.getBoolean("connect", true) == true) {
			    		if (mGattRunnable.containsKey(macAddress) == false){
			    			mGattRunnable.put(macAddress, new GattRunnable(gatt, true));
				    		// Status 0x85 or GATT_FAILURE waits 10 s before reconnecting; any
				    		// other failure, such as 8, reconnects at once.
				    		if (status == 0x85 || status == BluetoothGatt.GATT_FAILURE)
				    			mHandler.postDelayed(mGattRunnable.get(macAddress), DELAY_GATT_RETRY);
				    		else
				    			mHandler.post(mGattRunnable.get(macAddress));
			    		}
			    	} else { 
			    		// A sensor whose "connect" flag is false has its client closed and a
			    		// disconnected broadcast sent by GattRunnable instead.
			    		if (mGattRunnable.containsKey(macAddress) == false){
			    			mGattRunnable.put(macAddress, new GattRunnable(gatt, false));
			    			mHandler.post(mGattRunnable.get(macAddress));
			    		}
			    	}
	            }

	            // Only a real disconnected state is stored as "disconnect", whatever the status.
	            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
		    		mHandler.post(new PersistantConnectStatusRunnable(mContext, macAddress, "disconnect"));
	            }
	            
	    		// The connection broadcast goes out on every callback. Its "connection" extra is
	    		// true only after a successful connect; a successful status with a state matching
	    		// neither branch, such as connecting, carries no "connection" extra at all.
	    		i.putExtra("device", gatt.getDevice());
	    		i.putExtra("macAddress",gatt.getDevice().getAddress());
	    		sendBroadcast(i);
	    		// Any state change, a new connection included, cancels and removes a firmware
	    		// upgrade queued for this client.
	    		if (AirPlanDevice.GattsUpdrageQueue.containsKey(gatt) == true) {
	    			AirPlanDevice.GattDeviceUpgrade upgrade = AirPlanDevice.GattsUpdrageQueue.get(gatt);
	    			if (upgrade != null) {
	    				upgrade.cancel(mHandler);
	    				upgrade.remove(mHandler);
	    			}
	    		}
	    		
	    		// GATT_FAILURE only counts; the reconnect was already scheduled above.
	    		if (status == BluetoothGatt.GATT_FAILURE) {
	    			removeFromWaiting(gatt.getDevice());
	    			mBluetoothCallbackFailureCount++;
	    			showLog(String.format("BluetoothGatt.GATT_FAILURE--%d.",mBluetoothCallbackFailureCount));
	    		} else if (status == 133) {
	    			// Status 133 also posts a full DisconnectRunnable, which closes the client,
	    			// and moves the sensor check to 10 s from now.
	    			mBluetoothCallbackFailureCount++;
    				showLog(String.format("BluetoothGatt.133--%d.",mBluetoothCallbackFailureCount));
    				mHandler.post(new DisconnectRunnable(gatt));
    				mHandler.removeCallbacks(mCheckBLEDevicesRunnable);
    		    	mHandler.postDelayed(mCheckBLEDevicesRunnable,DELAY_GATT_RETRY);
	    		}
	    		
    			if (mBluetoothCallbackFailureCount > 20) {
    			}
	    		// The foreground notification stays only while some mapped device is connected
	    		// after this change.
	    		boolean found = false;
	    		Iterator<Map.Entry<String,BluetoothGatt>> it = mMapBluetoothGatts.entrySet().iterator();
	    		while (it.hasNext()) {
	   			 	Map.Entry<String,BluetoothGatt> entry = it.next();
	   			 	BluetoothGatt bluetoothGatt = entry.getValue();
	   			 	if (bluetoothGatt != null && bluetoothGatt.getDevice() != null &&
	   			 			getConnectionState(bluetoothGatt.getDevice()) == BluetoothProfile.STATE_CONNECTED) {
	   			 		found = true;
	   			 		break;
	   			 	}
	    		}

	    		showNotificationManager(SERVICE_INSTANCE_NOTIFICATION,"","","",found);
	    	} catch (Exception ex) {
	    		showLog(String.format("onConnectionStateChange exception--%s.", ex.toString()));
	    	}
	    }
	
	    // On success it vibrates, logs the whole service tree, enables notifications on the sensor
	    // data characteristic, prepares the history characteristic locally and schedules
	    // ReadInitDataRunnable in 2 s. A sensor without the sensor service, data characteristic,
	    // its descriptor or the history characteristic stops at that step and gets no settings or
	    // reads. On failure the client is disconnected without closing and, if "connect" is still
	    // true, reconnected after 10 s.
	    @Override
	    // New services discovered
	    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
	    	showLog("BluetoothGattCallback:onServicesDiscovered.");
	        if (status == BluetoothGatt.GATT_SUCCESS) {
		        // Pattern: wait 10 ms, vibrate 300 ms, pause 50 ms, vibrate 300 ms; -1 means it
		        // does not repeat.
		        if (mVibrator != null)
		        	mVibrator.vibrate(new long[] { 10, 300, 50, 300 }, -1);
	        	
	        	// The loops below only log UUIDs, types, properties and permissions, to help read
	        	// the GATT log.
	        	List<BluetoothGattService> bluetoothGattServices = gatt.getServices();
	        	int serviceSize = bluetoothGattServices.size();
	        	for (int i=0; i<serviceSize; i++) {
	        		BluetoothGattService bluetoothGattService = bluetoothGattServices.get(i);
		    		showLog(String.format("BluetoothGattService:%s(%d)",bluetoothGattService.getUuid().toString(),
		    				bluetoothGattService.getType()));
		    		
	        		List<BluetoothGattCharacteristic> bluetoothGattCharacteristics = 
	        				bluetoothGattService.getCharacteristics();
	        		int characteristicSize = bluetoothGattCharacteristics.size();
	            	for (int j=0; j<characteristicSize; j++) {
	            		BluetoothGattCharacteristic bluetoothGattCharacteristic = 
	            				bluetoothGattCharacteristics.get(j);
	            		int properties = bluetoothGattCharacteristic.getProperties();
			    		showLog(String.format("GattCharacteristic:%s(%s)",bluetoothGattCharacteristic.getUuid().toString(),
			    				gattProperty2String(properties)));

			    		List<BluetoothGattDescriptor> bluetoothGattDescriptors = bluetoothGattCharacteristic.getDescriptors();
		        		int characteristicDescriptorSize = bluetoothGattDescriptors.size();
		            	for (int k=0; k<characteristicDescriptorSize; k++) {
		            		BluetoothGattDescriptor  bluetoothGattDescriptor = 
		            				bluetoothGattDescriptors.get(k);
		            		int permissions = bluetoothGattDescriptor.getPermissions();
				    		showLog(String.format("BluetoothGattDescriptor:%s(%s)",bluetoothGattDescriptor.getUuid().toString(),
				    				gattPermission2String(permissions)));
		            	}
	            	}
	        	}
	        	
	            // A device without the sensor service is left connected but nothing more is set up
	            // for it.
	            BluetoothGattService s = gatt.getService(AirPlanDevice.Sensor_Service_UUID);
	            if (s == null) {
                  showLog("BluetoothGattCallback:onServicesDiscovered, Cannot find service UUID(Not plan air sensor)");
	                return ;
	            }

	            BluetoothGattCharacteristic gc = s.getCharacteristic(AirPlanDevice.Sensor_Data_UUID);
	            if (gc == null) {
                   showLog("BluetoothGattCallback:onServicesDiscovered, Cannot find data UUID(Not plan air sensor)");
		            return ;
	            }
	            
				BluetoothGattDescriptor d = gc.getDescriptor(AirPlanDevice.Sensor_Descriptor_UUID);
				if (d == null) {
	               showLog("BluetoothGattCallback:onServicesDiscovered, Cannot find descriptor");
				    return ;
				}
				
				if (!gatt.setCharacteristicNotification(gc, true)) {
	               showLog("BluetoothGattCallback:onServicesDiscovered, setCharacteristicNotification failed");
				}

			    // The data characteristic uses notifications, while the history characteristic
			    // later gets indications through registerHistoryIndicator.
			    d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			    AirPlanDevice.writeDescriptor(gatt,d);

	            // Only the local notification switch is set for history here; its descriptor is
	            // written when a download starts.
	            gc = s.getCharacteristic(AirPlanDevice.Sensor_History_UUID);
	            if (gc == null) {
                   showLog("BluetoothGattCallback:onServicesDiscovered, Cannot find history UUID");
		            return ;
	            }
				if (!gatt.setCharacteristicNotification(gc, true)) {
	               showLog("BluetoothGattCallback:onServicesDiscovered, setCharacteristicNotification failed");
				}
				
				// One GattQueue post sends the descriptor write made above.
				mHandler.post(new AirPlanDevice.GattQueue(gatt, mHandler));
				String macAddress = gatt.getDevice().getAddress();
				// A pending init run from an earlier discovery of the same address is cancelled
				// first, so a quick second discovery does not send the settings twice.
				if (mGattReadInitDataRunnable.containsKey(macAddress) == true) {
		    		mHandler.removeCallbacks(mGattReadInitDataRunnable.get(macAddress)); 
					mGattReadInitDataRunnable.remove(macAddress);
				}
				mGattReadInitDataRunnable.put(macAddress, new ReadInitDataRunnable(gatt));
				mHandler.postDelayed(mGattReadInitDataRunnable.get(macAddress), DELAY_INIT_DATA);
				
				// Reruns the sensor check at once, so any other sensor still waiting is handled
				// without the 3- or 10-minute delay.
				mHandler.removeCallbacks(mCheckBLEDevicesRunnable);
				mHandler.post(mCheckBLEDevicesRunnable);
	        } else {
	            // On failure the same retry path as a failed connection is used, but always with
	            // the 10 s delay, and only when no reconnect is already pending for the address.
	            showLog("BluetoothGattCallback:onServicesDiscovered FAILED" + String.valueOf(status));
	            if (gatt.getDevice() != null) {
	            	String macAddress = gatt.getDevice().getAddress();
					mHandler.post(new DisconnectNoCloseRunnable(gatt));
					AirPlanDevice.clearCommand(gatt);
			    	SharedPreferences devicePreferences = AirPlanService.this.getSharedPreferences("DEVICE_" + macAddress, Context.MODE_MULTI_PROCESS);
			    	if (devicePreferences.getBoolean("connect", true) == true) {
			    		showLog(new StringBuilder().append("BluetoothGattCallback:onServicesDiscovered RETRY-").append(macAddress).toString());
			    		if (mGattRunnable.containsKey(macAddress) == false){
			    			mGattRunnable.put(macAddress, new GattRunnable(gatt, true));
			    			mHandler.postDelayed(mGattRunnable.get(macAddress), DELAY_GATT_RETRY);
			       		}
			    	}
	            }
	        }
	    }
	
	    // Dispatches read results by characteristic UUID: device name to the GATT log, data to
	    // RunnableWriteLog, battery level to mDeviceBatteryLevel, firmware version and model name
	    // to AirPlanDevice storage. The config characteristic is accepted but ignored. Failed
	    // reads are logged.
	    @Override
	    // Result of a characteristic read operation
	    public void onCharacteristicRead(BluetoothGatt gatt,
	                                     BluetoothGattCharacteristic characteristic,
	                                     int status) {
	    	showLog("BluetoothGattCallback:onCharacteristicRead.");
	        if (status == BluetoothGatt.GATT_SUCCESS) {
	        	showLog("onCharacteristicRead:" + characteristic.getUuid().toString());
		    	// 00002a00 is the standard Device Name characteristic of the Generic Access
		    	// service.
		    	if (characteristic.getUuid().toString().equalsIgnoreCase(
		    			"00002a00-0000-1000-8000-00805f9b34fb")) {
		    		showLog("GAP device Name:" + 
		    				new String(characteristic.getValue(), 
		    						Utils.UTF8_CHARSET));
		    		writeGAPPLog("GAP device Name:" + 
		    				new String(characteristic.getValue(), 
		    						Utils.UTF8_CHARSET));
		    	}
		    	else if(characteristic.getUuid().toString().equalsIgnoreCase(
		    			AirPlanDevice.Sensor_Data_UUID.toString())==true) {
		    		// A read of the data characteristic goes through the same RunnableWriteLog
		    		// path as a notification.
		    		mHandler.post(new RunnableWriteLog(characteristic.getValue(), 
		    				gatt.getDevice()));
		    	} else if (characteristic.getUuid().toString().equalsIgnoreCase(AirPlanDevice.Battery_Level_UUID.toString()) == true) {
			    	// One unsigned byte at offset 0, so the stored level lies in 0..255.
			    	int batteryLevel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0); 
					mDeviceBatteryLevel.put(gatt.getDevice().getAddress(), new Long(batteryLevel));
		    	} else if (characteristic.getUuid().toString().equalsIgnoreCase(AirPlanDevice.Sensor_Config_UUID.toString()) == true) {
		    		
		    	} else if (characteristic.getUuid().toString().equalsIgnoreCase(AirPlanDevice.Device_Manufacturer_UUID.toString()) == true) {
		    		String manufacturer = characteristic.getStringValue(0);
		    		showLog("manufacturer:" + manufacturer);
		    	} else if (characteristic.getUuid().toString().equalsIgnoreCase(AirPlanDevice.Device_FirmwareVersion_UUID.toString()) == true) {
		    		String version = characteristic.getStringValue(0);
		    		showLog("version:" + version);
		    		AirPlanDevice.saveDeviceVersion(mContext,gatt, version);
		    	} else if (characteristic.getUuid().toString().equalsIgnoreCase(AirPlanDevice.Device_ModelName_UUID.toString()) == true) {
		    		String modelName = characteristic.getStringValue(0);
		    		LOG.info("model name:" + modelName);
		    		AirPlanDevice.saveDeviceModelName(mContext,gatt, modelName);
		    	}
	        }
	        else {
	        	LOG.error(String.format("onCharacteristicRead read failed--%d", status));
	        }
	        // commandDone runs for failed reads too, so a failed read does not stall the queue for
	        // this connection.
	        commandDone(gatt, characteristic, status);
	    }
	
	    // Each notification first maps its client again by address, which restores a client
	    // missing from mMapBluetoothGatts. Data notifications go to RunnableWriteLog; history
	    // indications are sorted by byte 15; upgrade control-point notifications go to
	    // processUpgrade.
	    @Override
	    // Notification from characteristic
	    public void onCharacteristicChanged(BluetoothGatt gatt,
	                                        BluetoothGattCharacteristic characteristic) {
	    	showLog("BluetoothGattCallback:onCharacteristicChanged.");
	    	showLog(String.format("GattCharacteristic:%s, %s, %s",gatt.getDevice().getAddress(), 
	    			characteristic.getService().getUuid().toString(),characteristic.getUuid().toString()));
	    	if (gatt != null  && gatt.getDevice() !=null) {
	    		String macAddress = gatt.getDevice().getAddress();
	    		if (macAddress != null && macAddress.length() > 0)
	    			mMapBluetoothGatts.put(macAddress, gatt);
	    	} 
	    	if (characteristic.getUuid().toString().equalsIgnoreCase(AirPlanDevice.Sensor_Data_UUID.toString())==true) {
	    		mHandler.post(new RunnableWriteLog(characteristic.getValue(), 
	    				gatt.getDevice()));
		    } else if (characteristic.getUuid().toString().equalsIgnoreCase(AirPlanDevice.Sensor_History_UUID.toString())==true) {
		    	byte data[] = characteristic.getValue();
		    	showLog("AirPlanDevice.Sensor_History_UUID:" + Utils.byte2String(data));
		    	// Byte 15 is read below, so any packet of 15 bytes or fewer is dropped without
		    	// touching the timeout.
		    	if (data == null || data.length <= 15)
		    		return;

		    	
		    	// Values 1 and any unlisted value store a history record and restart the 10 s
		    	// HistoryTimeout; 2 only logs bytes 0 to 5; 3 does nothing; 4 turns the sensor's
		    	// connection off.
		    	switch(data[15]) {
		    	case 1:
		    		mHandler.post(new RunnableWriteLog2(data, 
		    				gatt));
		    		String macAddress = gatt.getDevice().getAddress();
		    		// The timeout exists only once onDescriptorWrite has created one for this
		    		// address; without it the packet is stored but nothing is restarted.
		    		if (mHistoryRunnable.containsKey(macAddress) == true) {
		    			mHandler.removeCallbacks(mHistoryRunnable.get(macAddress)); 
		    			mHandler.postDelayed(mHistoryRunnable.get(macAddress),HistoryTimeout.TIMEOUT);
		    		}
		    		break;
		    	case 2:
		    		// Bytes 0 to 5 are only logged, as a hex string.
		    		String notifiedMacAddress = Utils.byte2String(data, 0, 6);
		    		showLog("notify macAddress:" + notifiedMacAddress);
		    		break;
		    	case 3:
		    		break;
		    	// Writes connect false to the sensor's preferences and posts a GattRunnable that
		    	// closes the client and broadcasts the disconnect, so later checks leave this
		    	// sensor alone until the flag is set again.
		    	case 4:
		    		String devMacAddresses = gatt.getDevice().getAddress();
		    		if (devMacAddresses != null) {
		    	    	SharedPreferences devicePreferences = AirPlanService.this.getSharedPreferences("DEVICE_" + devMacAddresses, Context.MODE_MULTI_PROCESS);
						SharedPreferences.Editor editor = devicePreferences.edit();
						editor.putBoolean("connect", false);
						editor.apply();
						
		    			mGattRunnable.put(devMacAddresses, new GattRunnable(gatt, false));
		    			mHandler.post(mGattRunnable.get(devMacAddresses));
		    		}
		    		break;
		    	// Same handling as value 1.
		    	default:
		    		mHandler.post(new RunnableWriteLog2(data, 
		    				gatt));
		    		String macAddressAll = gatt.getDevice().getAddress();
		    		if (mHistoryRunnable.containsKey(macAddressAll) == true) {
		    			mHandler.removeCallbacks(mHistoryRunnable.get(macAddressAll)); 
		    			mHandler.postDelayed(mHistoryRunnable.get(macAddressAll),HistoryTimeout.TIMEOUT);
		    		}
		    		break;
		    	}
		    } else if (characteristic.getUuid().toString().equalsIgnoreCase(AirPlanDevice.Upgrade_ControlPoint_UUID.toString())==true) {
		    	// The control-point value is handed to the upgrade as its response.
		    	processUpgrade(gatt,characteristic);
		    }
	    }
	
	    // A config write whose first byte is 1 continues a history download: on success
	    // registerHistoryIndicator runs for a connection in mGattWaitForLog, on failure the
	    // connection leaves the list. A write of upgrade data drives the firmware upgrade forward.
	    // commandDone runs for every write.
	    @Override
	    // Result of a characteristic write operation
	    public void onCharacteristicWrite(BluetoothGatt gatt,
	                                      BluetoothGattCharacteristic characteristic,
	                                      int status) {
        	showLog("BluetoothGattCallback: onCharacteristicWrite." + characteristic.getUuid().toString() + ":" + 
        			String.valueOf(status));
	    	if (characteristic.getUuid().toString().equalsIgnoreCase(
	    			AirPlanDevice.Sensor_Config_UUID.toString())==true) {
	    		// First byte of the value that was written, read as an unsigned byte.
	    		int value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0); 
	    		if (value == 1) {
	    			if (status  == BluetoothGatt.GATT_SUCCESS) {
	    				boolean bAccessLog = mGattWaitForLog.contains(gatt);
	    				if (bAccessLog == true) {
	    					// registerHistoryIndicator returning false ends the download here by
	    					// dropping the connection from the list.
	    					if (registerHistoryIndicator(gatt) == false) {
	    						mGattWaitForLog.remove(gatt);
	    					} 
	    				}
	    			} else {
	    				mGattWaitForLog.remove(gatt);
	    			}
	    		}
	    	} else if (characteristic.getUuid().toString().equalsIgnoreCase(
	    			AirPlanDevice.Upgrade_Data_UUID.toString()) == true) {
        		showLog("BluetoothGattCallback: onCharacteristicWrite." + Utils.byte2String(characteristic.getValue()));
	    		// Each completed data-block write moves the upgrade one step on.
	    		processUpgrade(gatt);
	    	}
	        commandDone(gatt, characteristic, status);
	    }
	    
	    @Override
	    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
	    	showLog("BluetoothGattCallback: onReliableWriteCompleted.");
	    }
	
	    // commandDone runs first, then a history descriptor write arms the history watchdog and an
	    // upgrade control-point descriptor write advances the upgrade.
	    @Override
	    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                int status) {
	    	BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
	        showLog("BluetoothGattCallback: onDescriptorWrite." + descriptor.getUuid().toString() + "," +
	        		characteristic.getUuid().toString() + ":" + 
	        		String.valueOf(status));
	        
	        commandDone(gatt, descriptor, status);
	        
	        // The first history descriptor write for an address creates its HistoryTimeout, and
	        // every such write restarts it at 10 s.
	        if (characteristic != null && characteristic.getUuid().toString().equalsIgnoreCase(
	    			AirPlanDevice.Sensor_History_UUID.toString())==true) {
	        	String macAddress = gatt.getDevice().getAddress();
	    		if (mHistoryRunnable.containsKey(macAddress) == false) {
	    			mHistoryRunnable.put(macAddress, new HistoryTimeout(gatt));
	    		}
	    		mHandler.removeCallbacks(mHistoryRunnable.get(macAddress)); 
    			mHandler.postDelayed(mHistoryRunnable.get(macAddress),HistoryTimeout.TIMEOUT);
	        }
	        
	        // Enabling the control point is itself a step of the upgrade.
	        if (characteristic != null && characteristic.getUuid().toString().equalsIgnoreCase(
	    			AirPlanDevice.Upgrade_ControlPoint_UUID.toString())==true) {
	        	processUpgrade(gatt);
	        }
	    }
	    
	    // Reports the finished operation to AirPlanDevice, then replaces the pending GattQueue of
	    // this connection with a new one, so each connection has at most one queue run pending
	    // from this path. mGattCommandRunnable is keyed by the client object, not the address.
	    private void commandDone(BluetoothGatt gatt, Object obj, int status) {
	        AirPlanDevice.commandDone(gatt, obj,status);
	        if (mGattCommandRunnable.containsKey(gatt) == true) {
	        	mHandler.removeCallbacks(mGattCommandRunnable.get(gatt));
	        }
	        Runnable runnable = new AirPlanDevice.GattQueue(gatt, mHandler);
	        mGattCommandRunnable.put(gatt, runnable);
	        mHandler.postDelayed(runnable ,DELAY_GATT_COMMAND);
	    }
	    
	    // Only for clients with an upgrade in AirPlanDevice.GattsUpdrageQueue. The notified value
	    // becomes the upgrade's response and processUpgrade advances it; a false result is only
	    // logged. In the states VERIFIED, ABORD, ABORDSEND and DONE the upgrade is removed from
	    // the queue.
	    private void processUpgrade(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
	    	if (AirPlanDevice.GattsUpdrageQueue.containsKey(gatt) == false)
	    		return;
	    	
	    	// response[0] is read for the log, so the control point is expected to notify at least
	    	// one byte.
	    	byte response[] = characteristic.getValue();
			showLog(String.format("processUpgrade---response (%d)",response[0]));

	    	AirPlanDevice.GattDeviceUpgrade upgrade = AirPlanDevice.GattsUpdrageQueue.get(gatt);
	    	upgrade.response = response;
	    	if (upgrade.processUpgrade(mHandler) == false) {
				showLog(String.format("processUpgrade---processUpgrade failed (%d)",upgrade.getUpgradeState().getValue()));
	    	}
	        
	    	if (upgrade.getUpgradeState() == AirPlanDevice.FirmwareUpgradeState.VERIFIED || 
	    			upgrade.getUpgradeState() == AirPlanDevice.FirmwareUpgradeState.ABORD || 
	    			upgrade.getUpgradeState() == AirPlanDevice.FirmwareUpgradeState.ABORDSEND ||
	    			upgrade.getUpgradeState() == AirPlanDevice.FirmwareUpgradeState.DONE) {
	    		upgrade.remove(mHandler);
	    	}
	    }

	    // Same as the other overload but without a new response, for steps started by a completed
	    // write.
	    private void processUpgrade(BluetoothGatt gatt) {
	    	if (AirPlanDevice.GattsUpdrageQueue.containsKey(gatt) == false)
	    		return;
	    	
	    	AirPlanDevice.GattDeviceUpgrade upgrade = AirPlanDevice.GattsUpdrageQueue.get(gatt);
	    	if(upgrade.processUpgrade(mHandler) == false) {
				showLog(String.format("processUpgrade---processUpgrade failed (%d)",upgrade.getUpgradeState().getValue()));
	    	}
	        
	    	if (upgrade.getUpgradeState() == AirPlanDevice.FirmwareUpgradeState.VERIFIED || 
	    			upgrade.getUpgradeState() == AirPlanDevice.FirmwareUpgradeState.ABORD || 
	    			upgrade.getUpgradeState() == AirPlanDevice.FirmwareUpgradeState.ABORDSEND ||
	    			upgrade.getUpgradeState() == AirPlanDevice.FirmwareUpgradeState.DONE) {
	    		upgrade.remove(mHandler);
	    	}
	    }
	};
	    
	/**
	 * Per-sensor notification that opens HomeActivity. Its id is given the first time an address
	 * is shown: 100000 plus the number of addresses already given one. With showNotification false
	 * nothing is shown or removed.
	 */
	private void showDeviceNotification(String macAddress, String title, String contextString, String ticket,
			boolean showNotification) {
		if(this.mNotificationManager == null) 
			return;
		
		if(showNotification == false) {
			if(this.mDeviceNotification.containsKey(macAddress) == true) {
			}
			return;
		}
		if (this.mDeviceNotification.containsKey(macAddress) == false) {
			this.mDeviceNotification.put(macAddress, SERVICE_INSTANCE_NOTIFICATION + 1 + this.mDeviceNotification.size());
		}
		Intent notificationIntent = new Intent(this, HomeActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, 0);
		Notification.Builder builder = new Notification.Builder(mContext);
		builder.setSmallIcon(R.drawable.app_notification_icon)
		.setContentTitle(title)
		.setContentText(contextString)
		.setTicker(ticket)
		.setContentIntent(contentIntent);
		this.mNotificationManager.notify(this.mDeviceNotification.get(macAddress), builder.build());
	}
	
	/**
	 * With showNotification true it starts the service in the foreground with an ongoing
	 * notification that opens HomeActivity. With false it calls stopForeground(true), which also
	 * removes that notification. Only the id, context text and ticker come from the arguments; the
	 * title is the app name.
	 */
	private void showNotificationManager(int id, String title, String contextString, String ticket,
			boolean showNotification) {
		if (showNotification == true) {
        	Notification.Builder builder = new Notification.Builder(mContext);
			Intent notificationIntent = new Intent(this, HomeActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(mContext,0, notificationIntent,0);
            builder.setSmallIcon(R.drawable.app_notification_icon)
            .setContentTitle(getText(R.string.app_name))
            .setContentText(title) 
            .setContentInfo(contextString) 
            .setTicker(ticket)
            .setContentIntent(contentIntent)
            .setOngoing(true)
            .setAutoCancel(false);

            Notification n = builder.build();
            startForeground(id, n);
		} else {
			stopForeground(true);
		}
	}

	/*
	 *  Remove connected device from waiting list.
	 */
	private void removeFromWaiting (BluetoothDevice bluetoothDevice) {
	    if (mMapWaitingConnecting.containsKey(bluetoothDevice.getAddress()) == true) {
	        mMapWaitingConnecting.remove(bluetoothDevice.getAddress());
	    }
	}
	
	/**
	 * Address to the current client object; filled by ConnectRunnable, successful connects and
	 * every notification, and emptied only by clearGattClient.
	 */
	private Map<String, BluetoothGatt> mMapBluetoothGatts = new HashMap<String, BluetoothGatt>();
	/**
	 * Addresses with a ConnectRunnable posted and no state callback yet.
	 */
	private Map<String, BluetoothDevice> mMapWaitingConnecting = new HashMap<String, BluetoothDevice>();

	/**
	 * Current live-notification setting sent to each sensor; boxed, so it is unboxed when passed
	 * on.
	 */
	private Boolean realtimeNotify = false;
	private Boolean autoRestartBLE = false;
	/**
	 * Cleared only by the terminate command; see onDestroy.
	 */
	private Boolean autoRestartService = true;
	
	/**
	 * Acts only on real transitions, where the previous state differs. Off closes every client. On
	 * schedules a sensor check 10 s later and closes all clients at once, so the check starts from
	 * an empty map.
	 */
	BroadcastReceiver mBluetoothAdaptorReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equalsIgnoreCase(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				try {
					int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
					int previosState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1);
					if (state == BluetoothAdapter.STATE_OFF && previosState != BluetoothAdapter.STATE_OFF) {
						showLog("BluetoothAdapter---OFF");
						clearGattClient();
					} else if (state == BluetoothAdapter.STATE_ON && previosState != BluetoothAdapter.STATE_ON) {
						showLog("BluetoothAdapter---ON");
						BluetoothAdapter adapter = getBluetoothAdapter();
						if (adapter != null && adapter.isEnabled() == true) {
							showLog("BluetoothAdapter---Handle mCheckBLEDevicesRunnable");
							mHandler.removeCallbacks(mCheckBLEDevicesRunnable);
   	    	    	    	mHandler.postDelayed(mCheckBLEDevicesRunnable ,TIMEOUT_WAIT_AFTER_BLE_ON);
						}
						clearGattClient();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	};

	/**
	 * Runs the commands of COMMAND_PERMISSION holders. Commands that take "macAddress" return
	 * silently when the address is unknown or not connected; for light, sleep mode, sound and CO2
	 * calibration, an absent or empty address applies the command to every connected sensor. Each
	 * request is followed by a GattQueue post for that sensor.
	 */
	BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// Reads the data characteristic of each connected sensor; the value comes back through
			// onCharacteristicRead and RunnableWriteLog as a normal reading.
			if (intent.getAction().equalsIgnoreCase("com.evtavo.planair.device.regaqxupdate") == true) {
				Iterator<BluetoothGatt> iterator = mMapBluetoothGatts.values().iterator();
				while (iterator.hasNext() == true) {
					BluetoothGatt bluetoothGatt = iterator.next();
					if (getConnectionState(bluetoothGatt.getDevice())  ==  BluetoothProfile.STATE_CONNECTED) {
						AirPlanDevice.readFromGatt(bluetoothGatt, 
				        		AirPlanDevice.Sensor_Service_UUID, 
				        		AirPlanDevice.Sensor_Data_UUID);
						mHandler.post(new AirPlanDevice.GattQueue(bluetoothGatt, mHandler));
					}
				}
			} else if (intent.getAction().equalsIgnoreCase("com.evtavo.planair.service.terminate") == true) {
				// Clearing autoRestartService before stopSelf keeps onDestroy from sending the
				// SERVER_DESTROY broadcast.
				autoRestartService = false;
				AirPlanService.this.stopSelf();
			} else if (intent.getAction().equalsIgnoreCase("com.evtavo.planair.device.aqxnotification") == true) {
				// The new value is kept for later connections and sent now only to sensors that
				// are connected.
				realtimeNotify = intent.getBooleanExtra("realtimeNotify", false);
				Iterator<BluetoothGatt> iterator = mMapBluetoothGatts.values().iterator();
				while (iterator.hasNext() == true) {
					BluetoothGatt bluetoothGatt = iterator.next();
					if (getConnectionState(bluetoothGatt.getDevice()) != BluetoothProfile.STATE_CONNECTED) 
						continue;
					
					AirPlanDevice.realtimeNotify(bluetoothGatt, realtimeNotify);
					mHandler.post(new AirPlanDevice.GattQueue(bluetoothGatt, mHandler));
				}
			} else if (intent.getAction().equalsIgnoreCase("com.evtavo.planair.device.reference.light") == true) {
				String macAddress = intent.getStringExtra("macAddress");
				if (macAddress != null && macAddress.length() > 0) {
					if (mMapBluetoothGatts.containsKey(macAddress) == false) 
						return;
					BluetoothGatt bluetoothGatt = mMapBluetoothGatts.get(macAddress);
					if (getConnectionState(bluetoothGatt.getDevice()) != BluetoothProfile.STATE_CONNECTED) 
						return;

					SharedPreferences devicePreferences = AirPlanService.this.getSharedPreferences("DEVICE_" + macAddress, Context.MODE_MULTI_PROCESS);
					// The level is stored as a string, "8" by default; Byte.parseByte accepts only
					// -128 to 127 and throws for anything else.
					String value = devicePreferences.getString("LightLevel","8");
					byte lightLevel = Byte.parseByte(value);
					AirPlanDevice.changeLightLevel(bluetoothGatt, lightLevel);
					mHandler.post(new AirPlanDevice.GattQueue(bluetoothGatt, mHandler));
				} else {
					// Without an address each connected sensor gets its own stored level.
					Iterator<BluetoothGatt> iterator = mMapBluetoothGatts.values().iterator();
					while (iterator.hasNext() == true) {
						BluetoothGatt bluetoothGatt = iterator.next();
						if (getConnectionState(bluetoothGatt.getDevice()) != BluetoothProfile.STATE_CONNECTED) 
							continue;
						
						macAddress = bluetoothGatt.getDevice().getAddress();
						SharedPreferences devicePreferences = AirPlanService.this.getSharedPreferences("DEVICE_" + macAddress, Context.MODE_MULTI_PROCESS);
						String value = devicePreferences.getString("LightLevel","8");
						byte lightLevel = Byte.parseByte(value);
						AirPlanDevice.changeLightLevel(bluetoothGatt, lightLevel);
						mHandler.post(new AirPlanDevice.GattQueue(bluetoothGatt, mHandler));
					}
				}
			}  else if (intent.getAction().equalsIgnoreCase("com.evtavo.planair.device.reference.sleepMode") == true) {
				String macAddress = intent.getStringExtra("macAddress");
				if (macAddress != null && macAddress.length() > 0) {
					if (mMapBluetoothGatts.containsKey(macAddress) == false) 
						return;
					BluetoothGatt bluetoothGatt = mMapBluetoothGatts.get(macAddress);
					if (getConnectionState(bluetoothGatt.getDevice()) != BluetoothProfile.STATE_CONNECTED) 
						return;
					
					// AirPlanDevice.changeSleepMode reads the setting itself from the service
					// context.
					AirPlanDevice.changeSleepMode(AirPlanService.this, 
						bluetoothGatt);
					mHandler.post(new AirPlanDevice.GattQueue(bluetoothGatt, mHandler));
				} else {
					Iterator<BluetoothGatt> iterator = mMapBluetoothGatts.values().iterator();
					while (iterator.hasNext() == true) {
						BluetoothGatt bluetoothGatt = iterator.next();
						if (getConnectionState(bluetoothGatt.getDevice()) != BluetoothProfile.STATE_CONNECTED) 
							continue;
						
						AirPlanDevice.changeSleepMode(AirPlanService.this, bluetoothGatt);
						mHandler.post(new AirPlanDevice.GattQueue(bluetoothGatt, mHandler));
					}
				}
			} else if (intent.getAction().equalsIgnoreCase("com.evtavo.planair.device.reference.soundnotification") == true) {
				String macAddress = intent.getStringExtra("macAddress");
				if (macAddress != null && macAddress.length() > 0) {
					if (mMapBluetoothGatts.containsKey(macAddress) == false) 
						return;
					BluetoothGatt bluetoothGatt = mMapBluetoothGatts.get(macAddress);
					if (getConnectionState(bluetoothGatt.getDevice()) != BluetoothProfile.STATE_CONNECTED) 
						return;
					
					SharedPreferences devicePreferences = AirPlanService.this.getSharedPreferences("DEVICE_" + macAddress, Context.MODE_MULTI_PROCESS);
					// Stored as a string, "0" by default, under the same Byte.parseByte limits as
					// the light level.
					String value = devicePreferences.getString("SoundNotification","0");
					byte soundNotification = Byte.parseByte(value);
					AirPlanDevice.changeSoundNotificationAlert(bluetoothGatt, soundNotification);
					mHandler.post(new AirPlanDevice.GattQueue(bluetoothGatt, mHandler));
				} else {
					Iterator<BluetoothGatt> iterator = mMapBluetoothGatts.values().iterator();
					while (iterator.hasNext() == true) {
						BluetoothGatt bluetoothGatt = iterator.next();
						if (getConnectionState(bluetoothGatt.getDevice()) != BluetoothProfile.STATE_CONNECTED) 
							continue;
						
						macAddress = bluetoothGatt.getDevice().getAddress();
						SharedPreferences devicePreferences = AirPlanService.this.getSharedPreferences("DEVICE_" + macAddress, Context.MODE_MULTI_PROCESS);
						String value = devicePreferences.getString("SoundNotification","0");
						byte soundNotification = Byte.parseByte(value);
						AirPlanDevice.changeSoundNotificationAlert(bluetoothGatt, soundNotification);
						mHandler.post(new AirPlanDevice.GattQueue(bluetoothGatt, mHandler));
					}
				}
			} else if (intent.getAction().equalsIgnoreCase("com.evtavo.planair.device.reqaqxdetect") == true) {
				String macAddress = intent.getStringExtra("macAddress");
				// Duration defaults to 3. A missing address never matches a key, so the command is
				// ignored.
				byte duration = intent.getByteExtra("duration", (byte)3);
				if (mMapBluetoothGatts.containsKey(macAddress) == false) 
					return;
				BluetoothGatt bluetoothGatt = mMapBluetoothGatts.get(macAddress);
				if (getConnectionState(bluetoothGatt.getDevice()) != BluetoothProfile.STATE_CONNECTED) 
					return;
				
				AirPlanDevice.sensorEnable(bluetoothGatt, duration);
				mHandler.post(new AirPlanDevice.GattQueue(bluetoothGatt, mHandler));
			} else if (intent.getAction().equalsIgnoreCase("com.evtavo.planair.device.reqco2calibration") == true) {
				String macAddress = intent.getStringExtra("macAddress");
				if (macAddress != null && macAddress.length() > 0) {
					if (mMapBluetoothGatts.containsKey(macAddress) == false) 
						return;
					BluetoothGatt bluetoothGatt = mMapBluetoothGatts.get(macAddress);
					if (getConnectionState(bluetoothGatt.getDevice()) != BluetoothProfile.STATE_CONNECTED) 
						return;
					
					AirPlanDevice.co2Calibration(bluetoothGatt);
					mHandler.post(new AirPlanDevice.GattQueue(bluetoothGatt, mHandler));
				} else {
					Iterator<BluetoothGatt> iterator = mMapBluetoothGatts.values().iterator();
					while (iterator.hasNext() == true) {
						BluetoothGatt bluetoothGatt = iterator.next();
						if (getConnectionState(bluetoothGatt.getDevice()) != BluetoothProfile.STATE_CONNECTED) 
							continue;
						
						AirPlanDevice.co2Calibration(bluetoothGatt);
						mHandler.post(new AirPlanDevice.GattQueue(bluetoothGatt, mHandler));
					}
				}
			} else if (intent.getAction().equalsIgnoreCase("com.evtavo.planair.device.reqfirewareupgrade") == true) {
				String macAddress = intent.getStringExtra("macAddress");
				String path = intent.getStringExtra("firewarePath");
				// Both the firmware path and a known, connected address are needed; otherwise
				// nothing is sent back.
				if (path == null || mMapBluetoothGatts.containsKey(macAddress) == false) 
					return;
				BluetoothGatt bluetoothGatt = mMapBluetoothGatts.get(macAddress);
				if (getConnectionState(bluetoothGatt.getDevice()) != BluetoothProfile.STATE_CONNECTED) 
					return;
				
				File fireware = new File(path);
				// A null upgrade is reported at once as DONE with NO_OTA_SERVICE; otherwise its
				// first step runs, and later steps follow from the GATT callbacks.
				AirPlanDevice.GattDeviceUpgrade upgrade = AirPlanDevice.upgradeFireware(bluetoothGatt, fireware, mContext);
				if (upgrade != null) {
					upgrade.processUpgrade(mHandler);
				} else {
					Intent i = new Intent("com.evtavo.planair.device.progressfirewareupgrade");
					i.putExtra("macAddress", macAddress);
					i.putExtra("UpgradeState", AirPlanDevice.FirmwareUpgradeState.DONE.getValue());
					i.putExtra("UpgradeResult", AirPlanDevice.FirmwareUpgradeResult.NO_OTA_SERVICE.getValue());
					sendBroadcast(i);
				}
			} else if (intent.getAction().equalsIgnoreCase("com.evtavo.planair.device.reqfirewareupgrade.abord") == true) {
				String macAddress = intent.getStringExtra("macAddress");
				if (mMapBluetoothGatts.containsKey(macAddress) == false) 
					return;
				BluetoothGatt bluetoothGatt = mMapBluetoothGatts.get(macAddress);
				if (getConnectionState(bluetoothGatt.getDevice()) != BluetoothProfile.STATE_CONNECTED) 
					return;
				// Only an upgrade that is in progress can be cancelled; the state callbacks report
				// the result.
				if (AirPlanDevice.GattsUpdrageQueue.containsKey(bluetoothGatt) == false) 
					return;
				AirPlanDevice.GattDeviceUpgrade upgrade = AirPlanDevice.GattsUpdrageQueue.get(bluetoothGatt);
				if (upgrade != null) {
					upgrade.cancel(mHandler);
				}
			} else if (intent.getAction().equalsIgnoreCase("com.evtavo.planair.device.reqfirewareupgrade.status") == true) {
				String macAddress = intent.getStringExtra("macAddress");
				if (mMapBluetoothGatts.containsKey(macAddress) == false) 
					return;
				BluetoothGatt bluetoothGatt = mMapBluetoothGatts.get(macAddress);
				if (getConnectionState(bluetoothGatt.getDevice()) != BluetoothProfile.STATE_CONNECTED) 
					return;
				// While an upgrade runs nothing is sent; otherwise the answer is DONE with
				// CURRENT_VERSION.
				if (AirPlanDevice.GattsUpdrageQueue.containsKey(bluetoothGatt) == true) 
					return;
				
			    Intent i = new Intent("com.evtavo.planair.device.progressfirewareupgrade");
				i.putExtra("macAddress", macAddress);
				i.putExtra("UpgradeState", AirPlanDevice.FirmwareUpgradeState.DONE.getValue());
				i.putExtra("UpgradeResult", AirPlanDevice.FirmwareUpgradeResult.CURRENT_VERSION.getValue());
				sendBroadcast(i);
			} else if (intent.getAction().equalsIgnoreCase("com.evtavo.planair.device.binddingchanged") == true) {
				// A binding change reruns the sensor check at once.
				mHandler.removeCallbacks(mCheckBLEDevicesRunnable);
		    	mHandler.post(mCheckBLEDevicesRunnable);
			} else if (intent.getAction().equalsIgnoreCase("com.evtavo.planair.service.gethistory") == true) {
				// History requests are posted, so several commands in one burst collapse into one
				// run of mGetHistory.
				mHandler.post(mGetHistory);
			} else if (intent.getAction().equalsIgnoreCase("com.evtavo.planair.server.check") == true) {
				showLog("BroadcastReceiver:CHECK_SERVICES");
				try {
		    		Intent i = new Intent("com.evtavo.planair.server.check.aqk");
		    		sendBroadcast(i);
			    }
			    catch (Exception ex) {
			    	ex.printStackTrace();
				}
			}
		}
	};
	
	/**
	 * Asks the system for the manager on every call instead of using mBluetoothManager; returns
	 * null when the device has no adapter.
	 */
	private BluetoothAdapter getBluetoothAdapter() {
		BluetoothManager bluetoothManager = 
				(BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE); 
		return bluetoothManager.getAdapter();
	}

	/**
	 * Address form of the connection query; no adapter counts as disconnected.
	 */
	private int getConnectionState(String macAddress) {
		BluetoothAdapter bluetoothAdapter = this.getBluetoothAdapter();
		if (bluetoothAdapter == null)
			return BluetoothGatt.STATE_DISCONNECTED;

		return getConnectionState(bluetoothAdapter.getRemoteDevice(macAddress));
	}

	/**
	 * Uses the system-wide GATT state of the device, not the state of any one client object; a
	 * null manager or device counts as disconnected.
	 */
	private int getConnectionState(BluetoothDevice bluetoothDevice) {
		if (mBluetoothManager == null || bluetoothDevice == null)
			return BluetoothGatt.STATE_DISCONNECTED;
		
		return mBluetoothManager.getConnectionState(bluetoothDevice, BluetoothGatt.GATT);
	}
	
	/**
	 * Deferred reconnect or close of one client, held in mGattRunnable by address. connect true
	 * calls connect() on the same client; false closes it and broadcasts the disconnect with
	 * address and device.
	 */
	class GattRunnable implements Runnable {
		BluetoothGatt mBluetoothGatt = null;
		Boolean mConnect = null;
		public GattRunnable(BluetoothGatt bluetoothGatt, boolean connect ) {
			super();
			mBluetoothGatt = bluetoothGatt;
			mConnect = connect;
		}
		
		public void run() {
			// The map entry is removed first, so a later callback can schedule a new runnable for
			// the address.
			BluetoothDevice device = mBluetoothGatt.getDevice();
			if (device != null) {
				mGattRunnable.remove(mBluetoothGatt.getDevice().getAddress());
			}
			if (mConnect == true) {
				if (device != null) {
					showLog("GattRunnable connect---"+ device.getName() + "," + device.getAddress());
				}
				mBluetoothGatt.connect();
			} else {
				if (device != null) {
					showLog("GattRunnable disconnect---"+ device.getName() + "," + device.getAddress());
				}
				mBluetoothGatt.close();
        		Intent i = new Intent("com.evtavo.planair.device.connection");
        		i.putExtra("connection", false);
	    		i.putExtra("macAddress",mBluetoothGatt.getDevice().getAddress());
        		i.putExtra("device", mBluetoothGatt.getDevice());
        		sendBroadcast(i);
			}
		}
	}
	
	/**
	 * Starts service discovery 300 ms after a connect, but only if the device is still connected;
	 * if discoverServices refuses, the client gets the full DisconnectRunnable.
	 */
	class DiscoverRunnable implements Runnable {
		BluetoothGatt mBluetoothGatt = null;
		public DiscoverRunnable(BluetoothGatt bluetoothGatt) {
			super();
			mBluetoothGatt = bluetoothGatt;
		}
		
		public void run() {
			showLog("DiscoverRunnable---discoverServices:" + mBluetoothGatt.getDevice().getName());
			if (mDiscoverRunnable.containsKey(mBluetoothGatt.getDevice().getAddress()) == false) {
				mDiscoverRunnable.remove(mBluetoothGatt.getDevice().getAddress());
			}
			if (getConnectionState(mBluetoothGatt.getDevice()) == BluetoothProfile.STATE_CONNECTED) {
	    		if (mBluetoothGatt.discoverServices() == false) {
		    		showLog("No connection for discoverServices");
	    			mHandler.post(new DisconnectRunnable(mBluetoothGatt));
	    		}
			}
		}
	}
	
	
	/**
	 * One pending GattRunnable per address, so repeated failures do not queue several reconnects.
	 */
	private Map<String, GattRunnable> mGattRunnable = new HashMap<String, GattRunnable>();

	/**
	 * Settings and first reads for a freshly discovered sensor, run 2 s after discovery. Only if
	 * the device is still connected, it sends the stored light level, sound alert, sleep mode and
	 * live-notification flag, reads firmware version, model name and the current data, and starts
	 * a history download. One GattQueue post at the end covers every request.
	 */
	class ReadInitDataRunnable implements Runnable {
		BluetoothGatt mBluetoothGatt = null;
		public ReadInitDataRunnable(BluetoothGatt bluetoothGatt) {
			super();
			mBluetoothGatt = bluetoothGatt;
		}
		
		public void run() {
			String macAddress = mBluetoothGatt.getDevice().getAddress();
			if (mGattReadInitDataRunnable.containsKey(macAddress) == true) {
				mGattReadInitDataRunnable.remove(macAddress);
			}
            showLog("ReadInitDataRunnable:" + mBluetoothGatt.getDevice().getName());
            if (getConnectionState(mBluetoothGatt.getDevice())  ==  BluetoothProfile.STATE_CONNECTED) {
            	// Any earlier download entry is dropped, so the history request below starts clean
            	// even if a previous one never finished.
            	if(mGattWaitForLog.contains(mBluetoothGatt) == true) {
            		mGattWaitForLog.remove(mBluetoothGatt);
            	}

            	SharedPreferences devicePreferences = AirPlanService.this.getSharedPreferences("DEVICE_" + macAddress, Context.MODE_MULTI_PROCESS);
				// Same preference formats and Byte.parseByte limits as the light and sound
				// commands.
				String value = devicePreferences.getString("LightLevel","8");
				byte lightLevel = Byte.parseByte(value);
				AirPlanDevice.changeLightLevel(mBluetoothGatt, lightLevel);
				
            	value = devicePreferences.getString("SoundNotification","0");
				byte soundNotification = Byte.parseByte(value);
				AirPlanDevice.changeSoundNotificationAlert(mBluetoothGatt, soundNotification);
				
				AirPlanDevice.changeSleepMode(AirPlanService.this, mBluetoothGatt);
				AirPlanDevice.realtimeNotify(mBluetoothGatt, realtimeNotify);
				AirPlanDevice.readFirmwareVersion(mBluetoothGatt);
				AirPlanDevice.readModelName(mBluetoothGatt);
        		
        		AirPlanDevice.readFromGatt(mBluetoothGatt, 
		        		AirPlanDevice.Sensor_Service_UUID, 
		        		AirPlanDevice.Sensor_Data_UUID);
        		
		        String address = mBluetoothGatt.getDevice().getAddress();
	    		// A running history watchdog for the address is stopped before a new download is
	    		// asked for.
	    		if( mHistoryRunnable.containsKey(address) == true) {
	    			mHandler.removeCallbacks(mHistoryRunnable.get(address));
	    		}

		        // The sensor joins mGattWaitForLog only if getHistory accepts the request.
		        if (AirPlanDevice.getHistory(mBluetoothGatt,mContext)) {
		        	mGattWaitForLog.add(mBluetoothGatt);
		        }
		        mHandler.post(new AirPlanDevice.GattQueue(mBluetoothGatt, mHandler));
            }
		}
	}
	
	/**
	 * Checked in the connection callback and DiscoverRunnable.
	 */
	private Map<String, DiscoverRunnable> mDiscoverRunnable = new HashMap<String, DiscoverRunnable>();
	/**
	 * One pending ReadInitDataRunnable per address; a new discovery replaces it.
	 */
	private Map<String, ReadInitDataRunnable> mGattReadInitDataRunnable = new HashMap<String, ReadInitDataRunnable>();

	/**
	 * History watchdog of one sensor. Each packet and the descriptor write restart it; if 10 s
	 * pass with none and the sensor is still in mGattWaitForLog, history is requested again. If
	 * the download already ended it only logs.
	 */
	class HistoryTimeout implements Runnable {
		/**
		 * 10 s with no history packet before a new request.
		 */
		public static final long TIMEOUT = 10*1000L; 
		BluetoothGatt bluetoothGatt;
		HistoryTimeout(BluetoothGatt _bluetoothGatt) {
			bluetoothGatt = _bluetoothGatt;
		}
		public void run() {
        	
			LOG.info("HistoryTimeout:" + bluetoothGatt.getDevice().getAddress());
			if (mGattWaitForLog.contains(bluetoothGatt) == true) {
				AirPlanDevice.getHistory(bluetoothGatt,mContext);
				mHandler.post(new AirPlanDevice.GattQueue(bluetoothGatt, mHandler));
			} else {
				LOG.info("Already remove from queue:" + bluetoothGatt.getDevice().getAddress());
			}
		}
		
	}
	/**
	 * One watchdog per address, made on the first history descriptor write and reused afterwards.
	 */
	private Map<String,HistoryTimeout> mHistoryRunnable = new HashMap<String, HistoryTimeout>();
	/**
	 * Clients whose history download is in progress; entries are removed on the end marker of
	 * RunnableWriteLog2, a failed config write or indicator setup, or a new ReadInitDataRunnable.
	 */
	private List<BluetoothGatt> mGattWaitForLog = new ArrayList<BluetoothGatt>();
	/**
	 * Pending GattQueue per client object, replaced by each commandDone.
	 */
	private Map<BluetoothGatt, Runnable> mGattCommandRunnable = new HashMap<BluetoothGatt, Runnable>();

	Runnable cancelScanRunnable = null;
	
	// do not scan in AirPlanService
	BluetoothAdapter.LeScanCallback leScanCallback = null;

	// Ghost
	List<String> ghostQueue = new ArrayList<String>();
	/**
	 * 5 s from a sensor check to the ghost pass.
	 */
	private final int GHOST_TRY_DELAY = 5*1000;
	/**
	 * 30*1000*10 = 300000 ms, five minutes between ghost passes that the pass schedules itself.
	 */
	private final int GHOST_DELAY = 30*1000*10;
	/**
	 * Length of one ghost scan, 10 s.
	 */
	private final int GHOST_STOP_SCAN_DELAY = 10*1000;
	/**
	 * Longest life of a ghost probe connection, 10 s.
	 */
	private final int GHOST_CONNECTION_DELAY = 10*1000;
	/**
	 * At most one probe connection at a time; every path disconnects and closes it before setting
	 * it to null.
	 */
	private  BluetoothGatt ghostGatt = null;
	
	/**
	 * Ghost pass: when some bound sensor is not connected, it runs a 10 s LE scan. When a device
	 * whose "connect" and "bind" flags are both true is seen, it stops the scan and opens a short
	 * probe connection without autoConnect, which is torn down on its first state change or after
	 * 10 s. Each ending schedules the next pass 5 minutes later.
	 */
	Runnable runnableGattGhost = new Runnable(){
		// True between a started scan and its stop, so a new pass stops a scan left running.
		private boolean isScan = false;
		// Fires 10 s after a probe connection was opened, if no state change came first.
		private Runnable disconnectGatt = new Runnable() {
			@Override
			public void run() {
				showLog(String.format("(GHOST)disconnectGatt"));
				if (ghostGatt != null) {
					showLog(String.format("(GHOST)disconnectGatt:%s", ghostGatt.getDevice().getAddress()));
					ghostGatt.disconnect();
					ghostGatt.close();
					ghostGatt = null;
				}
				mHandler.removeCallbacks(runnableGattGhost);
				mHandler.postDelayed(runnableGattGhost,GHOST_DELAY);
			}
			
		};
		
		// Ends a scan after 10 s with no match, closes any probe, and schedules the next pass;
		// errors from stopLeScan are swallowed.
		private Runnable stopScan = new Runnable() {
			@Override
			public void run() {
				showLog(String.format("(GHOST)stopScan"));
				BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
				try {
					bluetoothAdapter.stopLeScan(ghostScanCallback);
				} catch (Exception ex) {
					
				}
				isScan = false;
				if (ghostGatt != null) {
					showLog(String.format("(GHOST)disconnectGatt:%s", ghostGatt.getDevice().getAddress()));
					ghostGatt.disconnect();
					ghostGatt.close();
					ghostGatt = null;
				}
				mHandler.removeCallbacks(runnableGattGhost);
				mHandler.postDelayed(runnableGattGhost,GHOST_DELAY);
			}
		};
		
		// Matches seen devices against their stored flags; the first match stops the scan and
		// opens the probe connection.
		private BluetoothAdapter.LeScanCallback ghostScanCallback = new BluetoothAdapter.LeScanCallback(){
			public void onLeScan(BluetoothDevice device, int arg1, byte[] scanRecord) {
				SharedPreferences devicePreferences = AirPlanService.this.getSharedPreferences("DEVICE_" + device.getAddress(), Context.MODE_MULTI_PROCESS);
				if (devicePreferences != null) {
					// Every manufacturer entry longer than one byte must start with a byte whose
					// high nibble is 1: 0x1A passes, while 0x2A ends the callback for this
					// advertisement at once.
					ScanRecord sr = ScanRecord.parseFromBytes(scanRecord);
					SparseArray<byte[]> manufacturerData = sr.getManufacturerSpecificData();
					int mfrSize = manufacturerData.size();
					for (int i = 0; i < mfrSize; i++) {
						int id = manufacturerData.keyAt(i);
						byte manuData[] = manufacturerData.get(id);
						
						if (manuData == null || manuData.length <= 1)
							continue;
	   	    	    	byte dataHeader = manuData[0];
	   	    	    	if((dataHeader & 0xF0) != 0x10)
	   	    	    		return;
					}

					// Here both flags default to false, so only sensors with stored preferences
					// are probed.
					if (devicePreferences.getBoolean("connect", false) == true && 
						devicePreferences.getBoolean("bind", false) == true) {
						showLog(String.format("(GHOST)onLeScan:%s", device.getAddress()));
						mHandler.removeCallbacks(stopScan);

						BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
						bluetoothAdapter.stopLeScan(ghostScanCallback);
						isScan = false;
						// autoConnect false makes this a single direct attempt, and the 10 s timer
						// below closes it if nothing happens.
						ghostGatt = device.connectGatt(mContext, false, ghostCallback);
						mHandler.postDelayed(disconnectGatt, GHOST_CONNECTION_DELAY);
					}
				}
		    }
		};
		
		// Any state change, success or failure, closes both the stored probe and the client passed
		// in, cancels the 10 s timer and schedules the next pass in 5 minutes; the probe is never
		// kept as a working connection.
		BluetoothGattCallback ghostCallback = new BluetoothGattCallback(){
		    @Override
		    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		    	BluetoothDevice device = gatt.getDevice();
	    		if (device != null) {
	    			showLog(String.format("(GHOST)onConnectionStateChange: %s -- status:%d,newState:%d", device.getAddress(), status,newState));
	    		}
	    		if (ghostGatt != null) {
	    			showLog(String.format("(GHOST)disconnectGatt:%s", ghostGatt.getDevice().getAddress()));
					ghostGatt.disconnect();
					ghostGatt.close();
					ghostGatt = null;
				}
				if (gatt != null) {
					gatt.disconnect();
					gatt.close();
				}
				mHandler.removeCallbacks(disconnectGatt);
				mHandler.removeCallbacks(runnableGattGhost);
				mHandler.postDelayed(runnableGattGhost,GHOST_DELAY);
		    }
		};
		

		// Closes any probe left over, then collects stored addresses with both flags true that are
		// not connected. With an empty list, or a disabled adapter, nothing is scanned and nothing
		// is rescheduled; the next pass then comes from checkBLEDevices.
		@Override
		public void run() {
			mHandler.removeCallbacks(runnableGattGhost);
	    	if (ghostGatt != null) {
	    		showLog(String.format("(GHOST)disconnectGatt:%s", ghostGatt.getDevice().getAddress()));
				ghostGatt.disconnect();
				ghostGatt.close();
				ghostGatt = null;
			}

			BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
			if (bluetoothAdapter.isEnabled() == false) {
				showLog("Bluetooth disabled");
				return;
			}
			
			SharedPreferences globalPreferences = AirPlanService.this.getSharedPreferences("GLOBAL", Context.MODE_MULTI_PROCESS);
			Set<String> macAddresses =  globalPreferences.getStringSet("BleAddresses", new HashSet<String>());
			Iterator<String> iterator = macAddresses.iterator();
			List<String> macAddressesToConnect = new ArrayList<String>();
			while (iterator.hasNext() == true) {
				String macAddress = iterator.next();
				SharedPreferences devicePreferences = AirPlanService.this.getSharedPreferences ("DEVICE_" + macAddress, Context.MODE_MULTI_PROCESS);
				BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(macAddress);
				if (bluetoothDevice != null) {
					if (devicePreferences.getBoolean("connect", false) == true && 
						devicePreferences.getBoolean("bind", false) == true) {
						if (getConnectionState(bluetoothDevice) != BluetoothProfile.STATE_CONNECTED) {
							macAddressesToConnect.add(macAddress);
						}
					}
				}
			}
			
			if (macAddressesToConnect.size() > 0) {

				// A scan still running from an earlier pass is stopped before a new one starts.
				if (isScan == true) {
					bluetoothAdapter.stopLeScan(ghostScanCallback);
					isScan = false;
				}
				if (bluetoothAdapter.isEnabled() == true) {
					// A refused scan is only logged and sets no timer.
					if (bluetoothAdapter.startLeScan(ghostScanCallback) == true) {
						showLog("(GHOST)startLeScan");
						isScan = true;
						mHandler.removeCallbacks(stopScan);
						mHandler.postDelayed(stopScan, GHOST_STOP_SCAN_DELAY);
					} else {
						showLog("(GHOST)startLeScan--FAILED");
					}
				} else {
					showLog("(GHOST)bluetoothAdapter--disable");
				}
			}

		}
	};
    
	/**
	 * Writes to both the slf4j log and logcat.
	 */
	private void showLog(String log) {
		LOG.debug(log);
		Log.d(TAG,log);
	}
	
	/**
	 * Level-to-advice table, loaded from Utils.getAQIRecommend on first use.
	 */
	Map<Integer, String> aqiRecommend = null;

	Map<Float, Integer> aqiStandard = null;

	
	/**
	 * Builds a per-sensor notification from a reading. The title is the stored "name", or the
	 * Bluetooth name; the text is the label, the PSI rounded to a whole number and the matching
	 * advice. It is shown only while the sensor's "bind" flag is true, which defaults to false
	 * here.
	 */
	public void setNotification(BluetoothDevice bluetoothDevice,
			AQXCondition aqxCondition) {
		if (aqiRecommend == null) {
			aqiRecommend = Utils.getAQIRecommend(mContext);
		}
		String recommend = "";
		// Takes the advice of the last key not above the PSI and stops at the first larger key, so
		// keys are expected in ascending order; keys 0, 50 and 100 with PSI 72 give the advice of
		// 50, and a PSI below every key gives an empty string.
		for (Map.Entry<Integer, String> entry : aqiRecommend.entrySet()) {
			if (entry.getKey() > aqxCondition.getPSI())
				break;
			recommend = entry.getValue();
		}
		SharedPreferences devicePreferences = getSharedPreferences("DEVICE_" + bluetoothDevice.getAddress(), Context.MODE_MULTI_PROCESS);
		String title = devicePreferences.getString("name", bluetoothDevice.getName());
		String text = getString(R.string.aqx_condition_data_aiq) + " " + Math.round(aqxCondition.getPSI()) + " " + recommend;
		showDeviceNotification(bluetoothDevice.getAddress(), title, text, title, devicePreferences.getBoolean("bind", false));
    }
    
	/**
	 * Builds a comma-terminated list of flag names for the GATT log. The PERMISSION_ and PROPERTY_
	 * constants share bit values, so one set bit adds every name whose constant matches:
	 * properties 0x12 give
	 * "PERMISSION_READ_ENCRYPTED,PERMISSION_WRITE,PROPERTY_NOTIFY,PROPERTY_READ,", and 0 gives an
	 * empty string.
	 */
	private static String gattProperty2String(int property) {
		String value = "";
		if ((property & BluetoothGattCharacteristic.PERMISSION_READ) != 0) {
			value += "PERMISSION_READ,";
		}
		
		if ((property & BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED) != 0) {
			value += "PERMISSION_READ_ENCRYPTED,";
		}
		
		if ((property & BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED_MITM) != 0) {
			value += "PERMISSION_READ_ENCRYPTED_MITM,";
		}
		
		if ((property & BluetoothGattCharacteristic.PERMISSION_WRITE) != 0) {
			value += "PERMISSION_WRITE,";
		}
		
		if ((property &  BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED) != 0) {
			value += "PERMISSION_WRITE_ENCRYPTED,";
		}
		
		if ((property &  BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED_MITM) != 0) {
			value += "PERMISSION_WRITE_ENCRYPTED_MITM,";
		}
		
		if ((property &  BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED) != 0) {
			value += "PERMISSION_WRITE_SIGNED,";
		}
		
		if ((property & BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED_MITM) != 0) {
			value += "PERMISSION_WRITE_SIGNED_MITM,";
		}
		
		if ((property & BluetoothGattCharacteristic.PROPERTY_BROADCAST) != 0) {
			value += "PROPERTY_BROADCAST,";
		}
		
		if ((property & BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS) != 0) {
			value += "PROPERTY_EXTENDED_PROPS,";
		}
		
		if ((property & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
			value += "PROPERTY_INDICATE,";
		}
		
		if ((property & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
			value += "PROPERTY_NOTIFY,";
		}
		
		if ((property & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
			value += "PROPERTY_READ,";
		}
		
		if ((property & BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE) != 0) {
			value += "PROPERTY_SIGNED_WRITE,";
		}
		
		if ((property & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
			value += "PROPERTY_WRITE,";
		}
		
		if ((property & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
			value += "PROPERTY_WRITE_NO_RESPONSE,";
		}
		return value;
	}
	
	/**
	 * Permission bits only, in the same format; 0x11 gives "PERMISSION_READ,PERMISSION_WRITE," and
	 * 0 an empty string.
	 */
	private static String gattPermission2String(int property) {
		String value = "";
		if ((property & BluetoothGattCharacteristic.PERMISSION_READ) != 0) {
			value += "PERMISSION_READ,";
		}
		
		if ((property & BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED) != 0) {
			value += "PERMISSION_READ_ENCRYPTED,";
		}
		
		if ((property & BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED_MITM) != 0) {
			value += "PERMISSION_READ_ENCRYPTED_MITM,";
		}
		
		if ((property & BluetoothGattCharacteristic.PERMISSION_WRITE) != 0) {
			value += "PERMISSION_WRITE,";
		}
		
		if ((property &  BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED) != 0) {
			value += "PERMISSION_WRITE_ENCRYPTED,";
		}
		
		if ((property &  BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED_MITM) != 0) {
			value += "PERMISSION_WRITE_ENCRYPTED_MITM,";
		}
		
		if ((property &  BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED) != 0) {
			value += "PERMISSION_WRITE_SIGNED,";
		}
		
		if ((property & BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED_MITM) != 0) {
			value += "PERMISSION_WRITE_SIGNED_MITM,";
		}
		return value;
	}

	/**
	 * Appends one line, a yyyy-MM-dd HH:mm:ss time, " --- ", the text and CRLF, to the GATT log of
	 * this start. Any error, a null mLogFile before the first onStartCommand included, is only
	 * printed.
	 */
	private void writeGAPPLog (String text) {
		FileWriter fileWriter = null ;
		try {
		    SimpleDateFormat sdfDate = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
		    Date now = new Date();

		    fileWriter = new FileWriter (this.mLogFile, true);
		    fileWriter.write(String.format("%s --- %s \r\n", sdfDate.format(now), text));
		    fileWriter.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			if (fileWriter != null) {
				try {
					fileWriter.close();
				} catch (IOException exIO){
					
				}
			}
		}
	}
	
	/**
	 * Stores one history packet on mHandler. A packet AQXHistory cannot parse adds a line to the
	 * GATT log. Otherwise it scales VOC for SKU2 sensors, saves history and condition when the
	 * temperature is valid, moves the sensor's last-history time forward, and on the end marker
	 * ends the download and broadcasts that history is complete.
	 */
	class RunnableWriteLog2 implements Runnable {
		byte[] mValue = null;
		BluetoothDevice mBluetoothDevice = null;
		BluetoothGatt mGatt = null;
		public RunnableWriteLog2 (byte[] value, BluetoothGatt gatt) {
			mValue = value;
			mGatt = gatt;
			mBluetoothDevice = gatt.getDevice();
		}
		
		public void run() {
			if(mValue != null) {
				AQXHistory aqxHistroy = 
					AQXHistory.parseFromDevice(
							mValue);
				if ( aqxHistroy == null) {
					writeGAPPLog("AQXHistory.parseFromDevice failed");
				} else {
			    	SharedPreferences devicePreferences = AirPlanService.this.getSharedPreferences("DEVICE_" + mBluetoothDevice.getAddress(), Context.MODE_MULTI_PROCESS);

					String sku = devicePreferences.getString("SKU","SKU1");
					// For "SKU2" sensors VOC is multiplied by 3.6 and capped at 5000: 1000 becomes
					// 3600, 1500 becomes 5400 and is capped to 5000. Any other SKU, "SKU1" by
					// default, is kept as is.
					if (sku.equalsIgnoreCase("SKU2") == true) {
				    	aqxHistroy.setVOC(aqxHistroy.getVOC() * 3.6f);
				        if(aqxHistroy.getVOC( ) > 5000f) {
				        	aqxHistroy.setVOC(5000f);
				        }
					}
					
					SharedPreferences globalPreferences = 
							AirPlanService.this.getSharedPreferences("GLOBAL", Context.MODE_MULTI_PROCESS);
					String macAddress = "";
					if(this.mBluetoothDevice != null) {
						macAddress = this.mBluetoothDevice.getAddress();
					}

					// The stored location is used, or 0,0 when none was stored.
					GeoService.GeoPoint geoPoint = new GeoService.GeoPoint(globalPreferences.getFloat("latitude", 0),
		    				globalPreferences.getFloat("longitude", 0));
					// Only readings above -40 are calibrated and saved; -40 itself is dropped, but
					// the time stamp below is still moved on.
					if (aqxHistroy.getTemperature() > -40) {
						Utils.calibrateSensorValue(aqxHistroy);
						AQXCondition aqxCondition = new AQXCondition (aqxHistroy);
						showLog("Write history:" + this.mBluetoothDevice.getAddress() + "," + aqxCondition.getPublishTime());

						AirPlanDatabaseHelper.persistent(aqxHistroy, macAddress, geoPoint, mContext);
						AirPlanDatabaseHelper.persistent(aqxCondition, macAddress, geoPoint, mContext);
					}
					// The "HISTORY" preferences hold per address the newest time stamp saved, and
					// it only moves forward; an older packet leaves it unchanged.
					globalPreferences = AirPlanService.this.getSharedPreferences("HISTORY", Context.MODE_MULTI_PROCESS);
					long lastLogLTime = globalPreferences.getLong(macAddress, 0);
					if (aqxHistroy.getPublishTimeTick() > lastLogLTime) {
						SharedPreferences.Editor editor = globalPreferences.edit();
						editor.putLong(macAddress, aqxHistroy.getPublishTimeTick());
						editor.apply();
					}
					
					// -1 is the end marker: the download leaves mGattWaitForLog, its watchdog
					// stops, and the completion broadcast goes out. Without it the watchdog keeps
					// asking again every 10 s.
					if (aqxHistroy.getHasLog() == -1) {

						LOG.info("History Done:"+ macAddress);
						mGattWaitForLog.remove(mGatt);
			    		if (mHistoryRunnable.containsKey(macAddress) == true) {
			    			mHandler.removeCallbacks(mHistoryRunnable.get(macAddress));
			    		}
						Intent i = new Intent("com.evtavo.planair.device.regaqxhistory.complete");
						i.putExtra("macAddress", this.mBluetoothDevice.getAddress());
						sendBroadcast(i);
					}
				}
			}
		}
	} 
	
	/**
	 * Handles one data notification or read on mHandler. The reading's log field decides what
	 * happens: 1 is a stored reading that is saved and notified, 10 and 11 are CO2 calibration
	 * results, -1 is a debug record, and any other value is a live reading that is broadcast,
	 * cached, notified and, with throttling, uploaded. SKU2 scaling, battery tag and location
	 * apply to all.
	 */
	class RunnableWriteLog implements Runnable {
		byte[] mValue = null;
		BluetoothDevice mBluetoothDevice = null;
		public RunnableWriteLog (byte[] value, BluetoothDevice bluetoothDevice) {
			mValue = value;
			mBluetoothDevice = bluetoothDevice;
		}
		
		public void run() {
			if(mValue != null) {
				AQXCondition aqxCondition = AQXCondition.parseFromDevice(mValue);
				if (aqxCondition != null) {
					// Type label sent with cloud uploads; SKU2 sensors get a different label.
					String sensorType = "Air Mentor Pro";
					SharedPreferences devicePreferences = AirPlanService.this.getSharedPreferences("DEVICE_" + mBluetoothDevice.getAddress(), Context.MODE_MULTI_PROCESS);
					// Same SKU2 scaling as for history: multiplied by 3.6 and capped at 5000.
					if (devicePreferences.getString("SKU","SKU1").equalsIgnoreCase("SKU2") == true) {
				    	aqxCondition.setVOC(aqxCondition.getVOC() * 3.6f);
				        if(aqxCondition.getVOC( ) > 5000f) {
				        	aqxCondition.setVOC(5000f);
				        }
						sensorType = "Air Mentor";
					}
					
					SharedPreferences globalPreferences = AirPlanService.this.getSharedPreferences("GLOBAL", Context.MODE_MULTI_PROCESS);
					String macAddress = "";
					if(mBluetoothDevice != null) {
						macAddress = mBluetoothDevice.getAddress();
					}
					// The double tag carries the battery level, or -1 while none has been read for
					// this address.
					aqxCondition.setDoubleTag(-1.0);
					if (mDeviceBatteryLevel.containsKey(mBluetoothDevice.getAddress()) == true) {
						aqxCondition.setDoubleTag(mDeviceBatteryLevel.get(mBluetoothDevice.getAddress()).longValue());
					}

					GeoService.GeoPoint aqxConditionGeoPoint = new GeoService.GeoPoint(globalPreferences.getFloat("latitude", 0),
		    				globalPreferences.getFloat("longitude", 0));
					// A position set in HomeActivity overrides the stored location for saving and
					// uploading.
					if (HomeActivity.ASSIGN_POSITION != null) {
						aqxConditionGeoPoint = new GeoService.GeoPoint(HomeActivity.ASSIGN_POSITION.latitude, HomeActivity.ASSIGN_POSITION.longtitude);
					}
					
					boolean processSensorData = true;
					// A temperature at or below -40 marks temperature and humidity as failed; such
					// a reading is still broadcast when live, but not saved when stored.
					if (aqxCondition.getTemperature() <= -40) {
						aqxCondition.setSensorTemperature(AQXCondition.SensorState.PLANAIR_SENSOR_FAIL.getValue());
						aqxCondition.setSensorHumidity(AQXCondition.SensorState.PLANAIR_SENSOR_FAIL.getValue());
					}
					// A stored reading is saved and notified but not broadcast; it also moves the
					// last-history time forward like RunnableWriteLog2.
					if (aqxCondition.getLog() == 1) {
						if (aqxCondition.getTemperature() > -40) {
							Utils.calibrateSensorValue(aqxCondition);
							AirPlanDatabaseHelper.persistent(aqxCondition, macAddress, aqxConditionGeoPoint, mContext);

							globalPreferences = AirPlanService.this.getSharedPreferences("HISTORY", Context.MODE_MULTI_PROCESS);
							showLog("Write sensor data for history:" + mBluetoothDevice.getAddress() + "," + aqxCondition.getPublishTime());
							long lastLogLTime = globalPreferences.getLong(macAddress, 0);
							if (aqxCondition.getPublishTimeTick() > lastLogLTime) {
								SharedPreferences.Editor editor = globalPreferences.edit();
								editor.putLong(macAddress, aqxCondition.getPublishTimeTick());
								editor.apply();
							}
							
							AirPlanService.this.setNotification(mBluetoothDevice, aqxCondition);
						}
						processSensorData = false;
					} else if (aqxCondition.getLog() == 10 || aqxCondition.getLog() == 11) { //calibration
						// 10 reports a successful calibration and 11 a failed one, as the "result"
						// extra.
						Intent i = new Intent("com.evtavo.planair.device.reqco2calibration.done");
						if (aqxCondition.getLog() == 10) {
							showLog("com.evtavo.planair.device.reqco2calibration.done:SUCCESS");
							i.putExtra("result", true);
						} else {
							showLog("com.evtavo.planair.device.reqco2calibration.done:FAILED");
							i.putExtra("result", false);
						}
						sendBroadcast(i);
						processSensorData = false;
					} else if (aqxCondition.getLog() == -1) { //debug log
						// Packs bytes 12 and 13 into the upper half and bytes 18 and 19 into the
						// lower half, most significant first; 0x01, 0x02, 0x03, 0x04 give
						// 0x01020304. The value is saved with the reading.
						long debugLog = 0;
						debugLog = debugLog | (long)((mValue[12] &0xFF) << 24);
						debugLog = debugLog | (long)((mValue[13] &0xFF) << 16);
						debugLog = debugLog | (long)((mValue[18] &0xFF) << 8);
						debugLog = debugLog | (long)(mValue[19] &0xFF);
						
						showLog("Write debugLog:" + mBluetoothDevice.getAddress() + "," + aqxCondition.getPublishTime());
						AirPlanDatabaseHelper.persistentDebugLog(aqxCondition, macAddress, aqxConditionGeoPoint, debugLog , mContext);
						processSensorData = false;
					} 
					
					// The battery tag is set again here after the branches above.
					if (mDeviceBatteryLevel.containsKey(macAddress) == true) {
						aqxCondition.setDoubleTag(mDeviceBatteryLevel.get(macAddress).longValue());
					}
					
					// Only live readings get here: they are calibrated, broadcast with the device
					// name and address, notified and cached in MAC_AQX_CONDITION.
					if (processSensorData == true) {
						if (aqxCondition.getLog() != 1) { //not a log data
							Utils.calibrateSensorValue(aqxCondition);
						}

						Intent i = new Intent("com.evtavo.planair.device.aqxupdate");
						i.putExtra("aqxCondition", aqxCondition);
						if (mBluetoothDevice != null) {
							i.putExtra("deviceName", mBluetoothDevice.getName());
							i.putExtra("deviceAddress", mBluetoothDevice.getAddress());
						}
						sendBroadcast(i);
						AirPlanService.this.setNotification(mBluetoothDevice, aqxCondition);

						if (MAC_AQX_CONDITION != null) {
							MAC_AQX_CONDITION.put(mBluetoothDevice.getAddress(), aqxCondition);
						}
						
						// Server posting applies only while HomeActivity.ENABLE_REALTIME_POST is
						// set. Per address a reading is sent when none was sent yet, when it is
						// more than REALTIME_POST_DURATION newer than the last one sent, or when
						// it is older than the last one, for a clock set back. With a last tick T
						// and duration D, tick T+D is held back and T+D+1 is sent.
						boolean bSendData = false;
						if (HomeActivity.ENABLE_REALTIME_POST == true) {
							if (mRealTimePostTime.containsKey(macAddress) == true) {
								long lastTime = mRealTimePostTime.get(macAddress);
								if (aqxCondition.getPublishTimeTick() - lastTime > HomeActivity.REALTIME_POST_DURATION) {
									bSendData = true;
								} 
								if (lastTime > aqxCondition.getPublishTimeTick()) {
									bSendData = true;
								}
							} else {
								bSendData = true;
							}
							if (bSendData == true) {
								AirPlanServer.sendSensorData(mContext, mBluetoothDevice.getAddress(), aqxCondition, 
										aqxConditionGeoPoint);
								mRealTimePostTime.put(macAddress, aqxCondition.getPublishTimeTick());
							}
						}
						
						// The cloud upload uses the same rule with its own mCloudUploadTime and a
						// duration from the default preferences; a missing or non-numeric value
						// keeps REALTIME_POST_DURATION.
						if(mIsSDKInit == true) {
							bSendData = false;
							if (mCloudUploadTime.containsKey(macAddress) == true) {
								long lastTime = mCloudUploadTime.get(macAddress);
								SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
								long duration = HomeActivity.REALTIME_POST_DURATION;
								try {
									duration = Long.parseLong(preferences.getString("AcerAOPUploadFrequency", String.valueOf(HomeActivity.REALTIME_POST_DURATION)));
								} catch (Exception exint){}

								if ((aqxCondition.getPublishTimeTick() - lastTime) > duration) {
									bSendData = true;
								} 
								if (lastTime > aqxCondition.getPublishTimeTick()) {
									bSendData = true;
								}
							} else {
								bSendData = true;
							}
							if (bSendData == true) {
								Calendar calendar = Calendar.getInstance();
								Date date = calendar.getTime();
								// TICK is the current wall-clock time in milliseconds, not the
								// reading's own time.
								Long timeCorrection = date.getTime();
								String devName = devicePreferences.getString("name", mBluetoothDevice.getName());
								try {
									JSONObject obj = new JSONObject();
									obj.put("TICK", timeCorrection);
									obj.put("MacAddress", macAddress);
									obj.put("Name", devName);
									obj.put("Type", sensorType);
									obj.put("IAQ", aqxCondition.getPSI());
									obj.put("PM25", aqxCondition.getPM25());
									obj.put("PM10", aqxCondition.getPM100());
									obj.put("PM100", aqxCondition.getPM100());
									obj.put("CO2", aqxCondition.getCO2());
									obj.put("VOC", aqxCondition.getVOC());
									obj.put("TEMP", aqxCondition.getTemperature());
									obj.put("HUM", aqxCondition.getHumidity() );
									if (HomeActivity.ASSIGN_POSITION != null) {
										obj.put("LAT", HomeActivity.ASSIGN_POSITION.latitude);
										obj.put("LON", HomeActivity.ASSIGN_POSITION.longtitude);
									} else {
										obj.put("LAT", aqxConditionGeoPoint.latitude);
										obj.put("LON", aqxConditionGeoPoint.longtitude);
									}
									
									// The upload time is stored only when BYOC.uploadSensorData
									// reports success, so a failed upload is tried again with the
									// next reading; JSON errors are swallowed.
									if (BYOC.uploadSensorData(mCcdiClient, mContext, macAddress, obj.toString())) {
										mCloudUploadTime.put(macAddress, aqxCondition.getPublishTimeTick());
									}
								} catch (Exception ex) {
									
								}
							}
						}
					}
				} 
			}
		}
	} 
	/**
	 * Address to the last battery level read, 0..255.
	 */
	private Map<String, Long> mDeviceBatteryLevel = new HashMap<String, Long>();

	//Send log to server
	Runnable mSendLog = new Runnable(){
		// One run of the upload loop on mLogHandler starts three database queries and then
		// processBYOCHistory. The "tblAQX" branch is what reschedules the loop: after a successful
		// commit it runs again at once, otherwise after 10 minutes. The "tblConnnectStatus" and
		// "tblEvent" branches upload alongside and keep their own progress in the "GLOBAL"
		// preferences.
		public void run(){
			Log.i(LOG_TAG, "mSendLog start");
			LOG.info("mSendLog start");
			SharedPreferences globalPreferences = AirPlanService.this.getSharedPreferences("GLOBAL", Context.MODE_MULTI_PROCESS);
			// Progress of the sensor-row upload: "latestLogId" is the highest _id accepted so far,
			// "-1" before the first commit.
			String lastPublishTime = globalPreferences.getString("latestPublishTime", "");
			String latestLogId = globalPreferences.getString("latestLogId", "-1");
			
			List<String> args = new ArrayList<String>();
			args.add("-1");
			args.add(latestLogId);
			// Rows with aqxSite_id -1 and an _id above the last accepted one, in ascending _id
			// order, with the limit argument "0,300".
			AirPlanDatabaseHelper.asyncQuery(mContext, "tblAQX", 
					null, 
					"aqxSite_id=? AND _id>? AND macAddress != ''", 
					args.toArray(new String[args.size()]), 
					null, 
					null, 
					"_id ASC", "0,300", new AirPlanDatabaseHelper.AsyncQueryCallback(){

						@Override
						public void success(JSONArray results) {
							JSONArray array = new JSONArray();
							int count = results.length();
							// Fewer than 30 new rows are left for a later run 10 minutes away, so
							// small batches wait until 30 have built up.
							if (count < 30) {
								setSendLogTimer("<30", REPORT_PERIOD);
								return ;
							}
							
							// The highest _id of the batch is collected here and committed only
							// after the server accepts it; rows the converter turns into null are
							// skipped but still count for the id.
							lSendLogLatestLogId = -1;
							for (int i = 0; i < count; i++) {
								try {
									JSONObject recordJSONObject = results.getJSONObject(i);
									int id = recordJSONObject.getInt("_id");
									if(id > lSendLogLatestLogId) {
										lSendLogLatestLogId = id;
									}
									recordJSONObject = AirPlanServer.toRecordJSON(recordJSONObject);
									if (recordJSONObject != null) {
										array.put(recordJSONObject);
									}
								} catch (JSONException ex) {
									
								}
							}
							
							AsyncHttpClient ahc = AirPlanServer.getServer(mContext);
							if (ahc != null) {
								RequestParams params = new RequestParams();
								params.add("json", array.toString());
								final String strSerial = AirPlanServer.nextSessionId();
								Log.i(LOG_TAG, String.format("Push data to server:%s, %d, %d",lastPublishTime,lSendLogLatestLogId,array.length()));
								LOG.info(String.format("Push data to server:%s, %d, %d",lastPublishTime,lSendLogLatestLogId, array.length()));
								String uri = AirPlanServer.url("https://sensor-sync.example/services/pushAQXConditions.php");
								ahc.post(uri, params, new AsyncHttpResponseHandler() {
									@Override
							        public void onSuccess(int statusCode, Header[] headers, final byte[] response) {
										showLog("onSuccess:" + strSerial);
										JSONObject responseJSONObject;
										try {
											responseJSONObject = new JSONObject(
													new String(response, 
															AirPlanServer.UTF8_CHARSET));
											String retString = responseJSONObject.getString("ret"); 
											// Only an OK reply commits: "latestPublishTime" is
											// saved when non-empty and "latestLogId" becomes the
											// batch's highest _id. With rows 101 to 220 sent, the
											// next query asks for _id above 220.
											if (retString.equalsIgnoreCase(AirPlanServer.AirPlanServerRet.OK) == true) {
												String latestPublishTime = responseJSONObject.getString("latestPublishTime");
												if (latestPublishTime.length() > 0) {
													SharedPreferences globalPreferences = AirPlanService.this.getSharedPreferences("GLOBAL", Context.MODE_MULTI_PROCESS);
													SharedPreferences.Editor editor = globalPreferences.edit();
													editor.putString("latestPublishTime", latestPublishTime);
													editor.apply();
												}
												SharedPreferences globalPreferences = AirPlanService.this.getSharedPreferences("GLOBAL", Context.MODE_MULTI_PROCESS);
												SharedPreferences.Editor editor = globalPreferences.edit();
												editor.putString("latestLogId", String.valueOf(lSendLogLatestLogId));
												editor.apply();
												// Interval 0 reruns the loop at once to work through
												// a backlog until fewer than 30 rows remain.
												setSendLogTimer("Commit",0);
											} else {
												showLog("ret:" + retString);		
												setSendLogTimer("Parse failed", REPORT_PERIOD);
											}
										} catch (JSONException ex) {
											Log.e(LOG_TAG, "parse json failt:" + ex.toString());
											LOG.error("parse json failt:" + ex.toString());
											LOG.error(new String(response, 
															AirPlanServer.UTF8_CHARSET));
											setSendLogTimer("jsonException", REPORT_PERIOD);
										}
									}
									@Override
							        public void onFailure(int statusCode, Header[] headers, final byte[] errorResponse, Throwable e) {
										Log.i(LOG_TAG, String.format("onFailure %s:statusCode:%d,%s", strSerial,statusCode,e.toString()));
										LOG.error(String.format("onFailure %s:statusCode:%d,%s",
												strSerial,statusCode,e.toString()));
										setSendLogTimer("onFailure", REPORT_PERIOD);
									}

								});
							} else {
								setSendLogTimer("asyncHttpClient null", REPORT_PERIOD);
							}
						}
						
						@Override
						public void failure() {
							Log.i("AirPlanService",String.format("failure database query failed"));
							LOG.error(String.format("failure database query failed"));
							setSendLogTimer("failure", REPORT_PERIOD);
						}});
			
			// Connect-status rows newer than the last accepted create time, sent as seconds; an
			// empty or unparsable time starts from 0.
			String lastConnectStatusPublishTime = globalPreferences.getString("latestConnectStatusPublishTime", "");
			args = new ArrayList<String>();
			if (lastConnectStatusPublishTime != "") {
				Date date = null; 
				try {
					date = Utils.ISO8601Format.parse(lastConnectStatusPublishTime);
					args.add(String.valueOf(date.getTime()/1000)); 
				} catch (ParseException e) { 
					args.add("0"); 
				}
			} else {
				args.add("0"); 
			}
			
			AirPlanDatabaseHelper.asyncQuery(mContext, "tblConnnectStatus", 
					null, 
					"createDatetime>? AND macAddress != ''", 
					args.toArray(new String[args.size()]), 
					null, 
					null, 
					"createDatetime ASC", "0,300", new AirPlanDatabaseHelper.AsyncQueryCallback(){
					@Override
					public void success(JSONArray results) {
						JSONArray array = new JSONArray();
						int count = results.length();
						// This branch also calls setSendLogTimer with 10 minutes when it has fewer
						// than 30 rows. setSendLogTimer first removes any pending run, so
						// whichever of the two callbacks calls it last decides when the loop runs
						// next.
						if (count < 30) {
							setSendLogTimer("<30", REPORT_PERIOD);
							return ;
						} else {
							for (int i = 0; i < count; i++) {
								try {
									JSONObject recordJSONObject = results.getJSONObject(i);
									recordJSONObject = AirPlanServer.toConnectStatusJSON(recordJSONObject);
									if (recordJSONObject != null)
										array.put(recordJSONObject);
								} catch (JSONException ex) {
									
								}
							}
							AsyncHttpClient ahc = AirPlanServer.getServer(mContext);
							if (ahc != null) {
								RequestParams params = new RequestParams();
								params.add("json", array.toString());
								final String strSerial = AirPlanServer.nextSessionId();
								Log.i(LOG_TAG, String.format("Push connect status to server:%s, %d",lastConnectStatusPublishTime, array.length()));
								LOG.info(String.format("Push status to server:%s, %d",lastConnectStatusPublishTime, array.length()));
								String uri = AirPlanServer.url("https://sensor-sync.example/services/pushConnectStatus.php");
								ahc.post(uri, params, new AsyncHttpResponseHandler() {
									@Override
							        public void onSuccess(int statusCode, Header[] headers, final byte[] response) {
										showLog("onSuccess:" + strSerial);
										JSONObject responseJSONObject;
										try {
											responseJSONObject = new JSONObject(
													new String(response, 
															AirPlanServer.UTF8_CHARSET));
											String retString = responseJSONObject.getString("ret"); 
											if (retString.equalsIgnoreCase(AirPlanServer.AirPlanServerRet.OK) == true) {
												// Only an OK reply with a non-empty
												// "latestCreateTime" moves this branch on; failures
												// just wait for the next run.
												String latestPublishTime = responseJSONObject.getString("latestCreateTime");
												if (latestPublishTime.length() > 0) {
													SharedPreferences globalPreferences = AirPlanService.this.getSharedPreferences("GLOBAL", Context.MODE_MULTI_PROCESS);
													SharedPreferences.Editor editor = globalPreferences.edit();
													editor.putString("latestConnectStatusPublishTime", latestPublishTime);
													editor.apply();
												}
											} else {
												showLog("ret:" + retString);		
											}
										} catch (JSONException ex) {
											Log.e(LOG_TAG, "parse json failt:" + ex.toString());
											LOG.error("parse json failt:" + ex.toString());
											LOG.error(new String(response, 
														AirPlanServer.UTF8_CHARSET));
										}
										
									}
									@Override
							        public void onFailure(int statusCode, Header[] headers, final byte[] errorResponse, Throwable e) {
										Log.i(LOG_TAG, String.format("onFailure %s:statusCode:%d,%s", strSerial,statusCode,e.toString()));
										LOG.error(String.format("onFailure %s:statusCode:%d,%s",
												strSerial,statusCode,e.toString()));
									}

								});
							}
						}
					}
					
					@Override
					public void failure() {
						Log.i("AirPlanService",String.format("failure database query failed"));
						LOG.error(String.format("failure database query failed"));
					}});

			// The Android ID is read once per process and then kept in the static field.
			if(ANDROID_ID == null) {
				ANDROID_ID = android.provider.Settings.Secure.getString(getContentResolver(),
				           Settings.Secure.ANDROID_ID);
			}

			String latestEventUpdatedTime = globalPreferences.getString("latestEventUpdatedTime", "");
			args = new ArrayList<String>();
			if (latestEventUpdatedTime != "") {
				Date date = null; 
				try {
					date = Utils.ISO8601Format.parse(latestEventUpdatedTime);
					args.add(String.valueOf(date.getTime()/1000)); 
				} catch (ParseException e) { 
					args.add("0"); 
				}
			} else {
				args.add("0"); 
			}
			
			// Event rows updated after the last accepted time, in seconds, with the same empty or
			// unparsable fallback to 0.
			AirPlanDatabaseHelper.asyncQuery(mContext, "tblEvent", 
					null, 
					"updateDatetime>? AND macAddress != ''", 
					args.toArray(new String[args.size()]), 
					null, 
					null, 
					"updateDatetime ASC", "0,300", new AirPlanDatabaseHelper.AsyncQueryCallback(){
					@Override
					public void success(JSONArray results) {
						JSONArray array = new JSONArray();
						int count = results.length();
						// Unlike the other two branches, any number of event rows above zero is
						// sent.
						if (count == 0) {
							return ;
						} else {
							for (int i = 0; i < count; i++) {
								try {
									JSONObject recordJSONObject = results.getJSONObject(i);
									recordJSONObject = AirPlanServer.toUserEventJSON(recordJSONObject);
									// Each event row is tagged with this device's Android ID.
									recordJSONObject.put("userDevice", ANDROID_ID);
									if (recordJSONObject != null)
										array.put(recordJSONObject);
								} catch (JSONException ex) {
									
								}
							}
							AsyncHttpClient ahc = AirPlanServer.getServer(mContext);
							if (ahc != null) {
								RequestParams params = new RequestParams();
								params.add("json", array.toString());
								final String strSerial = AirPlanServer.nextSessionId();
								Log.i(LOG_TAG, String.format("Push user event to server:%s, %d",latestEventUpdatedTime, array.length()));
								LOG.info(String.format("Push user event to server:%s, %d",latestEventUpdatedTime, array.length()));
								String uri = AirPlanServer.url("https://sensor-sync.example/services/pushUserEvent.php");
								ahc.post(uri, params, new AsyncHttpResponseHandler() {
									@Override
							        public void onSuccess(int statusCode, Header[] headers, final byte[] response) {
										showLog("onSuccess:" + strSerial);
										JSONObject responseJSONObject;
										try {
											responseJSONObject = new JSONObject(
													new String(response, 
															AirPlanServer.UTF8_CHARSET));
											String retString = responseJSONObject.getString("ret"); 
											if (retString.equalsIgnoreCase(AirPlanServer.AirPlanServerRet.OK) == true) {
												String latestPublishTime = responseJSONObject.getString("latestUpdateDatetime");
												if (latestPublishTime.length() > 0) {
													SharedPreferences globalPreferences = AirPlanService.this.getSharedPreferences("GLOBAL", Context.MODE_MULTI_PROCESS);
													SharedPreferences.Editor editor = globalPreferences.edit();
													editor.putString("latestEventUpdatedTime", latestPublishTime);
													editor.apply();
												}
											} else {
												showLog("ret:" + retString);		
											}
										} catch (JSONException ex) {
											Log.e(LOG_TAG, "parse json failt:" + ex.toString());
											LOG.error("parse json failt:" + ex.toString());
											LOG.error(new String(response, 
														AirPlanServer.UTF8_CHARSET));
										}
										
									}
									@Override
							        public void onFailure(int statusCode, Header[] headers, final byte[] errorResponse, Throwable e) {
										Log.i(LOG_TAG, String.format("onFailure %s:statusCode:%d,%s", strSerial,statusCode,e.toString()));
										LOG.error(String.format("onFailure %s:statusCode:%d,%s",
												strSerial,statusCode,e.toString()));
									}

								});
							}
						}
					}
					
					@Override
					public void failure() {
						Log.i("AirPlanService",String.format("failure database query failed"));
						LOG.error(String.format("failure database query failed"));
					}});
			// The cloud history upload piggybacks on each run; it returns at once while the SDK is
			// not ready or not logged in.
			processBYOCHistory();
		}
	};
	
	/**
	 * Keeps one pending mSendLog: any pending run is removed first, then 0 posts at once and any
	 * other interval posts with that delay; the tag is only logged.
	 */
	private void setSendLogTimer (String strTag, long interval) {
		Log.i(LOG_TAG, String.format("setSendLogTimer:%s---%d",strTag, interval));
		LOG.info(String.format("setSendLogTimer:%s---%d",strTag, interval));
		mLogHandler.removeCallbacks(mSendLog);
		if (interval == 0)
			mLogHandler.post(mSendLog);
		else
			mLogHandler.postDelayed(mSendLog, interval);
	}
	
	/**
	 * Created on the first onStartCommand; its being non-null marks the service as started.
	 */
	private Handler mLogHandler = null;
	/**
	 * True once the receivers were registered in onStartCommand.
	 */
	private boolean mReceiversRegistered = false;
	/**
	 * Highest _id of the sensor batch in flight, read by the success callback when committing.
	 */
	private long lSendLogLatestLogId = -1;
	/**
	 * GATT log file of this start; null until onStartCommand.
	 */
	private File mLogFile = null;
	/**
	 * Used for the vibration after a successful discovery; null before onStartCommand.
	 */
	private Vibrator mVibrator = null;
	/**
	 * Address to notification id, given in showDeviceNotification.
	 */
	private Map<String, Integer> mDeviceNotification = new HashMap<String, Integer>();
	/**
	 * Counts GATT_FAILURE and 133 statuses; any successful status resets it.
	 */
	private int mBluetoothCallbackFailureCount = 0;
	boolean restartBluetooth = false;
	/**
	 * Address to the tick of the last reading posted to the server.
	 */
	private Map<String, Long> mRealTimePostTime = new HashMap<String, Long>();
	/** Time of each sensor's last cloud upload, apart from mRealTimePostTime so that neither holds back the other. */
	private Map<String, Long> mCloudUploadTime = new HashMap<String, Long>();
	Map<String,AQXCondition> aqiCondition =  new HashMap<String,AQXCondition>();
	/**
	 * Created in onCreate.
	 */
	private CcdiClient mCcdiClient;
	/**
	 * True from a zero init result until onDestroy; gates cloud uploads, FUB reports and the
	 * history upload.
	 */
	private boolean mIsSDKInit = false;
	/**
	 * True while an initSDK call is pending.
	 */
	private boolean mProcessSDKInit = false;

	
	/**
	 * From API 23 on, true only when both storage permissions are already granted; it never asks
	 * for them, so callers simply skip SDK setup until they are. Below API 23 it is always true.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public boolean checkAOPPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int permissionCheckWrite = ContextCompat.checkSelfPermission(
					mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			int permissionCheckRead = ContextCompat.checkSelfPermission(
					mContext, Manifest.permission.READ_EXTERNAL_STORAGE);
			ArrayList<String> listPermission = new ArrayList<String>();
			if (permissionCheckWrite != PackageManager.PERMISSION_GRANTED) {
				listPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
			if (permissionCheckRead != PackageManager.PERMISSION_GRANTED) {
				listPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			}
			
			if (listPermission.size() > 0) {
				return false;
			}	        		
		}
		return true;
	}
	
	/**
	 * Every 10 minutes, refreshes the performance of events whose update time is less than
	 * AQXEvent.EventPerformancePeriod after their issue time. Exactly one reschedule happens on
	 * each path: after success, after a failed query, or when asyncQuery refuses to start.
	 */
	private Runnable mRefreshEventPerformance = new Runnable(){
		public void run() {
			boolean result;
			List<String> columns = new ArrayList<String>();
			columns.add("_id");
			columns.add("type");
			columns.add("macAddress");
			columns.add("issueDatetime");

			List<String> selectionArgs = new ArrayList<String>();
			// Rows where updateDatetime minus issueDatetime is below the period; only _id, type,
			// macAddress and issueDatetime are fetched.
			String selection = " (updateDatetime - issueDatetime) < ?";
			selectionArgs.add(String.valueOf(AQXEvent.EventPerformancePeriod));

			result = AirPlanDatabaseHelper.asyncQuery(mContext, "tblEvent", 
					columns.toArray(new String[columns.size()]), 
					selection, 
					selectionArgs.toArray(new String[selectionArgs.size()]), 
					null, 
					null, 
					null, 
					null, new AirPlanDatabaseHelper.AsyncQueryCallback(){
						@Override
						public void success(JSONArray results) {
							int count = results.length();
							// One AQXEvent object is reused for every row; rows whose id is
							// negative are skipped.
							AQXEvent event = new AQXEvent();
							for (int i=0; i<count; i++) {
								try {
									AirPlanDatabaseHelper.toObject(results.getJSONObject(i), event);
									if (event.getId() >= 0) {
										event.refreshPerformance(mContext,1);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							mLogHandler.postDelayed(mRefreshEventPerformance, EVENT_REFRESH_PERIOD);
						}

						@Override
						public void failure() {
							LOG.error("query failed");
							mLogHandler.postDelayed(mRefreshEventPerformance, EVENT_REFRESH_PERIOD);
						}});
			if (result == false) {
				LOG.error("query failed");
    			mLogHandler.postDelayed(mRefreshEventPerformance, EVENT_REFRESH_PERIOD);
			}
		}
	};
	
	/**
	 * Uploads stored sensor rows to BYOC in batches, tracked by "BYOCLatestLogId" apart from the
	 * server upload. It runs only when the SDK is ready and logged in; an exception from
	 * isLoggedIn is ignored and the upload goes on. Each finished batch stores its highest _id and
	 * calls this method again, so the backlog drains until a query returns no rows.
	 */
	private void processBYOCHistory() {
		Log.i("AOP_TAG","processBYOCHistory");
		if(mIsSDKInit == false) {
			Log.i("AOP_TAG","processBYOCHistory-not initial");
			return;
		}
		
		try {
			if (mCcdiClient.isLoggedIn() == false) {
				Log.i("AOP_TAG","processBYOCHistory-not login");
				return ;
			}
		} catch (Exception e) {}
		
		// "-1" means nothing uploaded yet, so the first query starts from the lowest _id.
		String latestLogId = mContext.getSharedPreferences("GLOBAL", Context.MODE_MULTI_PROCESS)
			.getString("BYOCLatestLogId", "-1");
		List<String> args = new ArrayList<String>();
		args.add("-1");
		args.add(latestLogId);
		AirPlanDatabaseHelper.asyncQuery(mContext, "tblAQX", 
				null, 
				"aqxSite_id=? AND _id>? AND macAddress != ''", 
				args.toArray(new String[args.size()]), 
				null, 
				null, 
				"_id ASC", "0,300", new AirPlanDatabaseHelper.AsyncQueryCallback(){
					@Override
					public void success(JSONArray results) {
						int count = results.length();
						if (count <= 0)
							return;

						
						for (int i = 0; i < count; i++) {
							JSONObject recordJSONObject;
							try {
								recordJSONObject = results.getJSONObject(i);
								// Each row gets its sensor's "SKU", "SKU1" by default; a row that
								// fails here is still passed on without it.
								SharedPreferences devicePreferences = mContext.getSharedPreferences("DEVICE_" + recordJSONObject.getString("macAddress"), Context.MODE_MULTI_PROCESS);
								String sku = devicePreferences.getString("SKU", "SKU1");
								recordJSONObject.put("SKU",sku);
							} catch (JSONException e) {
							}
						}
						
						BYOC.processSensorHistory(mCcdiClient, mContext, results, new BYOCDataTask.OnTaskDone(){
							@Override
							public void onFinish(Object obj) {
								// Only a JSONArray result moves progress on; any other result ends
								// the chain until the next call.
								if (obj != null && obj instanceof JSONArray) {
									JSONArray array = (JSONArray)obj;
									int count = array.length();
									long lastLogId = -1;
									for (int i=0; i< count; i++) {
										try {
											int id = array.getJSONObject(i).getInt("_id");
											if (id > lastLogId)
												lastLogId = id;
										} catch (JSONException e) {
											
										}
									}
									SharedPreferences globalPreferences = mContext.getSharedPreferences("GLOBAL", Context.MODE_MULTI_PROCESS);
									SharedPreferences.Editor editor = globalPreferences.edit();
									editor.putString("BYOCLatestLogId", String.valueOf(lastLogId));
									editor.apply();
									// Recursing only after the stored id has moved on is what
									// keeps the next query from fetching the same rows.
									processBYOCHistory();
								}
							}
							@Override
							public void onProgress(Object obj) {
							}});
					}
					
					@Override
					public void failure() {
						Log.e("AOP_TAG","processBYOCHistory--failure database query failed");
					}});
	}
	
	/**
	 * Saves a connect or disconnect event for one address with the stored location, or 0,0 when
	 * none was stored. onConnectionStateChange posts it with "connect" or "disconnect".
	 */
	class PersistantConnectStatusRunnable implements Runnable {
		String macAddress;
		String connectStatus;
		Context context;
		PersistantConnectStatusRunnable(Context context, String macAddress, String connectStatus) {
			this.macAddress = macAddress;
			this.connectStatus = connectStatus;
			this.context = context;
		}
		@Override
		public void run() {
			SharedPreferences globalPreferences = context.getSharedPreferences("GLOBAL", Context.MODE_MULTI_PROCESS);
			GeoService.GeoPoint geoPoint = new GeoService.GeoPoint(globalPreferences.getFloat("latitude", 0),
    				globalPreferences.getFloat("longitude", 0));
			AirPlanDatabaseHelper.persistentConnectStatus(macAddress, geoPoint, connectStatus, context);
		}
	}

}
