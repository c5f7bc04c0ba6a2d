/*
 * Holds manual test entry points for the MQTT core. The main method runs a few byte and Base64
 * conversions, then starts an MqttServer on the shared static port and waits three seconds. The
 * client method connects two clients to that port: client 1 uploads a payload to client 2's id
 * once it connects, and client 2 logs what it receives and the fields of each request. main1
 * prints byte conversions in several radixes, and bit2byte parses a bit string by hand.
 */
import core.MqttClient;
import core.MqttConnectionListener;
import core.MqttException;
import core.MqttServer;
import core.model.ConnectInfo;
import core.model.Msg;
import core.mqtt.OnMessageReceiveListener;
import core.util.ByteUtil;
import core.util.Log;

import java.util.Base64;

public class Test2 {

    static MqttServer mqttService;

    public static void main1( String[] args )
    {

        // The one-byte array from "a" is printed in each radix through ByteUtil.byte2String, and
        // System.exit then ends the JVM when main1 finishes.
        String s = "a";
        byte[] bytes = s.getBytes();
        System.out.println("将woaini转为不同进制的字符串：");
        System.out.println("可以转换的进制范围：2-36");
        System.out.println("2进制："+ ByteUtil.byte2String( bytes,2));
        System.out.println("5进制："+ByteUtil.byte2String( bytes,5));
        System.out.println("8进制："+ByteUtil.byte2String( bytes,8));
        System.out.println("10进制："+ByteUtil.byte2String( bytes,10));
        System.out.println("16进制："+ByteUtil.byte2String( bytes,16));
        System.out.println("32进制："+ByteUtil.byte2String( bytes,32));
        System.out.println("64进制："+ByteUtil.byte2String( bytes,64));


        String s3 = "11";
        byte[] bytes3 = ByteUtil.int2ByteArray(65530);
        System.out.println("bytes3："+ByteUtil.byte2String(bytes3,2));

        byte[] bytes1 = ByteUtil.binaryString2bytes("01100001");
        System.out.println("2进制："+new String(bytes1));

        byte[] bytes2 = ByteUtil.binaryString2bytes("0110000101100010");
        System.out.println("2进制："+new String(bytes2));

        byte[] bytes4 =ByteUtil.binaryString2bytes("0010111010000101000001100010110010111100001100");
        System.out.println("2进制："+new String(bytes4));

        System.exit(0);
    }

    public static byte[] generateBytes(String[] strings,int radix){
        byte[] bytes = new byte[0];
        for (int i = 0; i < strings.length/8; i++) {
        }
        return null;
    }

    public static byte generateByte(String[] strings,int radix){
        byte b = 0;
        for (int i = 0; i < 8; i++) {
        }

        return b;
    }

    /**
     * Reads the string from its last character to its first, where j is that character's bit
     * weight: "101" gives 1*1 + 0*2 + 1*4 = 5. Because += on a byte casts each step back to byte,
     * "11111111" ends with 127 + 128.0 = 255, which wraps to -1. A non-digit character makes
     * Byte.parseByte throw NumberFormatException.
     */
    public static byte bit2byte(String bString) {
        byte result = 0;
        for(int i = bString.length()-1,j=0;i>=0;i--,j++){
            result += (Byte.parseByte(bString.charAt(i)+"") * Math.pow(2, j));
        }
        return result;
    }

    /**
     * The server in main and both clients in client() read this same port, so changing it moves
     * them all together.
     */
    static int port  = 10101;

    public static void main(String[] args) {
        ByteUtil.binaryString2bytes("00011110");
        ByteUtil.hexStr2bytes("d000");
        int n  =0x03;
        // With n = 0x03, o is 1 and o2 is 2, because masking keeps each bit at its place value.
        int o = n&1;
        int o2 = n&2;
        byte[] bb = ByteUtil.binaryString2bytes("00110001");
        int aa = bb[0]>>4;
        byte[] bytes = ByteUtil.int2ByteArray(3);
        ByteUtil.hexStr2bytes("0011");
        ByteUtil.binaryString2bytes("00110001");

        String text = "abcdefg";
        //base64加密
        String fileBuf = Base64.getEncoder().encodeToString(text.getBytes());
        byte[] b1= new byte[4];
        for (int i = 0; i < b1.length; i++) {
            // getBytes() is called again on every pass, so each copy re-encodes the whole Base64
            // string before taking one byte.
            b1[i] = fileBuf.getBytes()[i];
        }
        String s1 = new String(b1);

        b1= new byte[4];
        for (int i = 4; i < b1.length+4; i++) {
            b1[i-4] = fileBuf.getBytes()[i];
        }
        s1 = new String(b1);

        String s = new String(ByteUtil.hexStr2bytes("c000"));
        ByteUtil.binaryString2bytes("11000000");
        // The server is created and started only after the conversion calls above; it listens on
        // the static port.
        mqttService = new MqttServer(port);
        mqttService.start();


        try {
            // Pauses the main thread for three seconds after the server starts.
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Client 2 is connected before client 1, and both use the same host and static port. Client 1
     * sends its upload to "DEV002" from its own connect callback, so the target id matches the id
     * given to client 2 here.
     */
    public static void client(  ){

        String ip = "0.0.0.0";

        MqttClient mqttClient2 = new MqttClient(  ip, port);
        ConnectInfo connectInfo2 = new ConnectInfo();
        connectInfo2.setClientId("DEV002");
        connectInfo2.setUserName("u2");
        connectInfo2.setPassWord("p2");
        connectInfo2.setKeepAliveTime(10000);
        mqttClient2.setConnectOption(connectInfo2);
        mqttClient2.connect(ip,port, new MqttConnectionListener() {
            @Override
            public void onMqttConnect() {
                Log.i("客户端2", "Mqtt连接成功");
            }

            @Override
            public void onReceived( byte[] data) {
                Log.i("客户端2", "onReceived:" + new String(data));

            }

            @Override
            public void onRequest(Msg msgObj) {
                Log.i("json 解析 "+msgObj);
                if (msgObj != null) {
                    String channelId = msgObj.getChannelId();
                    int contentType = msgObj.getType();
                    int offset = msgObj.getOffset();
                    // A request with no data is logged with length 0 instead of reading length
                    // from a null array.
                    int len = msgObj.getData() == null ? 0 : msgObj.getData().length;
                    Log.i("fileinfo:" + contentType + ",channelId=" + channelId + ",offset=" + offset + ",len=" + len);
                }
                Log.i("json 解析success");
            }

            @Override
            public void onDisConnect(MqttException e) {
                Log.i("2已断开");
                // Each disconnect reconnects client 2 with the no-argument connect, so the client
                // keeps retrying for as long as it is disconnected.
                mqttClient2.connect();
            }
        });


        Log.i(ip + ":" + port);

        MqttClient mqttClient = new MqttClient(  ip, port);
        ConnectInfo connectInfo = new ConnectInfo();
        connectInfo.setClientId("DEV001");
        connectInfo.setUserName("u1");
        connectInfo.setPassWord("p1");
        connectInfo.setKeepAliveTime(10000);
        mqttClient.setConnectOption(connectInfo);

        mqttClient.connect(ip,port, new MqttConnectionListener() {
            @Override
            public void onMqttConnect() {
                Log.i("客户端1", "Mqtt连接成功");
                // The upload runs inside the connect callback, so this call does not return until
                // onConnect finishes its one-second sleep and the send.
                Test2.onConnect(mqttClient);
            }

            @Override
            public void onReceived(byte[] data) {
                Log.i("客户端1","onReceived:" + new String(data));
            }

            @Override
            public void onRequest(Msg msgObj) {

            }

            @Override
            public void onDisConnect(MqttException e) {
                Log.i("1已断开");
                mqttClient.connect();
            }
        });

    }

    /**
     * The loop runs once; it waits one second, then builds a payload of 3 + 50000 + 3 = 50006
     * bytes.
     */
    private static void onConnect(MqttClient mqttClient) {
        for (int i = 0; i < 1; i++) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            byte[] bytes1 = new byte[]{1,2,3};
            byte[] bytes2 = new byte[50000];
            for (int n = 0; n < 50000; n++) {
                bytes2[n] = 0;
            }
            // byteMerger is applied twice so the zero block sits between the {1,2,3} head and the
            // {3,2,1} tail.
            bytes1= ByteUtil.byteMerger(bytes1,bytes2);
            byte[] bytes3 = new byte[]{3,2,1};
            bytes1= ByteUtil.byteMerger(bytes1,bytes3);

            // The bytes are turned into a String with the platform default charset before upload,
            // and the reply listener does nothing with its data.
            mqttClient.uploadFile("DEV002", "channel123", new String(bytes1), new OnMessageReceiveListener() {

                @Override
                public void onReceived(byte[] data) {
                }
            });

        }

    }
}
