package cc.norvaria.sdk.ble.parse;

/**
 * Payload lengths of the S02 core's test read commands.
 */
public class S02CmdConfig {

    /**
     * 20 device name, 33 update state, 34 and 80 to 83 test values; 0 for any other.
     */
    public static byte getPayloadLengthByCommand(short cmd) {
        switch (cmd) {
            case 20:
                return 16;
            case 33:
                return 1;
            case 34:
            case 82:
            case 83:
                return 4;
            case 80:
            case 81:
                return 2;
            default:
                return 0;
        }
    }
}
