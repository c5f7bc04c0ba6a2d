/*
 * Keeps a process-wide map from client id to its QDSocket, plus a per-id byte cache, behind a
 * lazily created singleton. Logins through addClient replace any earlier socket with the same id,
 * lookups return the ids or sockets that share a user name, and remove closes a socket and clears
 * its entries. Every method that touches the maps is synchronized on the instance, so the reader
 * threads can share it.
 */
package core;

import core.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SocketManager {
    private static SocketManager instance;
    /**
     * Keyed by the client id (sn) given at CONNECT; a put replaces any earlier socket, so each id
     * maps to one socket.
     */
    private Map<String, QDSocket> devSocketMap = new HashMap<>();

    Map<String, byte[]> dataMap = new HashMap<String, byte[]>();

    public static synchronized SocketManager getInstance() {
        if (instance == null) {
            instance = new SocketManager();
        }
        return instance;
    }

    private SocketManager() {
    }

    public synchronized QDSocket addClient(String userName, String sn, QDSocket socket) {
        // A second login with the same id closes and drops the older socket first, so the newest
        // connection wins.
        if (devSocketMap.containsKey(sn)) {
            remove(devSocketMap.get(sn));
        }
        socket.setId(sn);
        socket.setUid(userName);
        devSocketMap.put(sn, socket);
        return socket;
    }

    /**
     * Includes the caller's own id, since its socket matches its own user name; the order follows
     * HashMap iteration.
     */
    public synchronized List<String> getDeviceListBySocket(QDSocket socket){
        List<String> deviceList = new ArrayList<>();

        for(Map.Entry<String, QDSocket> entry : devSocketMap.entrySet()){
            QDSocket valueSocket=entry.getValue();
            if (valueSocket!=null&&valueSocket.getUid()!=null&&valueSocket.getUid().equals(socket.getUid())) {
                deviceList.add(entry.getKey());
            }
        }

        return deviceList;
    }

    public List<QDSocket> getSocketBySocket(QDSocket socket){
        return getSocketByUser(socket.getUid());
    }

    public synchronized List<QDSocket> getSocketByUser(String userName){
        List<QDSocket> socketList = new ArrayList<>();

        for(Map.Entry<String, QDSocket> entry : devSocketMap.entrySet()){
            QDSocket valueSocket=entry.getValue();
            if (valueSocket!=null&&valueSocket.getUid()!=null&&valueSocket.getUid().equals(userName)) {
                socketList.add(valueSocket);
            }
        }
        return socketList;
    }

    public synchronized QDSocket getSocketBySn(String sn){
        return devSocketMap.get(sn);
    }

    public synchronized void remove(QDSocket qdSocket) {
        Log.i("移除连接："+qdSocket.getId());
        try {
            qdSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The two-argument remove deletes only while the id still maps to this socket, so when a
        // replaced socket disconnects later, the newer socket under the same id stays registered.
        // A socket that never logged in has a null id and removes nothing from devSocketMap.
        devSocketMap.remove(qdSocket.getId(), qdSocket);
        dataMap.remove(qdSocket.getId());
    }

    public boolean checkClient(QDSocket socket) {
        // addClient sets the id, so a non-null id means the socket has completed CONNECT.
        return socket.getId() != null;
    }

    public synchronized byte[] getDataCache(String id) {
        byte[] result = dataMap.get(id);
        // A missing id gives an empty array rather than null.
        if (result == null) {
            result = new byte[0];
        }
        return result;
    }

    public synchronized void setDataCache(String id, byte[] bytes) {
        dataMap.put(id, bytes);
    }


}
