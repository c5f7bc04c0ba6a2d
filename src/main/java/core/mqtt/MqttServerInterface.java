/*
 * Server-side counterpart of the client contract. Every call names the target QDSocket. The widest
 * request and response forms carry total size, offset, client, channel and message ids and a type
 * byte alongside the payload.
 */
package core.mqtt;

import core.QDSocket;

public interface MqttServerInterface {
    public void sendBytes(QDSocket socket, byte[] bytes) throws Exception;

    public void publish(QDSocket socket, byte[] bytes);

    public String request(QDSocket socket, byte[] bytes);

    public String response(QDSocket socket, int totalSize, int offset
            , String clientId, String channelId, String messageId, byte[] bytes, byte msgType
            , OnMessageReceiveListener listener);

    public String request(QDSocket socket, int totalSize, int offset
            , String clientId, String channelId, String messageId, byte[] bytes, byte msgType
            , OnMessageReceiveListener listener);

}
