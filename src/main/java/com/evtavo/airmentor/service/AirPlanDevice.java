package com.evtavo.airmentor.service;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The BLE model of the Air Mentor sensor: its services and characteristics, the commands the app
 * writes to it, a per-connection queue that keeps one GATT operation on the air at a time (Android
 * drops a second one while the first is pending), and the over-the-air firmware update.
 *
 * Packets are big-endian. Sensor_Config commands start with an opcode (CONFIG_*). The firmware
 * update talks to the OTA service: commands are written to Upgrade_ControlPoint, which answers each
 * with a one-byte notification (UPGRADE_OK, UPGRADE_FAILED, UPGRADE_NO_DC); the image goes to
 * Upgrade_Data in UPGRADE_CHUNK_SIZE pieces, each sent when the previous write is confirmed:
 *   enable the control point notifications, PREPARE_DOWNLOAD, DOWNLOAD [length uint32],
 *   the data, VERIFY [CRC32 of the image uint32]; ABORT at any time.
 */
public class AirPlanDevice {
	private final static String TAG = "AirPlanDevice";
	private static final Logger LOG = LoggerFactory.getLogger(AirPlanDevice.class);

	/** The sensor's own service and its characteristics (live data, history, commands). */
	public final static UUID Sensor_Service_UUID = UUID.fromString("8b5d0001-c3ec-46e4-9b90-efa34625da29");
	public final static UUID Sensor_Data_UUID = UUID.fromString("8b5d0002-c3ec-46e4-9b90-efa34625da29");
	public final static UUID Sensor_History_UUID = UUID.fromString("8b5d0003-c3ec-46e4-9b90-efa34625da29");
	public final static UUID Sensor_Config_UUID = UUID.fromString("8b5d0004-c3ec-46e4-9b90-efa34625da29");
	/** The client characteristic configuration descriptor that turns notifications/indications on. */
	public final static UUID Sensor_Descriptor_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	public final static UUID Battery_Service_UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
	public final static UUID Battery_Level_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
	public final static UUID Device_Information_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
	public final static UUID Device_Manufacturer_UUID = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
	public final static UUID Device_FirmwareVersion_UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
	public final static UUID Device_ModelName_UUID = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
	/** The firmware update service of the sensor's BLE chip, its control point and data characteristics. */
	public final static UUID Upgrade_Service_UUID = UUID.fromString("ae5d1e47-5c13-43a0-8635-82ad38a1381f");
	public final static UUID Upgrade_ControlPoint_UUID = UUID.fromString("a3dd50bf-f7a7-4e99-838e-570a086c661b");
	public final static UUID Upgrade_Data_UUID = UUID.fromString("a2e86c7a-d961-4091-b74f-2409e72efe26");

	/** Sensor_Config opcodes (first byte of each command). */
	public final static byte CONFIG_HISTORY = 0x01;
	public final static byte CONFIG_REALTIME_NOTIFY = 0x02;
	public final static byte CONFIG_LIGHT_LEVEL = 0x03;
	public final static byte CONFIG_SOUND_NOTIFICATION = 0x04;
	public final static byte CONFIG_SLEEP_MODE = 0x05;
	public final static byte CONFIG_SENSOR_ENABLE = 0x06;
	public final static byte CONFIG_CO2_CALIBRATION = 0x07;

	/** Upgrade_ControlPoint commands and answers. */
	public final static byte UPGRADE_PREPARE_DOWNLOAD = 0x01;
	public final static byte UPGRADE_DOWNLOAD = 0x02;
	public final static byte UPGRADE_VERIFY = 0x03;
	public final static byte UPGRADE_ABORT = 0x07;
	public final static byte UPGRADE_OK = 0x00;
	public final static byte UPGRADE_FAILED = 0x01;
	public final static byte UPGRADE_NO_DC = 0x02;
	/** Bytes of image per Upgrade_Data write (the default ATT payload). */
	public final static int UPGRADE_CHUNK_SIZE = 20;

	/** Steps of a firmware update, in order; the value travels as "UpgradeState". */
	public enum FirmwareUpgradeState {
		CHECKVERSION(0), DOWNLOD_FIRMWARE(1), PREPARE(2), READY_DESCRIPTOR(3), DOWNLOAD(4),
		TRANSFER(5), VERIFY(6), VERIFIED(7), ABORD(8), ABORDSEND(9), DONE(10);
		private final int mValue;
		FirmwareUpgradeState(int value) { mValue = value; }
		public int getValue() { return mValue; }
	}

	/** How a firmware update ended; the value travels as "UpgradeResult" with state DONE. */
	public enum FirmwareUpgradeResult {
		SUCCESS(0), NETWORK_NOT_AVAILABLE(1), DOWNLOAD_FAILED(2), NO_NEW_VERSION(3), LATSTET_VERSION(4),
		CURRENT_VERSION(5), VERIFY_FAILED(6), USER_ABORD(7), LOST_CONNECTION(8), NO_OTA_SERVICE(9),
		INTERNAL_ERROR(10), NO_DC(11);
		private final int mValue;
		FirmwareUpgradeResult(int value) { mValue = value; }
		public int getValue() { return mValue; }
	}

	/** The firmware updates in progress, one per connection. */
	public static Map<BluetoothGatt, GattDeviceUpgrade> GattsUpdrageQueue = new HashMap<BluetoothGatt, GattDeviceUpgrade>();

	/** One queued GATT operation; the value is kept here because commands share one characteristic. */
	private static class GattCommand {
		BluetoothGattCharacteristic mCharacteristic;
		BluetoothGattDescriptor mDescriptor;
		byte[] mValue;

		boolean execute(BluetoothGatt gatt) {
			if (mDescriptor != null) {
				mDescriptor.setValue(mValue);
				return gatt.writeDescriptor(mDescriptor);
			}
			if (mValue == null)
				return gatt.readCharacteristic(mCharacteristic);
			mCharacteristic.setValue(mValue);
			return gatt.writeCharacteristic(mCharacteristic);
		}

		Object target() {
			return mDescriptor != null ? mDescriptor : mCharacteristic;
		}
	}

	private static final Map<BluetoothGatt, LinkedList<GattCommand>> mCommands = new HashMap<BluetoothGatt, LinkedList<GattCommand>>();
	private static final Map<BluetoothGatt, GattCommand> mRunning = new HashMap<BluetoothGatt, GattCommand>();

	/**
	 * Starts the next queued operation of a connection unless one is still on the air; post it after
	 * queuing commands and after each commandDone.
	 */
	public static class GattQueue implements Runnable {
		private final BluetoothGatt mGatt;
		private final Handler mHandler;

		public GattQueue(BluetoothGatt gatt, Handler handler) {
			mGatt = gatt;
			mHandler = handler;
		}

		public void run() {
			GattCommand command;
			synchronized (mCommands) {
				LinkedList<GattCommand> queue = mCommands.get(mGatt);
				if (mRunning.containsKey(mGatt) || queue == null || queue.isEmpty())
					return;
				command = queue.poll();
				mRunning.put(mGatt, command);	// before executing: the answer may come at once
			}
			boolean started = false;
			try {
				started = command.execute(mGatt);
			} catch (Exception ex) {
				Log.w(TAG, "GattQueue: " + ex);
			}
			if (!started) {
				LOG.warn("GattQueue: operation refused, skipped");
				synchronized (mCommands) {
					if (mRunning.get(mGatt) == command)
						mRunning.remove(mGatt);
				}
				mHandler.post(new GattQueue(mGatt, mHandler));
			}
		}
	}

	private static boolean enqueue(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
			BluetoothGattDescriptor descriptor, byte[] value) {
		if (gatt == null || (characteristic == null && descriptor == null))
			return false;
		GattCommand command = new GattCommand();
		command.mCharacteristic = characteristic;
		command.mDescriptor = descriptor;
		command.mValue = value;
		synchronized (mCommands) {
			LinkedList<GattCommand> queue = mCommands.get(gatt);
			if (queue == null) {
				queue = new LinkedList<GattCommand>();
				mCommands.put(gatt, queue);
			}
			queue.add(command);
		}
		return true;
	}

	private static BluetoothGattCharacteristic getCharacteristic(BluetoothGatt gatt, UUID service, UUID characteristic) {
		BluetoothGattService s = gatt == null ? null : gatt.getService(service);
		return s == null ? null : s.getCharacteristic(characteristic);
	}

	/** Queues writing the descriptor with the value it holds now. */
	public static boolean writeDescriptor(BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {
		return enqueue(gatt, null, descriptor, descriptor.getValue());
	}

	/** Queues a read of a characteristic; false when the sensor does not have it. */
	public static boolean readFromGatt(BluetoothGatt gatt, UUID service, UUID characteristic) {
		return enqueue(gatt, getCharacteristic(gatt, service, characteristic), null, null);
	}

	/** Forgets the queued and running operations of a connection (it was connected anew or lost). */
	public static void clearCommand(BluetoothGatt gatt) {
		synchronized (mCommands) {
			mCommands.remove(gatt);
			mRunning.remove(gatt);
		}
	}

	/** Marks the operation on the given characteristic or descriptor finished, so the next can start. */
	public static void commandDone(BluetoothGatt gatt, Object obj, int status) {
		if (status != BluetoothGatt.GATT_SUCCESS)
			LOG.warn("commandDone: status " + status);
		synchronized (mCommands) {
			GattCommand running = mRunning.get(gatt);
			if (running != null && running.target() == obj)
				mRunning.remove(gatt);
		}
	}

	private static boolean writeConfig(BluetoothGatt gatt, byte... command) {
		return enqueue(gatt, getCharacteristic(gatt, Sensor_Service_UUID, Sensor_Config_UUID), null, command);
	}

	private static void putUInt32(byte[] buffer, int offset, long value) {
		buffer[offset] = (byte) (value >> 24);
		buffer[offset + 1] = (byte) (value >> 16);
		buffer[offset + 2] = (byte) (value >> 8);
		buffer[offset + 3] = (byte) value;
	}

	/**
	 * Queues the history request: the sensor sends, as Sensor_History indications, the records after
	 * the last one already held (HISTORY preferences, epoch milliseconds under the MAC). True when queued.
	 */
	public static boolean getHistory(BluetoothGatt gatt, Context context) {
		long tick = context.getSharedPreferences("HISTORY", Context.MODE_MULTI_PROCESS)
				.getLong(gatt.getDevice().getAddress(), 0);
		byte[] command = new byte[5];
		command[0] = CONFIG_HISTORY;
		putUInt32(command, 1, tick / 1000);
		return writeConfig(gatt, command);
	}

	/** Queues turning the live readings on (every reading notified) or off (stored samples only). */
	public static boolean realtimeNotify(BluetoothGatt gatt, boolean enable) {
		return writeConfig(gatt, CONFIG_REALTIME_NOTIFY, (byte) (enable ? 1 : 0));
	}

	public static boolean changeLightLevel(BluetoothGatt gatt, byte level) {
		return writeConfig(gatt, CONFIG_LIGHT_LEVEL, level);
	}

	public static boolean changeSoundNotificationAlert(BluetoothGatt gatt, byte level) {
		return writeConfig(gatt, CONFIG_SOUND_NOTIFICATION, level);
	}

	/** Queues the sleep settings the settings dialog stored in DEVICE_&lt;mac&gt;. */
	public static boolean changeSleepMode(Context context, BluetoothGatt gatt) {
		SharedPreferences p = context.getSharedPreferences("DEVICE_" + gatt.getDevice().getAddress(), Context.MODE_MULTI_PROCESS);
		return writeConfig(gatt, CONFIG_SLEEP_MODE,
				(byte) (p.getBoolean("sleepMode", false) ? 1 : 0),
				(byte) (p.getBoolean("sleepLight", false) ? 1 : 0),
				(byte) p.getInt("sleepFromHour", 20), (byte) p.getInt("sleepFromMinute", 0),
				(byte) p.getInt("sleepFinishHour", 8), (byte) p.getInt("sleepFinishMinute", 0));
	}

	/** Queues a measurement now; the sensor detects for the given seconds and sends the reading. */
	public static boolean sensorEnable(BluetoothGatt gatt, byte duration) {
		return writeConfig(gatt, CONFIG_SENSOR_ENABLE, duration);
	}

	/** Queues a CO2 calibration; the sensor answers with a live packet of log code 10 (ok) or 11. */
	public static boolean co2Calibration(BluetoothGatt gatt) {
		return writeConfig(gatt, CONFIG_CO2_CALIBRATION);
	}

	public static boolean readFirmwareVersion(BluetoothGatt gatt) {
		return readFromGatt(gatt, Device_Information_UUID, Device_FirmwareVersion_UUID);
	}

	public static boolean readModelName(BluetoothGatt gatt) {
		return readFromGatt(gatt, Device_Information_UUID, Device_ModelName_UUID);
	}

	/** Stores the firmware version read from the sensor and tells the settings screen. */
	public static void saveDeviceVersion(Context context, BluetoothGatt gatt, String version) {
		String macAddress = gatt.getDevice().getAddress();
		context.getSharedPreferences("DEVICE_" + macAddress, Context.MODE_MULTI_PROCESS)
				.edit().putString("version", version).apply();
		Intent i = new Intent("com.evtavo.planair.device.versionchanged");
		i.putExtra("macAddress", macAddress);
		i.putExtra("version", version);
		context.sendBroadcast(i);
	}

	/**
	 * Stores the model name and the SKU it means ("Air Mentor" is SKU2, without PM2.5 and CO2;
	 * every other model SKU1), then tells the home screen, whose pages depend on it.
	 */
	public static void saveDeviceModelName(Context context, BluetoothGatt gatt, String modelName) {
		String macAddress = gatt.getDevice().getAddress();
		String sku = "Air Mentor".equalsIgnoreCase(modelName == null ? null : modelName.trim()) ? "SKU2" : "SKU1";
		context.getSharedPreferences("DEVICE_" + macAddress, Context.MODE_MULTI_PROCESS)
				.edit().putString("ModelName", modelName).putString("SKU", sku).apply();
		Intent i = new Intent("com.evtavo.planair.device.modelchanged");
		i.putExtra("macAddress", macAddress);
		i.putExtra("ModelName", modelName);
		context.sendBroadcast(i);
	}

	/** Removes the system pairing of the sensor (a hidden platform call, hence reflection). */
	public static boolean unpairDevice(BluetoothDevice device) {
		try {
			return (Boolean) device.getClass().getMethod("removeBond").invoke(device);
		} catch (Exception ex) {
			Log.w(TAG, "unpairDevice: " + ex);
			return false;
		}
	}

	/**
	 * Starts a firmware update of the connected sensor with the image in the file; null when the
	 * sensor has no OTA service. The caller then calls processUpgrade on it.
	 */
	public static GattDeviceUpgrade upgradeFireware(BluetoothGatt gatt, File fireware, Context context) {
		BluetoothGattCharacteristic controlPoint = getCharacteristic(gatt, Upgrade_Service_UUID, Upgrade_ControlPoint_UUID);
		BluetoothGattCharacteristic data = getCharacteristic(gatt, Upgrade_Service_UUID, Upgrade_Data_UUID);
		if (controlPoint == null || data == null || controlPoint.getDescriptor(Sensor_Descriptor_UUID) == null)
			return null;
		byte[] image = null;
		try {
			FileInputStream in = new FileInputStream(fireware);
			try {
				image = new byte[(int) fireware.length()];
				int read = 0;
				while (read < image.length) {
					int n = in.read(image, read, image.length - read);
					if (n < 0)
						throw new IOException("short read");
					read += n;
				}
			} finally {
				in.close();
			}
		} catch (IOException ex) {
			LOG.error("upgradeFireware: cannot read " + fireware + ": " + ex);
			image = null;
		}
		GattDeviceUpgrade upgrade = new GattDeviceUpgrade(gatt, controlPoint, data, image, context);
		GattsUpdrageQueue.put(gatt, upgrade);
		return upgrade;
	}

	/**
	 * One firmware update of one sensor. Each call of processUpgrade takes the next step: the caller
	 * calls it on start, when the control point's descriptor or an Upgrade_Data write is confirmed,
	 * and when the control point answers (after setting response). Every step is broadcast as
	 * com.evtavo.planair.device.progressfirewareupgrade (macAddress, UpgradeState, UpgradeProgress,
	 * UpgradeResult), the end once with state DONE.
	 */
	public static class GattDeviceUpgrade {
		/** The control point's last answer; set by the caller, consumed by processUpgrade. */
		public byte[] response = null;

		private final BluetoothGatt mGatt;
		private final BluetoothGattCharacteristic mControlPoint;
		private final BluetoothGattCharacteristic mData;
		private final byte[] mImage;
		private final Context mContext;
		private FirmwareUpgradeState mState = FirmwareUpgradeState.PREPARE;
		private FirmwareUpgradeResult mResult = FirmwareUpgradeResult.INTERNAL_ERROR;
		private int mOffset = 0;
		private int mProgress = -1;
		private FirmwareUpgradeState mBroadcastState = null;

		GattDeviceUpgrade(BluetoothGatt gatt, BluetoothGattCharacteristic controlPoint,
				BluetoothGattCharacteristic data, byte[] image, Context context) {
			mGatt = gatt;
			mControlPoint = controlPoint;
			mData = data;
			mImage = image;
			mContext = context;
		}

		public FirmwareUpgradeState getUpgradeState() {
			return mState;
		}

		/** Takes the next step; false when the step failed or nothing was expected. */
		public boolean processUpgrade(Handler handler) {
			byte[] answer = response;
			response = null;
			boolean ok = true;
			switch (mState) {
			case PREPARE:		// start: let the control point notify its answers
				if (mImage == null)
					return finish(FirmwareUpgradeResult.INTERNAL_ERROR, handler);
				mGatt.setCharacteristicNotification(mControlPoint, true);
				BluetoothGattDescriptor d = mControlPoint.getDescriptor(Sensor_Descriptor_UUID);
				d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				ok = writeDescriptor(mGatt, d);
				mState = FirmwareUpgradeState.READY_DESCRIPTOR;
				break;
			case READY_DESCRIPTOR:	// descriptor written
				ok = command(UPGRADE_PREPARE_DOWNLOAD);
				mState = FirmwareUpgradeState.DOWNLOAD;
				break;
			case DOWNLOAD:		// answer to PREPARE_DOWNLOAD
				if (answer == null)
					return false;
				if (answer.length > 0 && answer[0] == UPGRADE_NO_DC)
					return finish(FirmwareUpgradeResult.NO_DC, handler);
				if (answer.length == 0 || answer[0] != UPGRADE_OK)
					return finish(FirmwareUpgradeResult.INTERNAL_ERROR, handler);
				byte[] download = new byte[5];
				download[0] = UPGRADE_DOWNLOAD;
				putUInt32(download, 1, mImage.length);
				ok = enqueue(mGatt, mControlPoint, null, download);
				mState = FirmwareUpgradeState.TRANSFER;
				break;
			case TRANSFER:		// answer to DOWNLOAD, or the last piece written
				if (answer != null && (answer.length == 0 || answer[0] != UPGRADE_OK))
					return finish(FirmwareUpgradeResult.INTERNAL_ERROR, handler);
				if (mOffset < mImage.length) {
					int size = Math.min(UPGRADE_CHUNK_SIZE, mImage.length - mOffset);
					byte[] chunk = new byte[size];
					System.arraycopy(mImage, mOffset, chunk, 0, size);
					mOffset += size;
					ok = enqueue(mGatt, mData, null, chunk);
				} else {
					CRC32 crc = new CRC32();
					crc.update(mImage);
					byte[] verify = new byte[5];
					verify[0] = UPGRADE_VERIFY;
					putUInt32(verify, 1, crc.getValue());
					ok = enqueue(mGatt, mControlPoint, null, verify);
					mState = FirmwareUpgradeState.VERIFY;
				}
				break;
			case VERIFY:		// answer to VERIFY: the sensor checked the image and takes it
				if (answer == null)
					return false;
				if (answer.length == 0 || answer[0] != UPGRADE_OK)
					return finish(FirmwareUpgradeResult.VERIFY_FAILED, handler);
				mState = FirmwareUpgradeState.VERIFIED;
				mResult = FirmwareUpgradeResult.SUCCESS;
				broadcast();
				remove(handler);
				return true;
			case ABORDSEND:		// answer to ABORT
				if (answer == null)
					return false;
				mState = FirmwareUpgradeState.ABORD;
				remove(handler);
				return true;
			default:
				return false;
			}
			if (!ok)
				return finish(FirmwareUpgradeResult.INTERNAL_ERROR, handler);
			broadcast();
			handler.post(new GattQueue(mGatt, handler));
			return true;
		}

		private boolean command(byte opcode) {
			return enqueue(mGatt, mControlPoint, null, new byte[] { opcode });
		}

		private boolean finish(FirmwareUpgradeResult result, Handler handler) {
			LOG.warn("GattDeviceUpgrade: ends with " + result + " in " + mState);
			mResult = result;
			mState = FirmwareUpgradeState.ABORD;
			remove(handler);
			return false;
		}

		/**
		 * Stops the update: a connected sensor is told to abort (the user's choice); a lost one
		 * ends it as LOST_CONNECTION.
		 */
		public void cancel(Handler handler) {
			if (mState == FirmwareUpgradeState.VERIFIED || mState == FirmwareUpgradeState.ABORD
					|| mState == FirmwareUpgradeState.ABORDSEND || mState == FirmwareUpgradeState.DONE)
				return;
			BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
			if (manager == null || manager.getConnectionState(mGatt.getDevice(), BluetoothProfile.GATT) != BluetoothProfile.STATE_CONNECTED) {
				mResult = FirmwareUpgradeResult.LOST_CONNECTION;
				mState = FirmwareUpgradeState.ABORD;
				return;
			}
			synchronized (mCommands) {	// drop the pieces still queued
				LinkedList<GattCommand> queue = mCommands.get(mGatt);
				Iterator<GattCommand> it = queue == null ? null : queue.iterator();
				while (it != null && it.hasNext()) {
					GattCommand c = it.next();
					if (c.mCharacteristic == mData || c.mCharacteristic == mControlPoint)
						it.remove();
				}
			}
			mResult = FirmwareUpgradeResult.USER_ABORD;
			mState = FirmwareUpgradeState.ABORDSEND;
			command(UPGRADE_ABORT);
			broadcast();
			handler.post(new GattQueue(mGatt, handler));
		}

		/** Ends the update: forgets it and broadcasts DONE with its result (once). */
		public void remove(Handler handler) {
			if (mState == FirmwareUpgradeState.DONE)
				return;
			if (GattsUpdrageQueue.get(mGatt) == this)
				GattsUpdrageQueue.remove(mGatt);
			mState = FirmwareUpgradeState.DONE;
			broadcast();
		}

		private void broadcast() {
			int progress = mProgress;
			if (mState == FirmwareUpgradeState.TRANSFER || mState == FirmwareUpgradeState.VERIFY)
				progress = mImage.length == 0 ? 100 : (int) (mOffset * 100L / mImage.length);
			else if (mState != FirmwareUpgradeState.DONE)
				progress = mState == FirmwareUpgradeState.VERIFIED ? 100 : Math.max(progress, 0);
			// one broadcast per state and percent, not per piece
			if (progress == mProgress && mState == mBroadcastState)
				return;
			mProgress = progress;
			mBroadcastState = mState;
			Intent i = new Intent("com.evtavo.planair.device.progressfirewareupgrade");
			i.putExtra("macAddress", mGatt.getDevice().getAddress());
			i.putExtra("UpgradeState", mState.getValue());
			i.putExtra("UpgradeProgress", Math.max(progress, 0));
			i.putExtra("UpgradeResult", mResult.getValue());
			mContext.sendBroadcast(i);
		}
	}
}
