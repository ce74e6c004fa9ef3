package cc.norvaria.sdk.ble.utils;

public class DataUtils {

    /**
     * Little-endian: index 0 holds the low byte, index 1 the high byte.
     */
    public static byte[] shortToByteArray(short value) {
        return new byte[]{(byte) value, (byte) (value >> 8)};
    }
}
