package cc.norvaria.sdk.ble.parse;

/**
 * One entry of a body-data frame: its code byte, then data.length bytes of data.
 */
public class BodyDataMeta {
    public final long timestamp;
    public final byte[] data;
    private final int codeLength;

    public BodyDataMeta(long timestamp, byte[] frame, int index, int dataLength, int codeLength) {
        this.timestamp = timestamp;
        this.codeLength = codeLength;
        this.data = new byte[dataLength];
        System.arraycopy(frame, index + codeLength, data, 0, dataLength);
    }

    /**
     * Bytes the entry takes in the frame: the code byte and the data.
     */
    public int getDataLength() {
        return codeLength + data.length;
    }
}
