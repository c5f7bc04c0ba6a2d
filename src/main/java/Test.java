/*
 * Builds one MQTT client for a fixed host and port, gives it a client id, user name, password and
 * keep-alive value, then connects with a listener. The listener prints a message on connect,
 * ignores received data and requests, and reconnects whenever the connection drops.
 */
import core.MqttClient;
import core.MqttConnectionListener;
import core.MqttException;
import core.model.ConnectInfo;
import core.model.Msg;
import core.util.Log;

public class Test {
    public static void main(String[] args) {
        String ip = "0.0.0.0";
        // The first address is overwritten here, so only this host name is used for the log, the
        // client and the connect call.
        ip = "mqtt.sample-host.example";
        int port = 18099;
        Log.i(ip + ":" + port);

        MqttClient mqttClient = new MqttClient(ip, port);
        ConnectInfo connectInfo = new ConnectInfo();
        connectInfo.setClientId("DEV001");
        connectInfo.setUserName("u1");
        connectInfo.setPassWord("p1");
        connectInfo.setKeepAliveTime(30000);
        mqttClient.setConnectOption(connectInfo);
        mqttClient.connect(ip, port, new MqttConnectionListener() {
            @Override
            public void onMqttConnect() {
                System.out.println("Mqtt连接成功");
            }

            @Override
            public void onReceived(byte[] response) {
            }

            @Override
            public void onRequest(Msg msgObj) {
            }

            @Override
            public void onDisConnect(MqttException e) {
                Log.i("已断开");
                // The no-argument connect is called on the same client from inside the disconnect
                // callback, so each disconnect starts another connection attempt.
                mqttClient.connect();
            }
        });

    }
}
