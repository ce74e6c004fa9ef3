package cc.norvaria.sdk.ble.utils;

import java.io.Serializable;

/**
 * The connected core: its advertised name, serial number and the versions read during the
 * handshake (BLE module, hardware, software).
 */
public class DeviceInfo implements Serializable {
    public String bleName;
    public String sn;
    public String bleVn;
    public String hwVn;
    public String swVn;
}
