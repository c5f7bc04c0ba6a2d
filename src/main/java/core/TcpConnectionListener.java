/*
 * Callbacks for connection success, failure with an MqttException, and received bytes.
 */
package core;

public interface TcpConnectionListener {
    //连接成功
    void onConnect();

    //连接失败
    void onFailure(MqttException e);

    void onReceived(byte[] data);
}
