/*
 * Contract of a client connection. It offers raw sends that may throw and publishes that return
 * nothing. Its request overloads add a client id, message id and type, and its response overloads
 * also take a channel id and, in the widest form, a total size and offset. These are the same
 * header fields MessageParser.generateData encodes. Replies go to an OnMessageReceiveListener.
 */
package core.mqtt;

public interface MqttClientInterface {
    void sendBytes(byte[] bs) throws Exception;

    void publish(byte[] bytes);

    void request(byte[] bytes, OnMessageReceiveListener listener);

    void request(String clientId, byte[] bytes, OnMessageReceiveListener listener);

    void request(String clientId, String msgId, byte[] bytes, OnMessageReceiveListener listener);

    void request(String clientId, String msgId, byte[] bytes, byte msgType, OnMessageReceiveListener listener);

    String response(String clientId, String channelId, String messageId, String message, byte msgType, OnMessageReceiveListener listener);

    String response(String clientId, String channelId, String messageId, byte[] bytes, byte msgType, OnMessageReceiveListener listener);

    String response(int totalSize, int offset
            , String clientId, String channelId, String messageId, byte[] bytes, byte msgType
            , OnMessageReceiveListener listener);
}
