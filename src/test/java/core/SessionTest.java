/*
 * Starts one MqttServer on a fixed port for the whole class and drives it with real MqttClients
 * wrapped in Device, with raw sockets, and with plain ServerSockets that play the server. The
 * server listener counts accepted sockets and records client ids from CONNECT frames. Each Device
 * turns client callbacks into semaphores, latches and a request queue, and the tests wait on these
 * with 20-second limits. All tests share the server and the SocketManager singleton, so each test
 * uses its own client ids to keep apart from the others.
 */
package core;

import core.model.ConnectInfo;
import core.model.Msg;
import core.mqtt.OnReceiveMessageListener;
import core.util.ByteUtil;
import core.util.MessageParser;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.*;
import java.util.concurrent.*;

import static org.junit.Assert.*;

/** A real MqttServer and MqttClients on localhost. */
public class SessionTest {
    static final int PORT = 18201;
    /**
     * Filled from server threads, so the list is synchronized; it collects the client id of every
     * CONNECT across all tests.
     */
    static final List<String> connectFrames = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Counts down on the first accepted connection only; later connections leave it at zero.
     */
    static final CountDownLatch accepted = new CountDownLatch(1);
    static MqttServer server;

    @BeforeClass
    public static void startServer() {
        server = new MqttServer(PORT);
        server.setOnReceiveMessageListener(new OnReceiveMessageListener() {
            public void onConnect(QDSocket clientSocket) {
                accepted.countDown();
            }

            public void onReceive(QDSocket qdSocket, byte[] bytes) {
                // The high nibble of the first byte is the packet type, and type 1 is a CONNECT,
                // whose client id is then parsed out.
                if ((bytes[0] & 0xFF) >> 4 == 1) {
                    connectFrames.add(MessageParser.getUserInfo(bytes).getClientId());
                }
            }

            public void onDissConnect(String clientId) {
            }
        });
        server.start();
    }

    /** A client and what its listener got. */
    static class Device implements MqttConnectionListener {
        final MqttClient client;
        /**
         * A semaphore rather than a latch, so that each connect callback, including one after a
         * reconnect, adds a permit that a test can take.
         */
        final Semaphore connects = new Semaphore(0);
        final CountDownLatch pinged = new CountDownLatch(1);
        final CountDownLatch dropped = new CountDownLatch(1);
        final BlockingQueue<Msg> requests = new LinkedBlockingQueue<>();

        Device(String id, String user, int keepAlive, int port) {
            client = new MqttClient("localhost", port);
            ConnectInfo info = new ConnectInfo();
            info.setClientId(id);
            info.setUserName(user);
            // Sets a password only when there is a user, so a null user sends a CONNECT with
            // neither field.
            info.setPassWord(user == null ? null : "pw");
            info.setKeepAliveTime(keepAlive);
            client.setConnectOption(info);
            // This constructor does not wait for the acknowledgement; the two-argument one below
            // waits for it with a 20-second limit.
            client.connect("localhost", port, this);
        }

        Device(String id, String user) throws InterruptedException {
            this(id, user, 30000, PORT);
            assertTrue(connects.tryAcquire(20, TimeUnit.SECONDS));
        }

        public void onMqttConnect() {
            connects.release();
        }

        public void onReceived(byte[] data) {
            // Only a PINGRESP counts; other received frames are ignored here.
            if ((data[0] & 0xFF) >> 4 == Constant.MessageType.PINGRESP.value()) {
                pinged.countDown();
            }
        }

        public void onRequest(Msg msg) {
            requests.add(msg);
        }

        public void onDisConnect(MqttException e) {
            dropped.countDown();
        }
    }

    /**
     * A null target sends the request without a target device, as the devlist query does. The
     * reply arrives on a client thread and is handed over through a queue; the result is null if
     * nothing comes within 20 seconds.
     */
    static String ask(Device from, String to, String text) throws InterruptedException {
        final BlockingQueue<String> answer = new LinkedBlockingQueue<>();
        if (to == null) {
            from.client.request(text.getBytes(), data -> answer.add(new String(data)));
        } else {
            from.client.request(to, text.getBytes(), data -> answer.add(new String(data)));
        }
        return answer.poll(20, TimeUnit.SECONDS);
    }

    /**
     * Writes a bare CONNECT that carries only a client id, ended by the server's terminator bytes,
     * and does not read the reply. This lets a test hold or drop a connection outside MqttClient.
     */
    static Socket rawConnect(String id, int port) throws Exception {
        Socket socket = new Socket("localhost", port);
        ConnectInfo info = new ConnectInfo();
        info.setClientId(id);
        socket.getOutputStream().write(ByteUtil.byteMerger(info.getConnectStr(), MqttServer.END_CHARS));
        return socket;
    }

    static byte[] readBytes(Socket socket, int n) throws Exception {
        // The timeout makes a missing reply fail instead of hanging; readFully blocks until
        // exactly n bytes have arrived.
        socket.setSoTimeout(20000);
        byte[] b = new byte[n];
        new DataInputStream(socket.getInputStream()).readFully(b);
        return b;
    }

    @Test
    public void connectsWithAndWithoutUserAndPasswordAndLogsNoPassword() throws Exception {
        // Captures standard output during the two connects to check that the password "pw" is
        // never printed; the previous stream is restored even if a connect fails.
        PrintStream stdout = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            new Device("C1", "uc");
            new Device("C2", null);
        } finally {
            System.setOut(stdout);
        }
        // The latch proves at least one socket was accepted; containsAll then shows that both
        // CONNECTs reached onReceive, since each constructor already waited for its
        // acknowledgement.
        assertTrue(accepted.await(20, TimeUnit.SECONDS));
        assertTrue(connectFrames.containsAll(Arrays.asList("C1", "C2")));
        assertFalse(log.toString().contains("pw"));
    }

    @Test
    public void keepAlivePingIsAnswered() throws Exception {
        // A short keep-alive of 300 makes the client ping soon enough to fit within the 20-second
        // wait.
        Device d = new Device("K1", "uk", 300, PORT);
        assertTrue(d.pinged.await(20, TimeUnit.SECONDS));
    }

    @Test
    public void devlistAnswersTheDevicesOfTheSameUser() throws Exception {
        Device d1 = new Device("L1", "ul");
        new Device("L2", "ul");
        new Device("L3", "other");
        // Only devices of user "ul" may be listed, so L3, which belongs to another user, must be
        // absent; comparing sets ignores the order of the comma-separated reply.
        assertEquals(new HashSet<>(Arrays.asList("L1", "L2")),
                new HashSet<>(Arrays.asList(ask(d1, null, "devlist").split(","))));
    }

    @Test
    public void requestIsForwardedAndAnswered() throws Exception {
        Device a = new Device("FA", "uf");
        final Device b = new Device("FB", "uf");
        // B answers on its own thread because ask blocks the test thread until A receives the
        // reply. The response echoes the sender, channel and message id taken from the request.
        new Thread(() -> {
            try {
                Msg msg = b.requests.poll(20, TimeUnit.SECONDS);
                if ("FA".equals(msg.getClientId()) && "ping".equals(new String(msg.getData()))) {
                    b.client.response(msg.getClientId(), msg.getChannelId(), msg.getMsgId(), "pong".getBytes(), (byte) 1, null);
                }
            } catch (InterruptedException ignored) {
            }
        }).start();
        assertEquals("pong", ask(a, "FB", "ping"));
    }

    @Test
    public void requestToAMissingOrGoneDeviceIsAnsweredOffline() throws Exception {
        Device a = new Device("OA", "uo");
        // A device id that was never registered must be answered with "offline".
        assertEquals("offline", ask(a, "NOBODY", "hi"));

        Socket gone = rawConnect("GONE", PORT);
        assertEquals(0x21, readBytes(gone, 1)[0]);
        gone.close();
        long deadline = System.currentTimeMillis() + 20000;
        // Polls until the server has dropped GONE from SocketManager, so the second request
        // reaches a device that has left rather than one still registered.
        while (SocketManager.getInstance().getSocketBySn("GONE") != null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals("offline", ask(a, "GONE", "hi"));
    }

    @Test
    public void uploadSendsChunksEachAfterTheReply() throws Exception {
        Device up = new Device("UA", "uu");
        Device down = new Device("UB", "uu");
        StringBuilder text = new StringBuilder();
        // 10000 characters in 4096-byte chunks give three requests, at offsets 0, 4096 and 8192;
        // the last one carries 1808 bytes.
        for (int i = 0; i < 10000; i++) {
            text.append((char) ('a' + i % 26));
        }
        final CountDownLatch done = new CountDownLatch(1);
        up.client.uploadFile("UB", "ch", text.toString(), data -> {
            if (data == null) {
                done.countDown();
            }
        });
        StringBuilder got = new StringBuilder();
        for (int offset = 0; offset < 10000; offset += 4096) {
            Msg msg = down.requests.poll(20, TimeUnit.SECONDS);
            assertEquals(offset, msg.getOffset());
            assertEquals("ch", msg.getChannelId());
            got.append(new String(msg.getData()));
            // A chunk is sent only after the previous one is answered, so the loop must reply
            // before it polls for the next chunk; null data in the upload callback marks the end.
            down.client.response(msg.getClientId(), msg.getChannelId(), msg.getMsgId(), "ok".getBytes(), (byte) 1, null);
        }
        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertEquals(text.toString(), got.toString());
    }

    @Test
    public void publishBeforeConnectIsRefused() throws Exception {
        try (Socket socket = new Socket("localhost", PORT)) {
            // Sends a PUBLISH type byte before any CONNECT. The server must answer with the single
            // byte 0x20 and the terminator, five bytes in all, which makes the terminator four
            // bytes long.
            socket.getOutputStream().write(ByteUtil.byteMerger(new byte[]{0x30, 0x00, 0x00}, MqttServer.END_CHARS));
            assertArrayEquals(ByteUtil.byteMerger(new byte[]{0x20}, MqttServer.END_CHARS), readBytes(socket, 5));
        }
    }

    @Test
    public void refusedConnackMakesTheClientConnectAgain() throws Exception {
        // A plain ServerSocket plays the server: it reads the CONNECT and answers 0x20. The second
        // accept then times out unless the client opens a new connection.
        try (ServerSocket fake = new ServerSocket(18203)) {
            fake.setSoTimeout(20000);
            new Device("R1", "ur", 30000, 18203);
            try (Socket first = fake.accept()) {
                first.getInputStream().read(new byte[1024]);
                first.getOutputStream().write(ByteUtil.byteMerger(new byte[]{0x20}, MqttServer.END_CHARS));
                fake.accept().close();
            }
        }
    }

    @Test
    public void clientReportsTheServerClosingOrResetting() throws Exception {
        try (ServerSocket fake = new ServerSocket(18204)) {
            fake.setSoTimeout(20000);
            for (boolean reset : new boolean[]{false, true}) {
                Device d = new Device(reset ? "D2" : "D1", "ud", 30000, 18204);
                try (Socket s = fake.accept()) {
                    s.getInputStream().read(new byte[1024]);
                    // Linger on with a zero timeout makes close send a reset instead of a normal
                    // close, so the loop covers both a clean close and a reset.
                    s.setSoLinger(reset, 0);
                }
                assertTrue(d.dropped.await(20, TimeUnit.SECONDS));
            }
        }
    }

    @Test
    public void serverPushReachesTheDevice() throws Exception {
        Device d = new Device("P1", "up");
        // The server pushes directly to the socket registered for P1, and the client must deliver
        // the push as a request.
        server.request(SocketManager.getInstance().getSocketBySn("P1"), "hello".getBytes());
        assertEquals("hello", new String(d.requests.poll(20, TimeUnit.SECONDS).getData()));
    }

    @Test
    public void reConnectConnectsAgain() throws Exception {
        Device d = new Device("E1", "ue");
        // The constructor already took the first permit, so only the reconnect can supply this
        // one.
        d.client.reConnect();
        assertTrue(d.connects.tryAcquire(20, TimeUnit.SECONDS));
    }

    @Test
    public void droppingAReplacedSocketKeepsItsSuccessor() {
        // These sockets are never connected, so only SocketManager bookkeeping is tested. Removing
        // the replaced socket must leave the newer entry under the same id in place.
        QDSocket old = new QDSocket(new Socket());
        QDSocket now = new QDSocket(new Socket());
        SocketManager.getInstance().addClient("us", "S1", old);
        SocketManager.getInstance().addClient("us", "S1", now);
        SocketManager.getInstance().remove(old);
        assertSame(now, SocketManager.getInstance().getSocketBySn("S1"));
    }

    @Test
    public void socketsByUserSkipDevicesWithoutAUser() {
        QDSocket named = new QDSocket(new Socket());
        // A device added with a null user must neither appear in a lookup by user name nor break
        // it.
        SocketManager.getInstance().addClient(null, "N1", new QDSocket(new Socket()));
        SocketManager.getInstance().addClient("un", "N2", named);
        assertEquals(Arrays.asList(named), SocketManager.getInstance().getSocketByUser("un"));
    }
}
