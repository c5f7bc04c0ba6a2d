/*
 * Feeds byte chunks to PackageUtil the way socket reads arrive and checks that frames are cut at
 * the END_CHARS terminator. On the client path, a frame split over two reads is joined, and two
 * frames in one read are separated. On the server path, each QDSocket keeps its own partial
 * buffer, so interleaved pieces from two devices are not mixed.
 */
package core.util;

import core.MqttServer;
import core.QDSocket;
import org.junit.Test;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

public class PackageUtilTest {
    static final byte[] END = MqttServer.END_CHARS;

    @Test
    public void clientSplitsFramesOnTheTerminatorAcrossReads() {
        final List<String> frames = new ArrayList<>();
        PackageUtil util = new PackageUtil();
        util.setOnSocketReceiveListener((socket, bytes) -> frames.add(new String(bytes)));
        // A null socket is enough on the client path, since the listener here ignores it.
        util.onSocketReceived(null, "hel".getBytes());
        util.onSocketReceived(null, ByteUtil.byteMerger("lo".getBytes(), END));
        util.onSocketReceived(null, ByteUtil.byteMerger(ByteUtil.byteMerger("a".getBytes(), END),
                ByteUtil.byteMerger("b".getBytes(), END)));
        assertEquals(Arrays.asList("hello", "a", "b"), frames);
    }

    @Test
    public void serverKeepsEachDevicesPartOfAFrameApart() {
        final List<String> frames = new ArrayList<>();
        PackageUtil util = new PackageUtil();
        util.setOnReceiveListener((qdSocket, bytes) -> frames.add(qdSocket.getId() + ":" + new String(bytes)));
        QDSocket a = new QDSocket(new Socket());
        a.setId("A");
        QDSocket b = new QDSocket(new Socket());
        b.setId("B");
        // Pieces arrive interleaved as A, B, A, B, so each frame is complete only when its own
        // device's second piece arrives.
        util.onReceived(a, "ping".getBytes());
        util.onReceived(b, "pu".getBytes());
        util.onReceived(a, ByteUtil.byteMerger("1".getBytes(), END));
        util.onReceived(b, ByteUtil.byteMerger("sh".getBytes(), END));
        assertEquals(Arrays.asList("A:ping1", "B:push"), frames);
    }
}
