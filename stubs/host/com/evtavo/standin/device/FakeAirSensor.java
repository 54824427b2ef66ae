/*
 * Stand-in for the Air Mentor BLE air sensor (a device that cannot be had here). It runs on
 * Robolectric's Bluetooth shadows and speaks the GATT protocol AirPlanDevice defines: it advertises,
 * accepts connections, serves its services, answers reads, applies Sensor_Config commands, notifies
 * readings, indicates history and takes a firmware image over the OTA characteristics. Every
 * reading and record comes from the test or run that feeds it.
 */
package com.evtavo.standin.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.evtavo.airmentor.service.AirPlanDevice;
import com.evtavo.data.provider.AQXHistory;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.zip.CRC32;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowBluetoothManager;

/**
 * One fake sensor. Create it with its MAC and advertised name, set what it reports, then let the app
 * scan (advertise()) and connect (BluetoothDevice.connectGatt on its MAC is accepted). Everything
 * the sensor sends is posted to the main looper, as a radio would deliver it later.
 */
public class FakeAirSensor {
	/** One measurement: time in epoch seconds, temperature in degC, the rest in the packet's units. */
	public static class Reading {
		public final long time;
		public final int pm25, pm10, co2, voc, humidity, psi;
		public final double temperature;

		public Reading(long time, int pm25, int pm10, int co2, int voc, double temperature, int humidity, int psi) {
			this.time = time; this.pm25 = pm25; this.pm10 = pm10; this.co2 = co2; this.voc = voc;
			this.temperature = temperature; this.humidity = humidity; this.psi = psi;
		}
	}

	/** Advertised manufacturer id (0xFFFF, for tests) and the header byte whose high nibble marks the sensor. */
	public static final int COMPANY_ID = 0xFFFF;
	public static final byte ADVERTISED_HEADER = 0x10;

	private static final List<FakeAirSensor> SENSORS = new ArrayList<FakeAirSensor>();

	private final Context mContext = RuntimeEnvironment.getApplication();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final String mName;
	private final BluetoothDevice mDevice;
	private String mModelName = "", mFirmwareVersion = "", mManufacturer = "", mImageVersion = null;
	private int mBattery = 0;
	private boolean mOnCharger = false, mCalibrationOk = true, mHasOta = true, mRealtime = false;
	private Reading mLatest = null;
	private final List<Reading> mRecords = new ArrayList<Reading>();
	private final List<byte[]> mCommands = new ArrayList<byte[]>();
	private final Set<BluetoothGatt> mConnected = new LinkedHashSet<BluetoothGatt>();
	private final Set<UUID> mSubscribed = new HashSet<UUID>();
	private long mHistorySince = -1;
	private ByteArrayOutputStream mUpload = null;
	private long mUploadLength = 0;
	private byte[] mImage = null;
	private List<BluetoothGattService> mServices = null;

	public FakeAirSensor(String macAddress, String name) {
		mName = name;
		mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAddress);
		ShadowBluetoothDevice shadow = Shadow.extract(mDevice);
		shadow.setName(name);
		shadow.setGattConnectionInterceptor(this::attach);
		synchronized (SENSORS) {
			for (int i = SENSORS.size() - 1; i >= 0; i--)	// earlier tests' sensors and this MAC's old one
				if (SENSORS.get(i).mContext != mContext || SENSORS.get(i).mDevice.equals(mDevice))
					SENSORS.remove(i);
			SENSORS.add(this);
		}
	}

	public FakeAirSensor setModelName(String modelName) { mModelName = modelName; update(); return this; }
	public FakeAirSensor setFirmwareVersion(String version) { mFirmwareVersion = version; update(); return this; }
	public FakeAirSensor setManufacturer(String manufacturer) { mManufacturer = manufacturer; update(); return this; }
	public FakeAirSensor setBattery(int percent) { mBattery = percent; update(); return this; }
	/** On the charger (DC mode); the sensor takes a firmware image only then. */
	public FakeAirSensor setOnCharger(boolean onCharger) { mOnCharger = onCharger; update(); return this; }
	/** Whether the next CO2 calibration succeeds (log code 10) or fails (11). */
	public FakeAirSensor setCalibrationResult(boolean ok) { mCalibrationOk = ok; return this; }
	/** Leaves the OTA service out; call before the first connection. */
	public FakeAirSensor withoutOtaService() { mHasOta = false; return this; }
	/** The version the sensor reports after it has taken a verified image (and restarted). */
	public FakeAirSensor setImageVersion(String version) { mImageVersion = version; return this; }

	public BluetoothDevice getDevice() { return mDevice; }
	/** Every Sensor_Config command written, in order. */
	public List<byte[]> getCommands() { return mCommands; }
	/** The last command with this opcode, or null. */
	public byte[] lastCommand(byte opcode) {
		for (int i = mCommands.size() - 1; i >= 0; i--)
			if (mCommands.get(i).length > 0 && mCommands.get(i)[0] == opcode)
				return mCommands.get(i);
		return null;
	}
	/** The last firmware image taken over OTA (verified), or null. */
	public byte[] getFirmwareImage() { return mImage; }
	public boolean isConnected() { return !connections().isEmpty(); }

	/** The open connections; one the app closed without disconnecting is forgotten. */
	private List<BluetoothGatt> connections() {
		List<BluetoothGatt> open = new ArrayList<BluetoothGatt>();
		for (BluetoothGatt gatt : mConnected)
			if (!((ShadowBluetoothGatt) Shadow.extract(gatt)).isClosed())
				open.add(gatt);
		mConnected.retainAll(open);
		return open;
	}

	/** Stores a record for the next history request. */
	public FakeAirSensor addRecord(Reading record) { mRecords.add(record); return this; }

	/**
	 * A new measurement: it becomes what Sensor_Data reads, and is notified as a live reading (log 0)
	 * while real-time notify is on, else as a stored sample (log 1).
	 */
	public void measure(Reading reading) {
		mLatest = reading;
		update();
		notify(AirPlanDevice.Sensor_Data_UUID, dataPacket(mRealtime ? 0 : 1, reading));
	}

	/** Offers the advertisement to every running LE scan, old and new API. */
	public void advertise() {
		byte[] name = mName.getBytes(StandardCharsets.UTF_8);
		byte[] record = new byte[3 + 2 + name.length + 6];
		int i = 0;
		record[i++] = 2; record[i++] = ScanRecord.DATA_TYPE_FLAGS; record[i++] = 0x06;
		record[i++] = (byte) (name.length + 1); record[i++] = ScanRecord.DATA_TYPE_LOCAL_NAME_COMPLETE;
		System.arraycopy(name, 0, record, i, name.length);
		i += name.length;
		record[i++] = 5; record[i++] = (byte) ScanRecord.DATA_TYPE_MANUFACTURER_SPECIFIC_DATA;
		record[i++] = (byte) COMPANY_ID; record[i++] = (byte) (COMPANY_ID >> 8);
		record[i++] = ADVERTISED_HEADER; record[i] = (byte) mBattery;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		for (BluetoothAdapter.LeScanCallback callback : new ArrayList<BluetoothAdapter.LeScanCallback>(
				((org.robolectric.shadows.ShadowBluetoothAdapter) Shadow.extract(adapter)).getLeScanCallbacks()))
			callback.onLeScan(mDevice, -60, record);
		if (adapter.getBluetoothLeScanner() != null) {
			ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
			ScanResult result = new ScanResult(mDevice, ScanRecord.parseFromBytes(record), -60, SystemClock.elapsedRealtimeNanos());
			for (ScanCallback callback : new ArrayList<ScanCallback>(scanner.getScanCallbacks()))
				callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
		}
	}

	/** The sensor goes away (out of range or restarting): every connection is dropped. */
	public void dropConnections() {
		for (BluetoothGatt gatt : connections())
			((ShadowBluetoothGatt) Shadow.extract(gatt)).notifyDisconnection(mDevice.getAddress());
	}

	// ---- GATT side ----

	private List<BluetoothGattService> services() {
		if (mServices != null)
			return mServices;
		mServices = new ArrayList<BluetoothGattService>();
		int r = BluetoothGattCharacteristic.PROPERTY_READ, w = BluetoothGattCharacteristic.PROPERTY_WRITE;
		BluetoothGattService sensor = service(AirPlanDevice.Sensor_Service_UUID);
		characteristic(sensor, AirPlanDevice.Sensor_Data_UUID, r | BluetoothGattCharacteristic.PROPERTY_NOTIFY, true);
		characteristic(sensor, AirPlanDevice.Sensor_History_UUID, BluetoothGattCharacteristic.PROPERTY_INDICATE, true);
		characteristic(sensor, AirPlanDevice.Sensor_Config_UUID, r | w, false).setValue(new byte[0]);
		characteristic(service(AirPlanDevice.Battery_Service_UUID), AirPlanDevice.Battery_Level_UUID, r, false);
		BluetoothGattService info = service(AirPlanDevice.Device_Information_UUID);
		characteristic(info, AirPlanDevice.Device_Manufacturer_UUID, r, false);
		characteristic(info, AirPlanDevice.Device_FirmwareVersion_UUID, r, false);
		characteristic(info, AirPlanDevice.Device_ModelName_UUID, r, false);
		if (mHasOta) {
			BluetoothGattService ota = service(AirPlanDevice.Upgrade_Service_UUID);
			characteristic(ota, AirPlanDevice.Upgrade_ControlPoint_UUID, w | BluetoothGattCharacteristic.PROPERTY_NOTIFY, true);
			characteristic(ota, AirPlanDevice.Upgrade_Data_UUID, w, false);
		}
		update();
		return mServices;
	}

	private BluetoothGattService service(UUID uuid) {
		BluetoothGattService s = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		mServices.add(s);
		return s;
	}

	private BluetoothGattCharacteristic characteristic(BluetoothGattService s, UUID uuid, int properties, boolean cccd) {
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
				BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
		if (cccd)
			c.addDescriptor(new BluetoothGattDescriptor(AirPlanDevice.Sensor_Descriptor_UUID,
					BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		s.addCharacteristic(c);
		return c;
	}

	private BluetoothGattCharacteristic find(UUID uuid) {
		for (BluetoothGattService s : mServices == null ? new ArrayList<BluetoothGattService>() : mServices)
			if (s.getCharacteristic(uuid) != null)
				return s.getCharacteristic(uuid);
		return null;
	}

	/** Puts the current values where reads find them. */
	private void update() {
		if (mServices == null)
			return;
		find(AirPlanDevice.Sensor_Data_UUID).setValue(mLatest == null ? new byte[0] : dataPacket(0, mLatest));
		find(AirPlanDevice.Battery_Level_UUID).setValue(new byte[] { (byte) mBattery });
		find(AirPlanDevice.Device_Manufacturer_UUID).setValue(mManufacturer.getBytes(StandardCharsets.UTF_8));
		find(AirPlanDevice.Device_FirmwareVersion_UUID).setValue(mFirmwareVersion.getBytes(StandardCharsets.UTF_8));
		find(AirPlanDevice.Device_ModelName_UUID).setValue(mModelName.getBytes(StandardCharsets.UTF_8));
	}

	/** A new connection from the app: serve the services and accept it a moment later. */
	private void attach(BluetoothGatt gatt) {
		ShadowBluetoothGatt shadow = Shadow.extract(gatt);
		for (BluetoothGattService s : services()) {
			shadow.addDiscoverableService(s);
			for (BluetoothGattCharacteristic c : s.getCharacteristics())
				if (c.getDescriptor(AirPlanDevice.Sensor_Descriptor_UUID) != null)
					shadow.allowCharacteristicNotification(c);
		}
		shadow.setGattCallback(new Link(shadow.getGattCallback()));
		mHandler.post(() -> { if (!shadow.isClosed()) shadow.notifyConnection(mDevice.getAddress()); });
	}

	/** Keeps the phone's list of connected GATT devices (BluetoothManager.getConnectionState) true. */
	private static void syncConnectedDevices(Context context) {
		ShadowBluetoothManager manager = Shadow.extract(context.getSystemService(Context.BLUETOOTH_SERVICE));
		ShadowBluetoothManager.reset();
		synchronized (SENSORS) {
			for (FakeAirSensor s : SENSORS)
				if (s.mContext == context && s.isConnected())
					manager.addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, s.mDevice);
		}
	}

	/** Sends a notification/indication on every connection that subscribed to the characteristic. */
	private void notify(UUID uuid, byte[] value) {
		BluetoothGattCharacteristic c = find(uuid);
		if (c == null)
			return;
		mHandler.post(() -> {
			if (!mSubscribed.contains(uuid))
				return;
			for (BluetoothGatt gatt : connections()) {
				ShadowBluetoothGatt shadow = Shadow.extract(gatt);
				c.setValue(value);
				((Link) shadow.getGattCallback()).mApp.onCharacteristicChanged(gatt, c, value);
			}
			update();	// reads see the current reading again, not the last notification
		});
	}

	private void sendHistory() {
		if (mHistorySince < 0 || !mSubscribed.contains(AirPlanDevice.Sensor_History_UUID))
			return;
		List<Reading> records = new ArrayList<Reading>();
		for (Reading record : mRecords)
			if (record.time > mHistorySince)
				records.add(record);
		records.sort((a, b) -> Long.compare(a.time, b.time));
		mHistorySince = -1;
		for (int i = 0; i < records.size(); i++)
			notify(AirPlanDevice.Sensor_History_UUID, historyPacket(records.get(i), i == records.size() - 1));
	}

	private void onConfig(byte[] v) {
		mCommands.add(v.clone());
		switch (v[0]) {
		case AirPlanDevice.CONFIG_HISTORY:
			mHistorySince = u32(v, 1);
			sendHistory();
			break;
		case AirPlanDevice.CONFIG_REALTIME_NOTIFY:
			mRealtime = v[1] == 1;
			break;
		case AirPlanDevice.CONFIG_SENSOR_ENABLE:
			if (mLatest != null)
				notify(AirPlanDevice.Sensor_Data_UUID, dataPacket(0, mLatest));
			break;
		case AirPlanDevice.CONFIG_CO2_CALIBRATION:
			notify(AirPlanDevice.Sensor_Data_UUID, dataPacket(mCalibrationOk ? 10 : 11,
					mLatest != null ? mLatest : new Reading(System.currentTimeMillis() / 1000, 0, 0, 0, 0, 0, 0, 0)));
			break;
		default:	// light level, sound notification, sleep mode: kept in getCommands()
			break;
		}
	}

	private void onControlPoint(byte[] v) {
		byte answer = AirPlanDevice.UPGRADE_OK;
		switch (v[0]) {
		case AirPlanDevice.UPGRADE_PREPARE_DOWNLOAD:
			mUpload = null;
			if (!mOnCharger)
				answer = AirPlanDevice.UPGRADE_NO_DC;
			break;
		case AirPlanDevice.UPGRADE_DOWNLOAD:
			mUploadLength = u32(v, 1);
			mUpload = new ByteArrayOutputStream();
			break;
		case AirPlanDevice.UPGRADE_VERIFY:
			CRC32 crc = new CRC32();
			byte[] image = mUpload == null ? new byte[0] : mUpload.toByteArray();
			crc.update(image);
			if (mUpload == null || image.length != mUploadLength || crc.getValue() != u32(v, 1)) {
				answer = AirPlanDevice.UPGRADE_FAILED;
			} else {	// take the image, restart a moment later
				mImage = image;
				if (mImageVersion != null)
					mFirmwareVersion = mImageVersion;
				mHandler.postDelayed(() -> { update(); dropConnections(); }, 1000);
			}
			mUpload = null;
			break;
		case AirPlanDevice.UPGRADE_ABORT:
			mUpload = null;
			break;
		default:
			answer = AirPlanDevice.UPGRADE_FAILED;
		}
		notify(AirPlanDevice.Upgrade_ControlPoint_UUID, new byte[] { answer });
	}

	/** Sits between the shadow and the app's callback: the sensor sees what the app does. */
	private class Link extends BluetoothGattCallback {
		final BluetoothGattCallback mApp;

		Link(BluetoothGattCallback app) { mApp = app; }

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED)
				mConnected.add(gatt);
			else if (mConnected.remove(gatt) && mConnected.isEmpty())
				mSubscribed.clear();
			syncConnectedDevices(mContext);
			mApp.onConnectionStateChange(gatt, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			mApp.onServicesDiscovered(gatt, status);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value, int status) {
			mApp.onCharacteristicRead(gatt, c, value, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
			byte[] v = c.getValue();
			if (v != null && v.length > 0) {
				if (c.getUuid().equals(AirPlanDevice.Sensor_Config_UUID))
					onConfig(v);
				else if (c.getUuid().equals(AirPlanDevice.Upgrade_ControlPoint_UUID))
					onControlPoint(v);
				else if (c.getUuid().equals(AirPlanDevice.Upgrade_Data_UUID) && mUpload != null)
					mUpload.write(v, 0, v.length);
			}
			mApp.onCharacteristicWrite(gatt, c, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
			UUID uuid = d.getCharacteristic().getUuid();
			if (Arrays.equals(d.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE))
				mSubscribed.remove(uuid);
			else
				mSubscribed.add(uuid);
			mApp.onDescriptorWrite(gatt, d, status);
			if (uuid.equals(AirPlanDevice.Sensor_History_UUID))
				sendHistory();
		}
	}

	// ---- packets, as the layout in AQXCondition/AQXHistory.parseFromDevice reads them ----

	private byte[] dataPacket(int log, Reading r) {
		byte[] p = new byte[20];
		p[0] = (byte) log;
		put16(p, 1, r.pm25); put16(p, 3, r.pm10); put16(p, 5, r.co2); put16(p, 7, r.voc);
		put16(p, 9, (int) Math.round(r.temperature * 10));
		p[11] = (byte) r.humidity;
		put16(p, 12, r.psi);
		put16(p, 14, (int) (r.time >> 16)); put16(p, 16, (int) r.time);
		p[18] = (byte) mBattery;
		p[19] = (byte) (mOnCharger ? 1 : 0);
		return p;
	}

	private static byte[] historyPacket(Reading r, boolean last) {
		byte[] p = new byte[20];
		put16(p, 0, (int) (r.time >> 16)); put16(p, 2, (int) r.time);
		put16(p, 4, r.pm25); put16(p, 6, r.pm10); put16(p, 8, r.co2); put16(p, 10, r.voc);
		put16(p, 12, (int) Math.round(r.temperature * 10));
		p[14] = (byte) r.humidity;
		p[15] = AQXHistory.TYPE_RECORD;
		p[16] = (byte) (last ? 0xFF : 1);
		put16(p, 17, r.psi);
		return p;
	}

	private static void put16(byte[] p, int offset, int value) {
		p[offset] = (byte) (value >> 8);
		p[offset + 1] = (byte) value;
	}

	private static long u32(byte[] v, int offset) {
		long value = 0;
		for (int i = 0; i < 4 && offset + i < v.length; i++)
			value = (value << 8) | (v[offset + i] & 0xFF);
		return value;
	}
}
