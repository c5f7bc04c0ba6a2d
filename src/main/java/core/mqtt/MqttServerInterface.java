package core.mqtt;

import core.QDSocket;

public interface MqttServerInterface {
    public void sendBytes(QDSocket i, byte[] bytes) throws Exception;

    public void publish(QDSocket i, byte[] bytes);

    public String request(QDSocket i, byte[] bytes);

    public String response(QDSocket i, int totalSize, int offset
            , String clientId, String channelId, String messageId, byte[] bytes, byte msgType
            , OnMessageReceiveListener listener);

    public String request(QDSocket i, int totalSize, int offset
            , String clientId, String channelId, String messageId, byte[] bytes, byte msgType
            , OnMessageReceiveListener listener);

}
