/*
 * Server callbacks for a socket connecting, delivering bytes, and disconnecting by client id.
 */
package core.mqtt;

import core.QDSocket;

public interface OnReceiveMessageListener {
    void onConnect(QDSocket clientSocket);
    void onReceive(QDSocket qdSocket, byte[] bytes);
    void onDissConnect(String clientId);
}
