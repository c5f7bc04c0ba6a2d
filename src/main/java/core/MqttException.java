/*
 * Exception passed to MqttConnectionListener.onDisConnect; its error type stays null unless
 * setMqttErrorType is called.
 */
package core;

public class MqttException extends Exception{

    Constant.MqttErrorType mqttErrorType;

    public Constant.MqttErrorType getMqttErrorType() {
        return mqttErrorType;
    }

    public void setMqttErrorType(Constant.MqttErrorType mqttErrorType) {
        this.mqttErrorType = mqttErrorType;
    }
}
