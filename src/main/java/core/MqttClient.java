/*
 * Runs the client end of an MQTT-like link over a plain TCP socket, with every packet followed by
 * the server's terminator. connect opens the socket on a background thread, sends the CONNECT
 * bytes from ConnectInfo and starts a reader thread. Each chunk that arrives goes through
 * PackageUtil to the dispatch set in init, which handles it by packet type. An accepted CONNACK
 * starts a self-rescheduling ping. PUBLISH payloads become Msg objects, routed to a per-msgId
 * callback in messageQueue or to the MqttConnectionListener. setConnectOption must come before
 * connect, and the socket, timer and isConnected are shared by caller, reader, sender and timer
 * threads.
 */
package core;

import core.model.ConnectInfo;
import core.model.Msg;
import core.mqtt.MqttClientInterface;
import core.mqtt.OnMessageReceiveListener;
import core.util.ByteUtil;
import core.util.Log;
import core.util.MessageParser;
import core.util.PackageUtil;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

public class MqttClient implements MqttClientInterface{

    /**
     * Target host and port, reused by connect() and reConnect(); the no-argument constructor
     * leaves them null and 0 until setServerIp or connect(ip, port) sets them.
     */
    private String ip;
    private int port;
    /**
     * Holds reply callbacks keyed by msgId; request and uploadData register here, and parseReceive
     * hands matching replies back through callBack.
     */
    MessageQueue messageQueue = new MessageQueue();

    public MqttClient(){
        init();
    }

    public MqttClient(String ip, int port) {
        this.ip = ip;
        this.port = port;
        init();
    }

    public MqttClient(String ip, int port, MqttConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
        this.ip = ip;
        this.port = port;
        init();
    }

    /**
     * Receives raw socket chunks from the reader thread and passes them to the listener installed
     * by init.
     */
    PackageUtil packageUtil = new PackageUtil();
    /**
     * Current ping timer; heart replaces it with a fresh Timer each round, and reConnect and
     * disConnect cancel it.
     */
    Timer timer;
    /**
     * Called from every constructor, so the dispatch exists before any socket is read.
     */
    private void init() {
        packageUtil.setOnSocketReceiveListener(new PackageUtil.OnSocketReceiveListener() {
            @Override
            public void onReceived(Socket socket, byte[] data) {
                // The raw chunk reaches the listener before any parsing, whatever its type.
                if(connectionListener != null){
                    connectionListener.onReceived(data);
                }
                // Assumes a non-empty chunk; an empty array would throw here.
                byte first = data[0];
                // The high nibble of the first byte selects the packet type.
                int messageType = (first & 0xFF) >> 4;
                // The & 0xFF stops a negative byte from sign-extending: a first byte of 0xD0
                // yields 13 rather than -3.
                if(messageType == Constant.MessageType.CONNACK.value()){
                    Log.i("服务端","type ="+Constant.MessageType.CONNACK);
                    // Only bit 0 of the first byte decides acceptance; when it is 0, connect()
                    // opens a fresh socket to the same address and resends CONNECT.
                    int flag = first&0x01;
                    if(flag == 1){
                        Log.i("服务端",Constant.MessageType.CONNACK+"成功");
                        connectMqttSuccess();
                    }else {
                        Log.i("服务端",Constant.MessageType.CONNACK+"失败");
                        connect();
                    }
                }else if(messageType == Constant.MessageType.PUBLISH.value()){
                    Log.i("服务端","type ="+Constant.MessageType.PUBLISH);
                    // Drops the first two bytes, matching the two-byte header that publish
                    // prepends; a chunk shorter than two bytes gives a negative size and throws.
                    byte[] bytes = new byte[data.length-2];
                    System.arraycopy(data, 2, bytes, 0, bytes.length);
                    parseReceive(bytes);
                }else if(messageType == Constant.MessageType.PINGRESP.value()){
                    Log.i("服务端","type ="+Constant.MessageType.PINGRESP);
                }
            }
        });
    }

    /**
     * A message with no clientId or this client's own id is treated as a reply and offered to
     * messageQueue, falling back to onRequest when no callback takes it. Any other clientId counts
     * as a request from another device and goes straight to onRequest. connectInfo must be set
     * when the clientId is not null.
     */
    private void parseReceive(byte[] data) {
        Msg msgObj = MessageParser.generateMessage(data);
        if(msgObj != null){
            if(msgObj.getClientId() == null || msgObj.getClientId().equals(connectInfo.getClientId())){
                if(!messageQueue.callBack(msgObj)) {
                    if (connectionListener != null) {
                        connectionListener.onRequest(msgObj);
                    }
                }
            }else{// 服务端收到客户端消息
                String deviceId = msgObj.getClientId();
                Log.i("客户端","收到【"+deviceId+"】发送的请求，msgId="+msgObj.getMsgId()+",type="+msgObj.getType());
                if (connectionListener != null) {
                    connectionListener.onRequest(msgObj);
                }
            }
        }else{
            Log.i("客户端","收到异常数据");
        }

    }



    public void setServerIp(String serverIP) {
        this.ip = serverIP;
    }

    /**
     * Clears isConnected first so the old reader loop stops, closes the socket and stops pings,
     * then dials the stored address again.
     */
    public void reConnect() {
        isConnected = false;
        if(client != null) {
            try {
                client.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if(timer != null) {
            timer.cancel();
            timer.purge();
        }
        connect(ip,port,connectionListener);
    }

    /**
     * Reuses the stored ip, port and listener; init also calls it to retry after a rejected
     * CONNACK.
     */
    public synchronized void connect() {

        connect(ip,port,connectionListener);
    }

    public synchronized void connect(String serverIP, int serverPort) {
        connect(serverIP,serverPort,connectionListener);
    }

    /**
     * Returns at once, since the socket is opened on a new thread. Handshake success arrives later
     * through onMqttConnect and read or write failures through onDisConnect, while a failed TCP
     * connect is only printed.
     */
    public synchronized void connect(final String serverIP, final int serverPort, MqttConnectionListener connectionListener) {
        Log.i("客户端","connect");
        this.connectionListener = connectionListener;
        ip = serverIP;
        port = serverPort;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Closes any previous socket so that a repeated connect does not leave two
                    // live connections.
                    if (client != null) {
                        client.close();
                    }
                    client = new Socket(serverIP, serverPort);
                    client.setKeepAlive(true);
                    // 5*60*1000 = 300000 ms. A read blocked that long throws a
                    // SocketTimeoutException, which ends the reader loop and reports the drop.
                    client.setSoTimeout(5*60*1000);
                    // Must run before waitMessage because it sets isConnected, which the reader
                    // loop checks on entry.
                    connectTcpSuccess();
                    waitMessage();
                }catch (IOException e){
                    System.err.println("socket连接失败");
                    e.printStackTrace();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        thread.start();

    }

    /**
     * Sends the CONNECT packet built by connectInfo, so setConnectOption must have been called
     * before connect.
     */
    private void connectTcpSuccess(){
        isConnected = true;
        byte[] connectBytes = connectInfo.getConnectStr();
        Log.i("客户端","tcp连接成功:"+connectInfo.getClientId());
        try {
            sendBytes(connectBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Runs on the reader thread after an accepted CONNACK: starts pinging, then tells the listener
     * the session is up.
     */
    private void connectMqttSuccess(){
        isConnected = true;
        heart();
        if(connectionListener != null){
            connectionListener.onMqttConnect();
        }

    }

    /**
     * Shared teardown after a read or write failure: marks the link down, closes the socket and
     * stops pings. The listener gets a new MqttException rather than e, so the cause's error type
     * is only logged.
     */
    private void disConnect(Exception e){
        isConnected = false;
        if(client != null) {
            try {
                client.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        if(timer != null) {
            timer.cancel();
            timer.purge();
        }
        if(e instanceof MqttException){
            Constant.MqttErrorType mqttErrorType = ((MqttException) e).getMqttErrorType();
            Log.e("异常："+mqttErrorType.name());
        }
        if(connectionListener != null) {
            connectionListener.onDisConnect(new MqttException());
        }
    }

    /**
     * Reads on its own thread until end of stream or an IOException; both paths break, so the
     * outer loop body runs at most once per call.
     */
    private void waitMessage() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Keeps the socket this reader started with, so a later connect that replaces
                // client does not change which socket is read or checked for being closed.
                Socket socket = client;
                while (isConnected) {
                    try {
                        InputStream inputStream = socket.getInputStream();
                        // Up to 10240 bytes per read; one read may hold part of a packet or
                        // several, and PackageUtil receives the chunks in arrival order.
                        int maxLen = 1024 * 10;
                        int len;
                        byte[] bytes = new byte[maxLen];
                        while ((len = inputStream.read(bytes)) != -1) {
                            // Copies exactly len bytes into a new array because the next read
                            // reuses the buffer.
                            byte[] bytes1 = new byte[len];
                            System.arraycopy(bytes, 0, bytes1, 0, bytes1.length);
                            packageUtil.onSocketReceived(client, bytes1);
                        }
                        // 服务端关闭了连接
                        disConnect(new EOFException());
                        break;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // 读超时或读错误；本端关闭的socket（reConnect、disConnect）不再上报
                        if (!socket.isClosed()) {
                            disConnect(e);
                        }
                        break;
                    }
                }
            }
        }).start();
    }

    /**
     * Ping delay in milliseconds when no ConnectInfo is set; otherwise getKeepAliveTime is used as
     * the delay.
     */
    long heartTime = 30000;
    /**
     * Written by the connect, reader and sender threads and by reConnect; read by the reader loop.
     */
    private boolean isConnected;
    private Socket client;
    private OutputStream out;
    MqttConnectionListener connectionListener;
    ConnectInfo connectInfo;
    /**
     * Schedules one ping after the delay. The task sends it and calls heart again, so pings form a
     * chain of one-shot timers that ends when reConnect or disConnect cancels the pending timer.
     * Each round cancels the old Timer and creates a new one, which also replaces its background
     * thread.
     */
    private void heart() {
        if(timer == null){
            timer = new Timer();
        }else{
            try {
                timer.cancel();
                timer.purge();
            }catch (Exception e){
                e.printStackTrace();
            }

            timer = new Timer();
        }
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Fixed ping packet given as hex; the reply is the PINGRESP branch in init, which
                // only logs.
                byte[] bytes = ByteUtil.hexStr2bytes("c000");
                try {
                    Log.i("客户端","ping");
                    sendBytes(bytes);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                heart();
            }
        },connectInfo == null ? heartTime : connectInfo.getKeepAliveTime());
    }


    @Override
    public synchronized void sendBytes(final byte[] bytes) throws Exception {
        if(client == null){
            throw new Exception("未连接");
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OutputStream os = client.getOutputStream();
                    // Every packet is followed by MqttServer.END_CHARS, so client and server use
                    // the same terminator. Both are written under the stream's lock, so that no
                    // other frame comes between.
                    synchronized (os) {
                        os.write(bytes);
                        os.write(MqttServer.END_CHARS);
                        os.flush();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    disConnect(e);
                }
            }
        });
        thread.start();
    }

    public void setConnectionListener(MqttConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    public void setConnectOption(ConnectInfo connectOption) {
        this.connectInfo = connectOption;
    }

    @Override
    public void publish(byte[] bytes) {
        try {
            byte[] b = ByteUtil.hexStr2bytes("3000");
            byte[] bytes1 = ByteUtil.byteMerger(b, bytes);
            sendBytes(bytes1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 请求服务端
    @Override
    public void request(byte[] bytes, OnMessageReceiveListener listener) {
        // Uses the current time in milliseconds as msgId, so two requests made in the same
        // millisecond share an id.
        request(null,System.currentTimeMillis()+"",bytes,listener);
    }

    @Override
    public void request(String deviceId, byte[] bytes, OnMessageReceiveListener listener) {
        request(deviceId,System.currentTimeMillis()+"",bytes,listener);
    }

    @Override
    public void request(String deviceId, String msgId, byte[] bytes, OnMessageReceiveListener listener) {

        request(deviceId,msgId,bytes, (byte) 1,listener);

    }

    /**
     * @param listener 接收消息回调，如果没有监听，回调到MqttConnectionListener#onRequest()
     */
    @Override
    public void request(String deviceId, String msgId, byte[] bytes, byte msgType, OnMessageReceiveListener listener) {
        // totalSize is the payload length and offset is 0, so the whole payload goes as a single
        // part.
        byte[] b = MessageParser.generateData(bytes.length,0,deviceId, null, msgId, msgType,bytes);
        // 先登记回调再发送，回复可能先于登记到达
        messageQueue.putListener(msgId,listener);
        publish(b);
    }

    /**
     * Sends the text's default-charset bytes in parts; listener.onReceived(null) fires after the
     * reply to the last part.
     */
    public void uploadFile(String clientId,String channelId,String base64Str,OnMessageReceiveListener listener) {
        uploadFile(base64Str.getBytes().length,0,clientId,channelId, System.currentTimeMillis()+"",base64Str, listener);
    }

    /**
     * Part size used by uploadFile: 4096 bytes.
     */
    int fileSize = 1024 * 4;

    private void uploadFile(int totalSize, final int offset, final String clientId, final String channelId, final String msgId, String base64Str, final OnMessageReceiveListener listener) {
        uploadFile(totalSize, offset,clientId, channelId, msgId,base64Str.getBytes(), listener);
    }

    /**
     * Sends one part and sends the next only from this part's reply callback, so parts go strictly
     * one at a time. For 10000 bytes the parts are 4096 at offset 0, 4096 at 4096 and 1808 at
     * 8192, then offset 10000 ends the chain. Empty input ends at once and sends nothing.
     */
    private void uploadFile(final int totalSize, final int offset, final String clientId, final String channelId, String msgId, final byte[] bytes,final OnMessageReceiveListener listener) {
        if(offset >= bytes.length){
            if(listener != null) {
                listener.onReceived(null);
            }
            return;
        }
        int mSize = Math.min(bytes.length-offset, fileSize);
        byte[] bytes1 = new byte[mSize];
        for (int i = 0; i < bytes1.length; i++) {
            bytes1[i] = bytes[offset+i];
        }
        Log.i("文件传输：" + " 本次传输:"+mSize+",已传输"+offset+"/"+bytes.length);
        uploadData(totalSize,offset, clientId, channelId, msgId, bytes1, new OnMessageReceiveListener() {
            @Override
            public void onReceived(byte[] data) {
                 // Each later part gets a new time-based msgId; only the first part uses the id
                 // passed in.
                 uploadFile(totalSize, offset + mSize, clientId, channelId, System.currentTimeMillis() + "", bytes, listener);
            }
        });
    }

    /**
     * Registers the listener before publishing, so a fast reply still finds its callback.
     */
    public void uploadData(int totalSize, int offset, String clientId, String channelId,String msgId, byte[] bytes,OnMessageReceiveListener listener) {
        byte[] bytes1 = MessageParser.generateData(totalSize,offset,clientId, channelId, msgId, (byte) 1,bytes);
        messageQueue.putListener(msgId,listener);
        publish(bytes1);
    }

    @Override
    public String response(String clientId,String channelId,String msgId,String msg,byte msgType,OnMessageReceiveListener listener){
        // Encodes the text with the default charset and sends it as a single part.
        response(msg.getBytes().length,0,clientId,channelId,msgId,msg.getBytes(),msgType,listener);
        return msgId;
    }

    @Override
    public String response(String clientId,String channelId, String msgId, byte[] bytes,byte msgType,OnMessageReceiveListener listener){
        response(bytes.length,0,clientId,channelId,msgId,bytes,msgType,listener);
        return msgId;
    }


    @Override
    public String response(int totalSize,int offset,String clientId,String channelId, String msgId, byte[] bytes,byte msgType,OnMessageReceiveListener listener){
        Log.i("response=>"+new String(bytes));
        // 回复时判断clientId是否为自己
        if(clientId != null && clientId.equals(connectInfo.getClientId())){
            clientId = null;
        }
        byte[] b = MessageParser.generateData(totalSize,offset, clientId, channelId,msgId, msgType,bytes);
        publish(b);
        return msgId;
    }

    /**
     * Returns true for a null socket or when the probe throws, and false once the byte is sent.
     */
    public Boolean isServerClose(Socket socket){
        try{
            if (socket != null)
                socket.sendUrgentData(0xFF);//发送1个字节的紧急数据，默认情况下，服务器端没有开启紧急数据处理，不影响正常通信
            else
                return true;
            return false;
        }catch(Exception se){
            return true;
        }
    }
}
