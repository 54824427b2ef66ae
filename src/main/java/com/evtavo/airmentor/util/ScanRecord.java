package com.evtavo.airmentor.util;

import android.util.SparseArray;

/**
 * The parts of a BLE advertisement (scan record) the app reads: the manufacturer specific data.
 * The record is a list of AD structures: [length][type][length-1 bytes of data]; type 0xFF holds
 * the manufacturer id (2 bytes, little-endian) followed by its data.
 */
public class ScanRecord {
    private static final int DATA_TYPE_MANUFACTURER_SPECIFIC_DATA = 0xFF;

    private final SparseArray<byte[]> mManufacturerSpecificData = new SparseArray<byte[]>();

    /**
     * Parses an advertisement. Parsing stops at the end, at a zero length or at a structure that
     * runs past the end; what was read until then is kept (a null record gives an empty one).
     */
    public static ScanRecord parseFromBytes(byte[] scanRecord) {
        ScanRecord record = new ScanRecord();
        int i = 0;
        while (scanRecord != null && i < scanRecord.length) {
            int length = scanRecord[i] & 0xFF;
            if (length == 0 || i + 1 + length > scanRecord.length)
                break;
            int type = scanRecord[i + 1] & 0xFF;
            if (type == DATA_TYPE_MANUFACTURER_SPECIFIC_DATA && length >= 3) {
                int id = ((scanRecord[i + 3] & 0xFF) << 8) | (scanRecord[i + 2] & 0xFF);
                byte[] data = new byte[length - 3];
                System.arraycopy(scanRecord, i + 4, data, 0, data.length);
                record.mManufacturerSpecificData.put(id, data);
            }
            i += length + 1;
        }
        return record;
    }

    /** Manufacturer id to its data. */
    public SparseArray<byte[]> getManufacturerSpecificData() {
        return mManufacturerSpecificData;
    }
}
