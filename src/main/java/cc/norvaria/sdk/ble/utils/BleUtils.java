package cc.norvaria.sdk.ble.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Advertisement parsing and the command answers of the core.
 * <p>
 * Answers arrive on the command-read characteristic: a write answer is
 * {@code A1 cmdHigh cmdLow status result crc} (status 0 is success), a read answer is
 * {@code B1 cmdHigh cmdLow length payload… crc}.
 */
public class BleUtils {
    public static final byte WRITE_RESPONSE = (byte) 0xA1;
    public static final byte READ_RESPONSE = (byte) 0xB1;

    /**
     * The advertisement's structures, each as its type byte followed by its data.
     */
    private static List<byte[]> structures(byte[] scanRecord) {
        List<byte[]> result = new ArrayList<>();
        int i = 0;
        while (scanRecord != null && i < scanRecord.length) {
            int length = scanRecord[i] & 0xFF;
            if (length == 0 || i + length >= scanRecord.length) {
                break;
            }
            result.add(Arrays.copyOfRange(scanRecord, i + 1, i + 1 + length));
            i += length + 1;
        }
        return result;
    }

    /**
     * Manufacturer-specific data keyed by the manufacturer id (little-endian in the record).
     */
    public static Map<Integer, byte[]> parseFromBytes(byte[] scanRecord) {
        Map<Integer, byte[]> manufacturerData = new HashMap<>();
        for (byte[] structure : structures(scanRecord)) {
            if (structure[0] == (byte) 0xFF && structure.length >= 3) {
                int id = (structure[1] & 0xFF) | ((structure[2] & 0xFF) << 8);
                manufacturerData.put(id, Arrays.copyOfRange(structure, 3, structure.length));
            }
        }
        return manufacturerData;
    }

    /**
     * True when the advertisement lists the DFU service among its 16-bit service UUIDs.
     */
    public static boolean isFilterDFUUUID(byte[] scanRecord) {
        for (byte[] structure : structures(scanRecord)) {
            if (structure[0] == 0x02 || structure[0] == 0x03) {
                for (int i = 1; i + 1 < structure.length; i += 2) {
                    int uuid = (structure[i] & 0xFF) | ((structure[i + 1] & 0xFF) << 8);
                    if (uuid == UUIDUtils.DFU_SERVICE_UUID16) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * One character per byte, as the serial number is advertised.
     */
    public static String byteToChar(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append((char) (b & 0xFF));
        }
        return builder.toString();
    }

    /**
     * Payload of the time-sync command: the current time in seconds, little-endian.
     */
    public static byte[] get_BleCmd_time() {
        long seconds = System.currentTimeMillis() / 1000L;
        return new byte[]{(byte) seconds, (byte) (seconds >> 8), (byte) (seconds >> 16), (byte) (seconds >> 24)};
    }

    /**
     * The password that unlocks the core: its first ten serial bytes, each XOR-ed with 0xA5 plus its
     * index.
     */
    public static byte[] generateSNPassWord(byte[] sn) {
        byte[] password = new byte[10];
        for (int i = 0; i < password.length; i++) {
            password[i] = (byte) (sn[i] ^ (0xA5 + i));
        }
        return password;
    }

    public static boolean isCMDReadResponse(byte[] data) {
        return data.length >= 5 && data[0] == READ_RESPONSE;
    }

    public static boolean isCMDWriteResponse(byte[] data) {
        return data.length >= 6 && data[0] == WRITE_RESPONSE;
    }

    /**
     * True when the answer belongs to command cmd.
     */
    public static boolean isCurrentCommandData(byte[] data, short cmd) {
        byte[] bytes = DataUtils.shortToByteArray(cmd);
        return data[1] == bytes[1] && data[2] == bytes[0];
    }

    /**
     * True unless the read answer announces and carries exactly length payload bytes.
     */
    public static boolean isCMDReadError(byte[] data, int length) {
        return (data[3] & 0xFF) != length || data.length != length + 5;
    }

    /**
     * True when the write answer's status is not 0.
     */
    public static boolean isCMDWriteError(byte[] data) {
        return data[3] != 0;
    }
}
