/*
 * Exercises AirPlanDevice's command queue against a FakeAirSensor created with the same MAC before
 * each connection. Commands are queued through AirPlanDevice's static methods, then a GattQueue
 * posted on the main-looper handler sends them. mCallback reports each finished read or write
 * through commandDone and posts a fresh GattQueue for the next one. History records arrive as
 * notifications collected in mHistory, and firmware upgrades advance by feeding acknowledgments
 * and control-point indications to the GattDeviceUpgrade held in GattsUpdrageQueue; idle() runs
 * the main looper until the exchange has played out.
 */
package com.evtavo.airmentor.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.evtavo.data.provider.AQXHistory;
import com.evtavo.standin.device.FakeAirSensor;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Commands and their answers between AirPlanDevice and the sensor stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AirPlanDeviceTest {
    /**
     * The sensor address used for every connection; it is also the key of the HISTORY preference
     * and part of the DEVICE_ preference file name.
     */
    private static final String MAC = "AA:BB:CC:00:11:22";
    /**
     * Base time in seconds; record times are offsets from it and are compared in milliseconds as
     * (T + n) * 1000.
     */
    private static final long T = 1700000000L;
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<byte[]> mHistory = new ArrayList<byte[]>();

    /** Does with the sensor's answers what AirPlanService's callback does with them. */
    private final BluetoothGattCallback mCallback = new BluetoothGattCallback() {
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            done(gatt, c, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            // Once the history request has been written, indications are enabled on the history
            // characteristic's descriptor so the records come back through
            // onCharacteristicChanged.
            if (c.getUuid().equals(AirPlanDevice.Sensor_Config_UUID) && c.getValue()[0] == AirPlanDevice.CONFIG_HISTORY) {
                BluetoothGattDescriptor d = c.getService().getCharacteristic(AirPlanDevice.Sensor_History_UUID)
                        .getDescriptor(AirPlanDevice.Sensor_Descriptor_UUID);
                d.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                AirPlanDevice.writeDescriptor(gatt, d);
            } else if (c.getUuid().equals(AirPlanDevice.Upgrade_Data_UUID)) {
                // After each written upgrade data chunk the upgrade is stepped with a null
                // response.
                upgrade(gatt, null);
            }
            done(gatt, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
            done(gatt, d, status);
            // Writing the control point's descriptor is also followed by an upgrade step, again
            // with no response bytes.
            if (d.getCharacteristic().getUuid().equals(AirPlanDevice.Upgrade_ControlPoint_UUID))
                upgrade(gatt, null);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
            // History notifications are only collected; control-point notifications carry the
            // sensor's answer into the upgrade.
            if (c.getUuid().equals(AirPlanDevice.Sensor_History_UUID))
                mHistory.add(c.getValue());
            else if (c.getUuid().equals(AirPlanDevice.Upgrade_ControlPoint_UUID))
                upgrade(gatt, c.getValue());
        }

        private void done(BluetoothGatt gatt, Object obj, int status) {
            // Marks the pending command finished, then posts a new GattQueue on the main looper to
            // continue with the next queued command.
            AirPlanDevice.commandDone(gatt, obj, status);
            mHandler.post(new AirPlanDevice.GattQueue(gatt, mHandler));
        }

        private void upgrade(BluetoothGatt gatt, byte[] response) {
            // No entry for this gatt means no upgrade is running, and the event is ignored.
            AirPlanDevice.GattDeviceUpgrade upgrade = AirPlanDevice.GattsUpdrageQueue.get(gatt);
            if (upgrade != null) {
                upgrade.response = response;
                upgrade.processUpgrade(mHandler);
            }
        }
    };

    private BluetoothGatt connect() {
        // autoConnect is true; idle() then runs what the connection posted on the main looper
        // before services are discovered.
        BluetoothGatt gatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC).connectGatt(mApp, true, mCallback);
        idle();
        assertTrue(gatt.discoverServices());
        return gatt;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent lastProgress() {
        // Searches broadcasts newest first so the latest progress report is returned, or null if
        // none was sent.
        List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--)
            if ("com.evtavo.planair.device.progressfirewareupgrade".equals(sent.get(i).getAction()))
                return sent.get(i);
        return null;
    }

    /** The request carries the last held record's time; the sensor sends only newer ones, the last marked. */
    @Test
    public void historyRequestBringsNewerRecordsUpToTheLastMark() {
        FakeAirSensor sensor = new FakeAirSensor(MAC, "Air Mentor Pro");
        // Four records one minute apart, at T, T+60, T+120 and T+180 seconds, with PM2.5 values 10
        // to 13.
        for (int i = 0; i < 4; i++)
            sensor.addRecord(new FakeAirSensor.Reading(T + i * 60, 10 + i, 20, 600, 100, 21.5, 40, 30));
        // The last held record is at T+60 in milliseconds, so only the T+120 and T+180 records are
        // newer.
        mApp.getSharedPreferences("HISTORY", Context.MODE_MULTI_PROCESS).edit().putLong(MAC, (T + 60) * 1000L).apply();
        BluetoothGatt gatt = connect();

        assertTrue(AirPlanDevice.getHistory(gatt, mApp));
        // getHistory only queues the request; the posted GattQueue starts the exchange and idle()
        // runs it to the end.
        mHandler.post(new AirPlanDevice.GattQueue(gatt, mHandler));
        idle();

        assertEquals(2, mHistory.size());
        AQXHistory first = AQXHistory.parseFromDevice(mHistory.get(0));
        AQXHistory last = AQXHistory.parseFromDevice(mHistory.get(1));
        // The first newer record is the third one added, so its PM2.5 is 10 + 2 = 12.
        assertEquals((T + 120) * 1000L, first.getPublishTimeTick());
        assertEquals(12f, first.getPM25(), 0f);
        assertNotEquals(-1, first.getHasLog());
        assertEquals((T + 180) * 1000L, last.getPublishTimeTick());
        // A has-log value of -1 marks the final record.
        assertEquals(-1, last.getHasLog());
    }

    /** Commands queued together reach the sensor one after another, each with its own bytes. */
    @Test
    public void settingWritesReachTheSensorInOrder() {
        FakeAirSensor sensor = new FakeAirSensor(MAC, "Air Mentor Pro");
        BluetoothGatt gatt = connect();
        // Sleep settings live in the DEVICE_ preferences for this MAC and are written before
        // changeSleepMode, which is handed the context.
        mApp.getSharedPreferences("DEVICE_" + MAC, Context.MODE_MULTI_PROCESS).edit().putBoolean("sleepMode", true)
                .putInt("sleepFromHour", 22).putInt("sleepFromMinute", 30).putInt("sleepFinishHour", 7).apply();

        AirPlanDevice.changeLightLevel(gatt, (byte) 3);
        AirPlanDevice.changeSleepMode(mApp, gatt);
        mHandler.post(new AirPlanDevice.GattQueue(gatt, mHandler));
        idle();

        assertEquals(2, sensor.getCommands().size());
        assertArrayEquals(new byte[] {3, 3}, sensor.getCommands().get(0));
        // Both commands reach the sensor in the order they were queued, and each byte array is
        // compared exactly.
        assertArrayEquals(new byte[] {5, 1, 0, 22, 30, 7, 0}, sensor.getCommands().get(1));
    }

    private File image(byte[] bytes) throws Exception {
        File f = File.createTempFile("firmware", ".bin");
        Files.write(f.toPath(), bytes);
        return f;
    }

    /** The image goes over OTA in pieces, the sensor verifies it, and the end is broadcast as DONE/SUCCESS. */
    @Test
    public void firmwareUpdateEndsDoneWithSuccess() throws Exception {
        FakeAirSensor sensor = new FakeAirSensor(MAC, "Air Mentor Pro").setOnCharger(true);
        // 45 distinct byte values, so any reordered or lost piece changes the image the sensor
        // assembles.
        byte[] bytes = new byte[45];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) (i * 7);
        BluetoothGatt gatt = connect();

        AirPlanDevice.GattDeviceUpgrade upgrade = AirPlanDevice.upgradeFireware(gatt, image(bytes), mApp);
        // upgradeFireware returns the upgrade; processUpgrade starts it, and idle() lets mCallback
        // drive every remaining step.
        upgrade.processUpgrade(mHandler);
        idle();

        assertArrayEquals(bytes, sensor.getFirmwareImage());
        Intent done = lastProgress();
        assertEquals(MAC, done.getStringExtra("macAddress"));
        assertEquals(AirPlanDevice.FirmwareUpgradeState.DONE.getValue(), done.getIntExtra("UpgradeState", -1));
        assertEquals(AirPlanDevice.FirmwareUpgradeResult.SUCCESS.getValue(), done.getIntExtra("UpgradeResult", -1));
        assertEquals(100, done.getIntExtra("UpgradeProgress", -1));
        // A finished upgrade no longer has an entry in GattsUpdrageQueue.
        assertFalse(AirPlanDevice.GattsUpdrageQueue.containsKey(gatt));
    }

    /** A sensor on battery refuses the image; the update ends as NO_DC and nothing is sent. */
    @Test
    public void firmwareUpdateOnBatteryEndsNoDc() throws Exception {
        FakeAirSensor sensor = new FakeAirSensor(MAC, "Air Mentor Pro");
        BluetoothGatt gatt = connect();

        // Without setOnCharger(true) the sensor is on battery.
        AirPlanDevice.upgradeFireware(gatt, image(new byte[30]), mApp).processUpgrade(mHandler);
        idle();

        // No image reaches the sensor, and the last progress broadcast carries NO_DC.
        assertNull(sensor.getFirmwareImage());
        assertEquals(AirPlanDevice.FirmwareUpgradeResult.NO_DC.getValue(), lastProgress().getIntExtra("UpgradeResult", -1));
        assertFalse(AirPlanDevice.GattsUpdrageQueue.containsKey(gatt));
    }

    /** Without the OTA service there is no update (the service then reports NO_OTA_SERVICE). */
    @Test
    public void firmwareUpdateWithoutOtaServiceIsRefused() throws Exception {
        // The sensor is not kept; it only has to exist, without its OTA service, when connect()
        // runs.
        new FakeAirSensor(MAC, "Air Mentor Pro").withoutOtaService();
        BluetoothGatt gatt = connect();

        // upgradeFireware returns null and registers nothing for this gatt.
        assertNull(AirPlanDevice.upgradeFireware(gatt, image(new byte[30]), mApp));
        assertFalse(AirPlanDevice.GattsUpdrageQueue.containsKey(gatt));
    }
}
