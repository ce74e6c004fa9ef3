/*
 * Plain JUnit checks, without Robolectric, of the protocol helpers the other tests build on: the
 * CRC-8, scan record parsing, matching and checking command answers, and splitting a body frame
 * into entries. withCrc builds the frames the other test classes send.
 */
package cc.norvaria.sdk.ble.utils;

import org.junit.Test;

import java.util.HashMap;

import cc.norvaria.sdk.ble.parse.BodyDataMeta;
import cc.norvaria.sdk.ble.parse.BodyDataParser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules the protocol rests on: CRC, advertisement parsing, command answers, body frames.
 */
public class ProtocolTest {

    /**
     * The bytes, then their CRC-8.
     */
    public static byte[] withCrc(int... bytes) {
        // One byte longer than the input, that byte zero until the CRC of the others fills it;
        // withCrc(2, 128, 5, 16) gives five bytes, and values above 127 keep their low byte.
        byte[] frame = new byte[bytes.length + 1];
        for (int i = 0; i < bytes.length; i++) {
            frame[i] = (byte) bytes[i];
        }
        frame[bytes.length] = TLUtil.calcDataCrcInBytes(frame);
        return frame;
    }

    @Test
    public void crcCoversAllButTheLastByte() {
        // The final '?' lies outside the CRC, so 0xF4 is the CRC of "123456789".
        byte[] check = "123456789?".getBytes();
        assertEquals((byte) 0xF4, TLUtil.calcDataCrcInBytes(check));
        byte[] frame = withCrc(0xA0, 0, 4, 1, 9);
        assertTrue(TLUtil.validateCRC8(frame));
        frame[2] = 5;
        assertFalse(TLUtil.validateCRC8(frame));
        assertFalse(TLUtil.validateCRC8(null));
    }

    @Test
    public void scanRecordGivesManufacturerDataAndDfuService() {
        // Flags, manufacturer data under id 0xFFFF holding "21", and a 16-bit UUID list;
        // isFilterDFUUUID accepts the record with the longer UUID list instead.
        byte[] record = {2, 0x01, 0x06, 5, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, '2', '1', 3, 0x03, 0x0D, 0x18};
        assertEquals("21", BleUtils.byteToChar(BleUtils.parseFromBytes(record).get(0xFFFF)));
        assertFalse(BleUtils.isFilterDFUUUID(record));
        assertTrue(BleUtils.isFilterDFUUUID(new byte[]{5, 0x03, 0x0D, 0x18, 0x59, (byte) 0xFE}));
        // a structure running past the record's end is not read
        assertTrue(BleUtils.parseFromBytes(new byte[]{9, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, '2'}).isEmpty());
    }

    @Test
    public void answersAreMatchedToTheirCommandAndChecked() {
        byte[] read = withCrc(0xB1, 0, 57, 1, 80);
        assertTrue(BleUtils.isCMDReadResponse(read));
        assertFalse(BleUtils.isCMDWriteResponse(read));
        assertTrue(BleUtils.isCurrentCommandData(read, (short) 57));
        assertFalse(BleUtils.isCurrentCommandData(read, (short) 60));
        // isCMDReadError compares the answer's data length with the expected one: 1 passes, 2
        // fails, and an extra data byte fails.
        assertFalse(BleUtils.isCMDReadError(read, 1));
        assertTrue(BleUtils.isCMDReadError(read, 2));
        assertTrue(BleUtils.isCMDReadError(withCrc(0xB1, 0, 57, 1, 80, 81), 1));
        // Byte 3 of a write answer is its status: 0 success, 1 error.
        assertFalse(BleUtils.isCMDWriteError(withCrc(0xA1, 0, 48, 0, 0)));
        assertTrue(BleUtils.isCMDWriteError(withCrc(0xA1, 0, 48, 1, 0)));
        // The low byte comes first: 0x130 gives 0x30, then 0x01.
        assertArrayEquals(new byte[]{0x30, 0x01}, DataUtils.shortToByteArray((short) 0x130));
    }

    @Test
    public void bodyFrameSplitsEntryByEntryUntilAnUnknownOrCutEntry() {
        // Entries are a code and value, 128 reading back only when masked with 0xFF; the
        // hardware-state entry holds one byte before the next code, an unknown or cut entry stops
        // the split with what came before, and a 0xD0 0xEF header gives null.
        HashMap frame = BodyDataParser.parseData1(withCrc(2, 128, 5, 16));
        assertEquals(128, ((BodyDataMeta) frame.get(2)).data[0] & 0xFF);
        assertEquals(16, ((BodyDataMeta) frame.get(5)).data[0]);
        HashMap afterHardwareState = BodyDataParser.parseData1(withCrc(BodyDataParser.CODE_HW_STATE, 1, 2, 90));
        assertEquals(90, ((BodyDataMeta) afterHardwareState.get(2)).data[0]);
        HashMap unknown = BodyDataParser.parseData1(withCrc(2, 90, 0x30, 1, 5, 12));
        assertEquals(1, unknown.size());
        HashMap cut = BodyDataParser.parseData1(withCrc(2, 90, 11, 1, 2));
        assertEquals(1, cut.size());
        assertNull(BodyDataParser.parseData1(withCrc(0xD0, 0xEF, 16, 0, 0, 0)));
    }
}
