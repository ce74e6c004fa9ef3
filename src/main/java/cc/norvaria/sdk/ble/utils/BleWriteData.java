package cc.norvaria.sdk.ble.utils;

/**
 * One queued GATT write: write_type 1 command characteristic, 7 OTA characteristic, 5 descriptor
 * (held in object).
 */
public class BleWriteData {
    public int write_type;
    public byte[] write_data;
    public Object object;
}
