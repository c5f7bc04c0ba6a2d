/*
 * Reassembles terminator-delimited frames from a byte stream. Each call appends the new chunk to a
 * buffer and cuts out every run that ends in the three MqttServer.END_CHARS bytes. It keeps the
 * tail for the next call and hands each non-empty frame, without its terminator, to the matching
 * listener in arrival order. onReceived keeps its buffer in SocketManager per socket id, while
 * onSocketReceived uses this instance's single result2 field for every socket.
 */
package core.util;

import core.MqttServer;
import core.QDSocket;
import core.SocketManager;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class PackageUtil {
    public void setOnReceiveListener(OnReceiveListener onReceiveListener) {
        this.onReceiveListener = onReceiveListener;
    }

    public void setOnSocketReceiveListener(OnSocketReceiveListener onSocketReceiveListener) {
        this.onSocketReceiveListener = onSocketReceiveListener;
    }

    /**
     * This listener must be set before onReceived sees a complete frame, since onReceived calls it
     * without a null check.
     */
    OnReceiveListener onReceiveListener;
    OnSocketReceiveListener onSocketReceiveListener;

    public void onReceived(QDSocket qdSocket, byte[] bytes) {
        // The cached tail for this socket id is loaded first, so a frame or terminator split
        // across reads is completed here.
        byte[] result1 = SocketManager.getInstance().getDataCache(qdSocket.getId());
        if (bytes != null) {
            result1 = ByteUtil.byteMerger(result1, bytes);
            List<byte[]> packageList = new ArrayList<>();
            int startIndex = 0;
            // 按结束符拆包
            for (int i = 0; i < result1.length - 2; i++) {
                if (result1[i] == MqttServer.END_CHARS[0]
                        && result1[i + 1] == MqttServer.END_CHARS[1]
                        && result1[i + 2] == MqttServer.END_CHARS[2]) {
                    byte[] bytes1 = new byte[i - startIndex];
                    System.arraycopy(result1, startIndex, bytes1, 0, bytes1.length);
                    packageList.add(bytes1);
                    startIndex = i + MqttServer.END_CHARS.length;
                }
            }

            // With no terminator, startIndex is 0 and the buffer is kept whole; a buffer ending on
            // a terminator is emptied.
            if (result1.length == startIndex) {// 读取完，没有剩余
                result1 = new byte[]{};
            } else if (startIndex != 0 && result1.length > startIndex) {
                byte[] bytes1 = new byte[result1.length - startIndex];
                System.arraycopy(result1, startIndex, bytes1, 0, bytes1.length);
                result1 = bytes1;
                Log.i("剩余数据长度：" + result1.length);
            }
            // The tail is saved before dispatch, so the cache is already current while listeners
            // run.
            SocketManager.getInstance().setDataCache(qdSocket.getId(), result1);
            if (packageList.size() != 0) {
                for (int i = 0; i < packageList.size(); i++) {
                    byte[] tmp = packageList.get(i);
                    // Back-to-back terminators produce empty frames, which are skipped here.
                    if (tmp != null && tmp.length > 0) {
                        onReceiveListener.onReceived(qdSocket, tmp);
                    }
                }
            }
        }
    }

    /**
     * One buffer for this whole instance, shared by every socket passed to onSocketReceived.
     */
    byte[] result2 = new byte[0];

    /**
     * Splits frames the same way as onReceived, but without per-socket caching;
     * onSocketReceiveListener must be set first.
     */
    public void onSocketReceived(Socket socket, byte[] bytes) {
        if (bytes != null) {
            Log.i("接收数据长度：" + bytes.length);
            result2 = ByteUtil.byteMerger(result2, bytes);
            List<byte[]> packageList = new ArrayList<>();
            int startIndex = 0;
            // 按结束符拆包
            for (int i = 0; i < result2.length - 2; i++) {
                if (result2[i] == MqttServer.END_CHARS[0]
                        && result2[i + 1] == MqttServer.END_CHARS[1]
                        && result2[i + 2] == MqttServer.END_CHARS[2]) {
                    byte[] bytes1 = new byte[i - startIndex];
                    System.arraycopy(result2, startIndex, bytes1, 0, bytes1.length);
                    packageList.add(bytes1);
                    startIndex = i + MqttServer.END_CHARS.length;
                }
            }

            if (result2.length == startIndex) {// 读取完，没有剩余
                result2 = new byte[]{};
            } else if (startIndex != 0 && result2.length > startIndex) {
                byte[] bytes1 = new byte[result2.length - startIndex];
                System.arraycopy(result2, startIndex, bytes1, 0, bytes1.length);
                result2 = bytes1;
                Log.i("剩余数据长度：" + result2.length);
            }
            Log.i("拆包数：" + packageList.size());
            if (packageList.size() != 0) {
                for (int i = 0; i < packageList.size(); i++) {
                    byte[] tmp = packageList.get(i);
                    if (tmp != null && tmp.length > 0) {
                        onSocketReceiveListener.onReceived(socket, tmp);
                    }
                }
            }
        }
    }

    public interface OnReceiveListener {
        void onReceived(QDSocket qdSocket, byte[] bytes);
    }

    public interface OnSocketReceiveListener {
        void onReceived(Socket socket, byte[] bytes);
    }
}
