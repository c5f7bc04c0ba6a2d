// Stand-in for the sample host mqtt.sample-host.example:18099, which can't be had here:
// it runs this project's own MqttServer on port 18099 (java -cp target/classes stubs/SampleHost.java).
import core.MqttServer;

public class SampleHost {
    public static void main(String[] args) {
        new MqttServer(18099).start();
    }
}
