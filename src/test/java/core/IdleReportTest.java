/*
 * Runs a server with a connect time of 2000, then opens one raw client that sends nothing after
 * its CONNECT and one full client with keep-alive 200. The listener records every disconnect
 * report, and the test requires that only the silent client is reported.
 */
package core;

import core.mqtt.OnReceiveMessageListener;
import org.junit.Test;

import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

/** The server reports through ConnectorManager a registered device that went silent. */
public class IdleReportTest {
    static final int PORT = 18202;

    @Test
    public void silentDeviceIsReportedOnceAndActiveOneNever() throws Exception {
        final List<String> reported = new CopyOnWriteArrayList<>();
        final CountDownLatch first = new CountDownLatch(1);
        MqttServer server = new MqttServer(PORT);
        server.setConnectTime(2000);
        server.setOnReceiveMessageListener(new OnReceiveMessageListener() {
            public void onConnect(QDSocket clientSocket) {
            }

            public void onReceive(QDSocket qdSocket, byte[] bytes) {
            }

            public void onDissConnect(String clientId) {
                reported.add(clientId);
                first.countDown();
            }
        });
        server.start();

        Socket silent = SessionTest.rawConnect("SILENT", PORT);
        // Waits until the server has answered the silent client's CONNECT before the active client
        // starts.
        assertEquals(0x21, SessionTest.readBytes(silent, 1)[0]);

        SessionTest.Device active = new SessionTest.Device("ACTIVE", "ua", 200, PORT);
        assertTrue(active.connects.tryAcquire(20, TimeUnit.SECONDS));

        assertTrue(first.await(20, TimeUnit.SECONDS));
        // After the first report, waits five more seconds so that a report of the active client,
        // or a repeat for the silent one, would show up in the list check.
        Thread.sleep(5000);
        assertEquals(asList("SILENT"), reported);
        silent.close();
    }
}
