/*
 * Runnable that passes a stored Message to the manager's messenger; any exception from send is
 * printed and the message is dropped.
 */
package cc.norvaria.sdk.ble.manger;

import android.os.Message;

final class MessageSender implements Runnable {
    private BleConnectionManger manager;
    private Message message;

    MessageSender(BleConnectionManger manger, Message message) {
        this.manager = manger;
        this.message = message;
    }

    @Override
    public final void run() {
        try {
            this.manager.messenger.send(this.message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
