package cc.norvaria.sdk.ble.utils;

/**
 * CRC-8 (polynomial 0x07, initial value 0) of a frame whose last byte carries the check value.
 */
public class TLUtil {

    /**
     * CRC-8 over every byte but the last, which is where the result goes.
     */
    public static byte calcDataCrcInBytes(byte[] data) {
        int crc = 0;
        for (int i = 0; i < data.length - 1; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xFF : (crc << 1) & 0xFF;
            }
        }
        return (byte) crc;
    }

    /**
     * True when the last byte holds the CRC-8 of the bytes before it.
     */
    public static boolean validateCRC8(byte[] data) {
        return data != null && data.length > 1 && calcDataCrcInBytes(data) == data[data.length - 1];
    }
}
