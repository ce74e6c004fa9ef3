package cc.norvaria.sdk.ble.utils;

import java.util.UUID;

/**
 * The core's GATT layout: a command service, a body-data service and the standard battery service.
 */
public class UUIDUtils {
    public static final UUID CMD_SERVICE = UUID.fromString("6e4a0001-5d2c-4b4e-9c3a-1f0e8b7d0001");
    public static final UUID CMD_WRITE_CHARACTERISTIC = UUID.fromString("6e4a0002-5d2c-4b4e-9c3a-1f0e8b7d0001");
    public static final UUID CMD_READ_CHARACTERISTIC = UUID.fromString("6e4a0003-5d2c-4b4e-9c3a-1f0e8b7d0001");
    public static final UUID CMD_BT_WRITE_CHARACTERISTIC = UUID.fromString("6e4a0004-5d2c-4b4e-9c3a-1f0e8b7d0001");
    public static final UUID CMD_BT_READ_CHARACTERISTIC = UUID.fromString("6e4a0005-5d2c-4b4e-9c3a-1f0e8b7d0001");
    public static final UUID CMD_LOG_READ_CHARACTERISTIC = UUID.fromString("6e4a0006-5d2c-4b4e-9c3a-1f0e8b7d0001");
    public static final UUID DATA_SERVICE = UUID.fromString("6e4b0001-5d2c-4b4e-9c3a-1f0e8b7d0001");
    public static final UUID DATA_WRITE_CHARACTERISTIC = UUID.fromString("6e4b0002-5d2c-4b4e-9c3a-1f0e8b7d0001");
    public static final UUID DATA_READ_CHARACTERISTIC = UUID.fromString("6e4b0003-5d2c-4b4e-9c3a-1f0e8b7d0001");
    public static final UUID DATA_WAVE_CHARACTERISTIC = UUID.fromString("6e4b0004-5d2c-4b4e-9c3a-1f0e8b7d0001");
    public static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_LEVEL_CHARACTERISTIC = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    /** Client characteristic configuration descriptor, which switches notifications. */
    public static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** 16-bit UUID of the DFU service that a core in DFU mode advertises. */
    public static final int DFU_SERVICE_UUID16 = 0xFE59;
}
