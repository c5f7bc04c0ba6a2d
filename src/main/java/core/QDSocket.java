/*
 * Wraps an accepted Socket together with the per-connection state the server tracks: the client
 * id, which stays null until a CONNECT arrives, the user name, and the time data was last
 * received. That time starts at construction, so a new connection does not count as idle at once.
 * Stream access and close pass straight to the wrapped socket.
 */
package core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class QDSocket {

    private Socket socket;
    // 客户端id，CONNECT之前为null
    private String id;
    // 用户名
    private String uid;
    // 最后一次收到数据的时间
    private long lastTime = System.currentTimeMillis();

    public QDSocket(Socket socket) {
        this.socket = socket;
    }

    public InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    public void close() throws IOException {
        socket.close();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public long getLastTime() {
        return lastTime;
    }

    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }
}
