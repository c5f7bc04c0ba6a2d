/*
 * Runs a socket server that accepts clients, reads each connection on its own thread, and
 * dispatches received frames by the high nibble of their first byte. start opens the ServerSocket
 * through connect and then launches the accept loop. Each accepted socket becomes a QDSocket whose
 * read chunks go to PackageUtil, which calls back the listener set in the constructor. CONNECT
 * registers the client in the SocketManager singleton under its client id, PUBLISH is parsed into
 * a Msg and then matched to a pending request, answered or relayed to another client, and PINGREQ
 * gets a ping reply. Every outgoing frame passes through sendBytes, which appends END_CHARS.
 */
package core;

import core.model.Msg;
import core.model.UserInfo;
import core.mqtt.MqttServerInterface;
import core.mqtt.OnMessageReceiveListener;
import core.mqtt.OnReceiveMessageListener;
import core.util.ByteUtil;
import core.util.Log;
import core.util.MessageParser;
import core.util.PackageUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.List;

public class MqttServer implements MqttServerInterface{
    //region 常量定义
    //server的ip地址
    public static String IP = "0.0.0.0";
    //server的端口
    public static int PORT = 10101;
    //endregion

    private ServerSocket server;

    /**
     * Holds callbacks for requests this server sent, keyed by msgId; parseReceive only answers or
     * relays a message when callBack returns false for it.
     */
    MessageQueue messageQueue=new MessageQueue();

    ConnectorManager receiveListenerManager;

    /**
     * One instance is shared by every reader thread; it takes the raw read chunks and reports data
     * through the listener set in the constructor.
     */
    PackageUtil packageUtil=new PackageUtil();

    public MqttServer(int port){
        this.PORT=port;
        receiveListenerManager =ConnectorManager.getInstance();
        // connectTime is already 60000 here, because field initializers run before the constructor
        // body even though the field is declared further down.
        receiveListenerManager.setConnectTime(connectTime);

        packageUtil.setOnReceiveListener(new PackageUtil.OnReceiveListener() {

            @Override
            public void onReceived(QDSocket qdSocket, byte[] data) {
                // Stamped on every received frame before any type check, so frames of unknown type
                // also refresh the last time.
                qdSocket.setLastTime(System.currentTimeMillis());
                if (onReceiveMessageListener != null) {
                    // The external listener sees every frame, including CONNECT and PINGREQ,
                    // before the server handles it.
                    onReceiveMessageListener.onReceive(qdSocket, data);
                }
                // 取首字节高4位作为报文类型（按无符号处理）
                int header = (data[0] & 0xFF) >> 4;
                // For a first byte 0x30, (0x30 & 0xFF) >> 4 gives 3; the & 0xFF stops bytes above
                // 0x7F from sign-extending into a negative value.
                if (header == Constant.MessageType.CONNECT.value()) {     //连接请求
                    UserInfo user = MessageParser.getUserInfo(data);
                    if (user != null) {
                        Log.i("服务端","用户信息："+user.getClientId()+","+user.getUserName());
                        // addClient sets the socket's id, which is what checkClient tests, so the
                        // client counts as logged in only from here on.
                        SocketManager.getInstance().addClient(user.getUserName(),user.getClientId(),qdSocket);
                        connectAck(qdSocket);
                    }

                } else if (header == Constant.MessageType.PUBLISH.value()) {  //发布消息
                    //对于未登陆，直接不接受其发送的所有信息
                    boolean clientExist = SocketManager.getInstance().checkClient(qdSocket);
                    if (clientExist) {
                        Log.i("服务端","type ="+Constant.MessageType.PUBLISH);
                        // Drops the two leading header bytes, matching the two-byte prefix publish
                        // adds, and parses the rest; a two-byte frame yields an empty array.
                        byte[] bytes=new byte[data.length-2];
                        System.arraycopy(data,2,bytes,0,bytes.length);
                        parseReceive(qdSocket,bytes);

                    } else {
                        unConnectAck(qdSocket);
                    }
                } else if (header == Constant.MessageType.PINGREQ.value()) {    //ping request
                    Log.i("服务端",qdSocket.getId()+"=>"+Constant.MessageType.PINGREQ);
                    pingResp(qdSocket);
                }
                // Checked after dispatch, so a CONNECT handled above already registers the socket
                // with ConnectorManager on the same frame.
                if (SocketManager.getInstance().checkClient(qdSocket)) {
                    receiveListenerManager.addListener(qdSocket);
                }
            }
        });
    }

    /**
     * Decodes a PUBLISH body into a Msg and routes it. A message with no target clientId, or one
     * aimed at the sender itself, is answered only when its payload is the text devlist. Any other
     * target id is looked up and the message forwarded, and the target's reply is relayed back to
     * the sender; an unknown target gets the payload offline.
     */
    private void parseReceive(QDSocket socket,byte[] dataFrame){
        Msg msgObj = MessageParser.generateMessage(dataFrame);
        if(msgObj!=null){
            Log.i("服务端","收到来自："+socket.getId()+",数据："+msgObj.getOffset()+"/"+msgObj.getTotalSize()+",msgId："+msgObj.getMsgId()+",ChannelId："+msgObj.getChannelId()+",本次传输="+msgObj.getDataSize()+",有效数据"+(msgObj.getData() == null?0:msgObj.getData().length)+",类型="+msgObj.getType());

            //消息反馈队列处理
            if(!messageQueue.callBack(msgObj)){
                // 不需要反馈换发给其他client
                if(msgObj.getClientId()==null||msgObj.getClientId().equals(socket.getId())){ //没有指定client，检查是否有id相同的client
                    Log.i("服务端","未指定设备:"+msgObj.getClientId()+",socketid="+socket.getId());
                    if(msgObj.getData()!=null){
                        String msg=new String(msgObj.getData());
                        if(msg.equals("devlist")) {
                            List<String> socketList = SocketManager.getInstance().getDeviceListBySocket(socket);
                            // Joins ids with commas and no trailing separator: ids a and b give
                            // "a,b", one id gives "a", and none gives an empty string.
                            String devliststr="";
                            boolean bf=true;
                            for (String d:socketList){
                                if(bf){
                                    devliststr+=d;
                                }else{
                                    devliststr+=","+d;
                                }
                                bf=false;
                            }
                            Log.i("服务端",socket.getUid()+",设备list:"+devliststr);
                            // Echoes the request's totalSize, offset, channelId, msgId and type so
                            // the sender can match the answer.
                            response(socket,msgObj.getTotalSize(),msgObj.getOffset(),socket.getId(),msgObj.getChannelId(),msgObj.getMsgId(),devliststr.getBytes(),(byte) msgObj.getType(),null);

                        }
                    }
                }else{
                    QDSocket qdSocket=SocketManager.getInstance().getSocketBySn(msgObj.getClientId());
                    if(qdSocket!=null){
                        Log.i("服务端",socket.getId()+"转发给："+msgObj.getClientId()+",msgid="+msgObj.getMsgId()+",数据:"+msgObj.getOffset()+"/"+msgObj.getTotalSize()+",本次传输："+msgObj.getDataSize()+",数据类型"+msgObj.getType());
                        // The forwarded frame carries the sender's id as clientId, and the
                        // listener is registered under the same msgId, so the target's reply with
                        // that msgId reaches the listener and goes back to the sender.
                        request(qdSocket,msgObj.getTotalSize(),msgObj.getOffset(),socket.getId(),msgObj.getChannelId(),msgObj.getMsgId(),msgObj.getData(),(byte)msgObj.getType(),new OnMessageReceiveListener() {
                            //转发处理后数据
                            @Override
                            public void onReceived(byte[] data) {
                                Log.i("服务端","转发回复");
                                response(socket,msgObj.getTotalSize(),msgObj.getOffset(), msgObj.getClientId(), msgObj.getChannelId(), msgObj.getMsgId(), data, (byte) msgObj.getType(),null);
                            }
                        });
                    }else {
                        Log.i("服务端","转发设备离线:"+msgObj.getClientId());
                        // Sent under the original msgId when no socket is registered for the
                        // target id.
                        response(socket,msgObj.getTotalSize(),msgObj.getOffset(), socket.getId(),msgObj.getChannelId(), msgObj.getMsgId(), "offline".getBytes(), (byte) msgObj.getType(),null);
                    }
                }
            }
        }else{
            Log.i("服务端","消息解析失败");
        }
    }

    private void unConnectAck(QDSocket socket) {
        byte[] b = {0x20};
        sendBytes(socket, b);
    }

    /**
     * Milliseconds passed to ConnectorManager; 60*1000 is one minute.
     */
    private long connectTime=60*1000;

    OnReceiveMessageListener onReceiveMessageListener;
    /**
     * Also pushes the value to ConnectorManager, which got only the default in the constructor.
     */
    public void setConnectTime(long connectTime){
        this.connectTime=connectTime;
        receiveListenerManager.setConnectTime(connectTime);
    }
    /**
     * connect only opens a ServerSocket when none exists yet, so the new port takes effect only
     * before the first connect.
     */
    public void setPort(int serverPort) {
        this.PORT=serverPort;
        this.connect();
    }

    /**
     * Failures, including the duplicate-creation check and a failed bind, are printed and
     * swallowed; server stays null when the bind fails.
     */
    public void connect(){
        try {
            if (server != null) {
                throw new Exception("服务已经创建，请勿重复创建");
            }
            server = new ServerSocket(PORT);
            Log.i("服务端","初始化完成");
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Accepts on its own thread and gives each accepted socket its own reader thread in addClient.
     * Any exception, such as accept failing once the ServerSocket is closed, ends the loop for
     * good.
     */
    private void startService() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (server == null || server.isClosed()) {
                        throw new Exception("服务未创建");
                    }
                    while (true) {
                        Socket client = server.accept();
                        Log.i("服务端",Thread.currentThread().getId()+",客户端[" + client.hashCode() + "]已连接," + client.getPort());
                        addClient(client);
                    }
                } catch (UnknownHostException e){
                    e.printStackTrace();
                } catch (IOException e){
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    private void addClient(Socket socket) {
        final QDSocket client = new QDSocket(socket);
        // onConnect fires before the reader thread starts, so the listener sees the client before
        // any of its data.
        if(onReceiveMessageListener!=null){
            onReceiveMessageListener.onConnect(client);
        }
        new Thread(new Runnable() {

            @Override
            public void run() {
                InputStream is = null;
                try {
                    is = client.getInputStream();
                    // The 10240-byte buffer is reused for every read, so each read is copied into
                    // an exact-length array before being handed on; a 300-byte read passes a
                    // 300-byte array.
                    byte[] t = new byte[10240];
                    int b;
                    while ((b = is.read(t)) != -1) {
                        byte[] bytes=new byte[b];
                        System.arraycopy(t,0,bytes,0,bytes.length);
                        packageUtil.onReceived(client,bytes);
                    }
                    // read returning -1 means the peer closed its side; the socket is then dropped
                    // from SocketManager, which also closes it.
                    dissConnect(client);
                } catch (IOException e) {
                    e.printStackTrace();
                    try {
                        client.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    dissConnect(client);
                }
            }
        }).start();
    }

    public void setOnReceiveMessageListener(OnReceiveMessageListener onReceiveMessageListener) {
        this.onReceiveMessageListener=onReceiveMessageListener;
        // Shared with ConnectorManager so both report to the same listener.
        receiveListenerManager.setOnReceiveMessageListener(onReceiveMessageListener);
    }

    public void dissConnect(QDSocket qdSocket) {
        // SocketManager.remove closes the socket and drops its id mapping only if the id still
        // maps to this socket.
        SocketManager.getInstance().remove(qdSocket);
    }


    public static final byte[] START_CHARS = {0x0A, 0x71, 0x67, 0x63};                //包头
    /**
     * Written by sendBytes after every frame; its bytes are START_CHARS in reverse order.
     */
    public static final byte[] END_CHARS = {0x63, 0x67, 0x71, 0x0A};                //包尾

    /**
     * Returns true only if sendUrgentData throws, for instance on a closed socket.
     */
    public Boolean isServerClose(Socket socket) {
        try {
            socket.sendUrgentData(0xFF);//发送1个字节的紧急数据，默认情况下，服务器端没有开启紧急数据处理，不影响正常通信
            return false;
        } catch (Exception se) {
            return true;
        }
    }

    public void start() {
        this.connect();
        this.startService();
    }

    private void pingResp(QDSocket socket) {
        byte[] b = ByteUtil.hexStr2bytes("d000");
        sendBytes(socket, b);
    }

    /**
     * The single byte 0x21 answers a successful CONNECT; unConnectAck sends 0x20 to senders that
     * have not logged in.
     */
    public void connectAck(QDSocket socket) {
        byte[] b = {0x21};
        sendBytes(socket, b);
    }

    @Override
    public void sendBytes(QDSocket socket, byte[] bytes) {
        //数据+终止标识
        try {
            OutputStream os = socket.getOutputStream();
            // 同一socket的帧和终止标识一起写完，别的线程不能插在中间
            synchronized (os) {
                os.write(bytes);
                os.write(END_CHARS);
                os.flush();
            }
        } catch (IOException e) {
            // A write failure removes the socket from SocketManager, which closes it; the
            // exception is not passed to the caller.
            e.printStackTrace();
            SocketManager.getInstance().remove(socket);
        }
    }

    @Override
    public void publish(QDSocket socket, byte[] bytes) {
        // Every publish frame is the two bytes from hexStr2bytes("3000") followed by the message
        // body.
        byte[] b = ByteUtil.hexStr2bytes("3000");
        byte[] b1 = ByteUtil.byteMerger(b, bytes);
        try {
            // sendBytes handles IOException itself, so this catch only sees other runtime
            // failures.
            sendBytes(socket,b1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String request(QDSocket socket, byte[] bytes) {
        // The msgId is the current time in milliseconds written as a decimal string.
        return request(socket, System.currentTimeMillis()+"",bytes);
    }

    public String request(QDSocket socket,String msgId,byte[] bytes){
        // Sends the payload as a single chunk: totalSize equals its length, offset 0, no client or
        // channel id, type 1 and no callback.
        return request(socket,bytes.length,0,null,null,msgId,bytes,(byte) 1,null);
    }

    @Override
    public String request(QDSocket socket, int totalSize, int offset, String clientId, String channelId, String msgId, byte[] bytes, byte msgType,OnMessageReceiveListener listener) {
        byte[] publishMsg = MessageParser.generateData(totalSize,offset,clientId,channelId,msgId,msgType,bytes);
        // 先登记回调再发送，回复可能先于登记到达
        messageQueue.putListener(msgId,listener);
        publish(socket,publishMsg);
        return msgId;
    }

    @Override
    public String response(QDSocket socket, int totalSize, int offset, String clientId, String channelId, String msgId, byte[] bytes, byte msgType,OnMessageReceiveListener listener) {
        // Unlike request, the frame is built with a null clientId whatever is passed, and nothing
        // is registered in messageQueue, so listener is not used.
        byte[] publishMsg = MessageParser.generateData(totalSize,offset,null,channelId,msgId,msgType,bytes);
        publish(socket,publishMsg);
        return msgId;
    }

}
