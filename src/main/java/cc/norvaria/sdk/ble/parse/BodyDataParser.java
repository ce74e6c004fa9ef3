/*
 * Decodes BLE packets from a body sensor. A 7-byte timestamp frame sets the static base time, and
 * state frames are dropped. Any other packet is split into entries, each a one-byte code followed
 * by a payload whose length comes from a fixed table. Entries become BodyDataMeta objects keyed by
 * code and stamped with the latest base time.
 */
package cc.norvaria.sdk.ble.parse;

import java.util.HashMap;
import java.util.Map;

public class BodyDataParser{
    public static final int BLECMD_TIME = 0x01;
    public static final int BLECMD_UPLOAD_DATA = 0x02;
    public static final int BLECMD_A3D_CLR = 0x07;
    public static final int BLECMD_PRES_SEA = 0x18;
    public static final int BLECMD_POW_STATE = 0x1A;
    public static final int BLECMD_GPS_STATE = 0x1C;
    public static final int BLECMD_GPS_LEV = 0x1D;
    public static final int BLECMD_CORE_MODE = 0x1E;
    public static final int CODE_ECG_MONITOR = 0x01;
    public static final int CODE_HEART_RATE = 0x02;
    public static final int CODE_RR_INTERVALS = 0x03;
    public static final int CODE_HRV_RATIO = 0x04;
    public static final int CODE_BREATHING_RATE = 0x05;
    public static final int CODE_BREATHE_STRENGTH = 0x06;
    public static final int CODE_MUSCLE_MONITOR_UPPER = 0x07;
    public static final int CODE_MUSCLE_MONITOR_LOWER = 0x08;
    public static final int CODE_MUSCLE_IMBALANCE_UPPER = 0x09;
    public static final int CODE_MUSCLE_IMBALANCE_LOWER = 0x0A;
    public static final int CODE_STEP_COUNTER = 0x0B;
    public static final int CODE_CALORIES = 0x0C;
    public static final int CODE_STATE = 0x0D;
    public static final int CODE_GPS = 0x0E;
    public static final int CODE_SPEED = 0x0F;
    public static final int CODE_ALTITUDE = 0x10;
    public static final int CODE_HW_STATE = 0xEE;
    public static final int CODE_JZ_MUSCLE_UPPER = 0x11;
    public static final int CODE_JZ_MUSCLE_LOWER = 0x12;
    /**
     * Shared by all parses: it stays 0 until a timestamp frame arrives, then holds that frame's
     * value multiplied by 1000.
     */
    private static long baseTimestamp = 0L;
    /**
     * Payload length per data code. Codes not listed make getDataLengthByCode return -1, which
     * stops splitting.
     */
    private static Map<Integer, Integer> dataLengthByCode = new HashMap<>();
    static  {
        dataLengthByCode.put(CODE_ECG_MONITOR, 50);
        dataLengthByCode.put(CODE_HEART_RATE, 1);
        dataLengthByCode.put(CODE_RR_INTERVALS, 1);
        dataLengthByCode.put(CODE_HRV_RATIO, 1);
        dataLengthByCode.put(CODE_BREATHING_RATE, 1);
        dataLengthByCode.put(CODE_BREATHE_STRENGTH, 1);
        dataLengthByCode.put(CODE_MUSCLE_MONITOR_UPPER, 15);
        dataLengthByCode.put(CODE_MUSCLE_MONITOR_LOWER, 12);
        dataLengthByCode.put(CODE_MUSCLE_IMBALANCE_UPPER, 16);
        dataLengthByCode.put(CODE_MUSCLE_IMBALANCE_LOWER, 8);
        dataLengthByCode.put(CODE_STEP_COUNTER, 4);
        dataLengthByCode.put(CODE_CALORIES, 4);
        dataLengthByCode.put(CODE_STATE, 4);
        dataLengthByCode.put(CODE_GPS, 12);
        dataLengthByCode.put(CODE_SPEED, 4);
        dataLengthByCode.put(CODE_ALTITUDE, 4);
        dataLengthByCode.put(CODE_HW_STATE, 1);
        dataLengthByCode.put(CODE_JZ_MUSCLE_UPPER, 60);
        dataLengthByCode.put(CODE_JZ_MUSCLE_LOWER, 48);
    }

    public BodyDataParser() {

    }

    private static HashMap<Integer, BodyDataMeta> splitFrames(byte[] bleDatas, int startIndex) {
        HashMap<Integer, BodyDataMeta> hashMap = new HashMap<>();
        int currentIndex = 0;
        // At least one byte must follow the code byte, so a single trailing byte is never read as
        // an entry code.
        while(currentIndex < bleDatas.length - 1) {
            int dataCode = bleDatas[currentIndex] & 0xff;
            int dataLength = getDataLengthByCode(dataCode);
            // The payload must end inside the array. For a 20-byte packet, a step-counter code
            // (length 4) at index 16 gives 16 + 4 = 20, which is not below 20, so splitting stops
            // there.
            if(dataLength > 0 && currentIndex + dataLength < bleDatas.length) {
                BodyDataMeta meta = new BodyDataMeta(baseTimestamp, bleDatas, currentIndex, dataLength, 1);
                // A code repeated within one packet overwrites the earlier entry.
                hashMap.put(dataCode, meta);
                currentIndex += meta.getDataLength();
            } else {
                // unknown data code or incomplete entry: the rest of the frame cannot be split
                break;
            }
        }

        return hashMap;
    }

    /**
     * Reads four bytes little-endian starting at index, e.g. 10 27 00 00 (hex) gives 10000.
     * Returns 0 when src is null or too short.
     */
    public static int byteToInt(byte[] src, int index) {
        int result = 0;
        if(src != null && src.length >= index + 4) {
            for(int i = 0; i < 4; ++i) {
                result += (src[i + index] & 255) << 8 * i;
            }
        }
        return result;
    }

    /**
     * Two-byte little-endian read, signed after the cast: FF FF gives 255 + 65280 = 65535, which
     * becomes -1. Returns 0 when src is null or too short.
     */
    public static short byteToShort(byte[] src, int index) {
        short result = 0;
        if(src != null && src.length >= index + 2) {
            for(int i = 0; i < 2; ++i) {
                result = (short)(result + ((src[i + index] & 255) << 8 * i));
            }
        }
        return result;
    }

    public static int getDataLengthByCode(int dataCode) {
        return dataLengthByCode.containsKey(dataCode) ? dataLengthByCode.get(dataCode) : -1;
    }

    public static boolean isBodyDataHeader(byte[] bleDatas) {
        // Timestamp, heartbeat, state and body-data frames all start with byte -48, and the second
        // byte tells them apart.
        return isNonBodyDataFrameLength(bleDatas) && -48 == bleDatas[0] && -33 == bleDatas[1];
    }

    public static boolean isHeartBeatFrame(byte[] bleDatas) {
        return bleDatas != null && (7 == bleDatas.length || 20 == bleDatas.length) && -48 == bleDatas[0] && -22 == bleDatas[1];
    }

    public static boolean isNonBodyDataFrameLength(byte[] bleData) {
        return bleData != null && 7 == bleData.length;
    }

    public static boolean isStateFrame(byte[] bleDatas) {
        return bleDatas != null && (7 == bleDatas.length || 20 == bleDatas.length) && -48 == bleDatas[0] && -18 == bleDatas[1];
    }

    public static boolean isStateFrameFrameLength(byte[] bleDatas) {
        return bleDatas != null && 20 == bleDatas.length;
    }

    public static boolean isTimeStamp(byte[] bleData) {
        return isNonBodyDataFrameLength(bleData) && -48 == bleData[0] && -17 == bleData[1];
    }

    public static HashMap<Integer, BodyDataMeta> parseData1(byte[] bleDatas) {
        if(isTimeStamp(bleDatas)) {
            // Bytes 2 to 5 form a little-endian value that is multiplied by 1000 below, e.g. 10 27
            // 00 00 gives 10000, stored as 10000000.
            baseTimestamp = (long)((bleDatas[2] & 255) + ((bleDatas[3] & 255) << 8) + ((bleDatas[4] & 255) << 16) + ((bleDatas[5] & 255) << 24));
            baseTimestamp *= 1000L;
        } else if(!isStateFrame(bleDatas)) {
            // bleDatas must not be null here: a null packet passes both checks and splitFrames
            // then reads its length.
            return splitFrames(bleDatas, 1);
        }

        // Timestamp and state frames return null, which BleDataAvailable treats as nothing to
        // dispatch.
        return null;
    }

    /**
     * Updates the base time from a timestamp frame without splitting; any other packet leaves it
     * unchanged.
     */
    public static void setTimeStamp1(byte[] bleDatas) {
        if(isTimeStamp(bleDatas)) {
            baseTimestamp = (long)((bleDatas[2] & 255) + ((bleDatas[3] & 255) << 8) + ((bleDatas[4] & 255) << 16) + ((bleDatas[5] & 255) << 24));
            baseTimestamp *= 1000L;
        }

    }
}
