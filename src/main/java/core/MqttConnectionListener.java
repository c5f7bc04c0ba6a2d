/*
 * Callbacks for connection, raw incoming data, parsed requests and disconnects.
 */
package core;

import core.model.Msg;

public interface MqttConnectionListener {

    void onMqttConnect();

    void onReceived(byte[] data);

    void onRequest(Msg msg);

    void onDisConnect(core.MqttException e);
}
