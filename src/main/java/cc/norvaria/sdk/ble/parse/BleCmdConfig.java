package cc.norvaria.sdk.ble.parse;

/**
 * Payload lengths of the core's read commands.
 */
public class BleCmdConfig {

    /**
     * 57 power level, 60 core mode, 64 hardware version, 66 software version; 0 for any other.
     */
    public static byte getPayloadLengthByCommand(short cmd) {
        switch (cmd) {
            case 57:
            case 60:
                return 1;
            case 64:
            case 66:
                return 2;
            default:
                return 0;
        }
    }
}
