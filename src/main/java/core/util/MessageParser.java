/*
 * Decodes and encodes two binary layouts. parseBytes reads the connect-style frame ConnectInfo
 * builds: the high four bits of the first byte give the message type, and for CONNECT, bits 3 to 1
 * say which of client id, user name and password follow, each as a two-byte length plus bytes.
 * generateData and generateMessage are a matched pair for data frames: a flag byte whose bits 7 to
 * 2 mark total size, offset, client id, channel id, message id and type, then those fields in that
 * order, then an optional payload that must end the array. Reads that run past the array end in
 * null instead of an exception.
 */
package core.util;

import core.Constant;
import core.model.MqttMessage;
import core.model.Msg;
import core.model.UserInfo;

import java.util.Arrays;

public class MessageParser {
    public static MqttMessage parseBytes(byte[] bytes) {
        MqttMessage mqttMessage = new MqttMessage();
        try {
            // This is an arithmetic shift on a signed byte: 0x1E gives 1, but a first byte of 0x80
            // or above gives a negative type.
            int type = bytes[0] >> 4;
            Constant.MessageType messageType = Constant.MessageType.getEnum(type);
            mqttMessage.setType(type);
            // A CONNACK carries its result in the second byte; a one-byte frame returns with no
            // result set.
            if (messageType == Constant.MessageType.CONNACK) {// 服务器对连接的应答
                Log.i("消息类型：连接");
                if (bytes.length >= 2) {
                    mqttMessage.setResult(bytes[1]);
                }
                return mqttMessage;
            }

            if (messageType == Constant.MessageType.CONNECT) {// 客户端连接服务器发送到服务器的消息
                // index walks the fields after the flag byte. Each present field advances it by 2
                // plus the field length, so with a 3-byte client id the user name starts at index
                // 6.
                int index=1;
                UserInfo user = new UserInfo();
                // Bits 3, 2 and 1 of the first byte match the bits ConnectInfo.getHeader sets for
                // client id, user name and password.
                int hasClientChar=bytes[0] >>3&1;
                if(hasClientChar==1) {// 标志位为1，表示带有客户端id
                    byte[] bytes_len = new byte[2];
                    System.arraycopy(bytes, index, bytes_len, 0, bytes_len.length);
                    index+=2;
                    int clientLen = ByteUtil.byteArrayToInt(bytes_len);
                    byte[] bytes_client = new byte[clientLen];
                    // A declared length longer than what remains returns null instead of copying
                    // past the end.
                    if (bytes.length < index + clientLen) {
                        return null;
                    }
                    System.arraycopy(bytes, index, bytes_client, 0, bytes_client.length);
                    String clientId = new String(bytes_client);
                    user.setClientId(clientId);
                    index += clientLen;
                }
                int hasUserName=bytes[0] >>2&1;
                if(hasUserName==1) {// 标志位为1，表示带有用户名
                    byte[] bytes_len = new byte[2];
                    System.arraycopy(bytes, index, bytes_len, 0, bytes_len.length);
                    int userNameLen = ByteUtil.byteArrayToInt(bytes_len);
                    index+=2;
                    byte[] bytes_userName = new byte[userNameLen];
                    if(bytes.length<index+userNameLen){
                        return null;
                    }
                    System.arraycopy(bytes, index, bytes_userName, 0, bytes_userName.length);
                    String userName = new String(bytes_userName);
                    user.setUserName(userName);
                    index += userNameLen;
                }
                int hasPassWord=bytes[0] >>1&1;
                // An overrun while reading the password throws inside a copy and is caught below,
                // giving null.
                if(hasPassWord==1) {
                    byte[] bytes_len = new byte[2];
                    System.arraycopy(bytes, index, bytes_len, 0, bytes_len.length);
                    int passWordLen = ByteUtil.byteArrayToInt(bytes_len);
                    index+=2;
                    byte[] bytes_passWord = new byte[passWordLen];
                    System.arraycopy(bytes, index, bytes_passWord, 0, bytes_passWord.length);
                    String passWord = new String(bytes_passWord);
                    user.setPassWord(passWord);
                }
                mqttMessage.setUserInfo(user);
                return mqttMessage;
            }
            // PUBLISH and every other type return with only the type set; no body is decoded.
            if (messageType == Constant.MessageType.PUBLISH) {
                return mqttMessage;
            }
            return mqttMessage;
        } catch (Exception e) {
            // Any failure, including a null or empty array, is printed, logged with the raw bytes,
            // and reported as null.
            e.printStackTrace();
            Log.i("解析错误："+ Arrays.toString(bytes));
            mqttMessage = null;
        }
        return mqttMessage;
    }


    public static UserInfo getUserInfo(byte[] bytes){
        UserInfo user = null;
        // Returns null when parsing fails. Otherwise it returns whatever user info parseBytes
        // stored, which parseBytes sets only for CONNECT frames.
        MqttMessage mqttMessage = parseBytes(bytes);
        if(mqttMessage!=null){
            user=mqttMessage.getUserInfo();
        }
        return user;
    }

    /**
     * Inverse of generateData. Numeric fields are a one-byte size N followed by N value bytes.
     * String fields use the same two parts to give a length, then that many value bytes. The
     * payload uses the string layout and must end exactly at the array end.
     */
    public static Msg generateMessage(byte[] bytes) {
        // 解析总长度：int
        // 解析消息Id：String ，channelId：String
        // 解析消息类型：byte
        // 解析offset：int
        // 解析消息：byte[]

        Msg msg = new Msg();
        // Reads that overrun the array, or a negative size byte, make an array operation throw,
        // and the catch turns that into null.
        try {
            byte b = bytes[0];
            // b >> 7 on a byte is 0 or -1, so abs gives the flag; the other flags mask bit 0 after
            // shifting. For 0xA4 this sets total size, client id and message type and clears the
            // rest.
            int hasTotalSize = Math.abs(b >> 7);
            int hasOffset = b >> 6;
            hasOffset = hasOffset & 1;
            int hasClientId = b >> 5;
            hasClientId = hasClientId & 1;
            int hasChannelId = b >> 4;
            hasChannelId = hasChannelId & 1;
            int hasMsgId = b >> 3;
            hasMsgId = hasMsgId & 1;
            int hasMsgType = b >> 2;
            hasMsgType = hasMsgType & 1;


            int index = 1;
            if (hasTotalSize == 1) {
                int totalSizeLen = bytes[index];
                byte[] bytes1 = new byte[totalSizeLen];
                index ++;
                // A size that runs past the array makes a short frame return null.
                if ((index + bytes1.length) > bytes.length) {
                    return null;
                }
                System.arraycopy(bytes, index, bytes1, 0, bytes1.length);
                int totalSize = ByteUtil.byteArrayToInt(bytes1);
                msg.setTotalSize(totalSize);
                index += totalSizeLen;
            }

            if (hasOffset == 1) {
                int offsetLen = bytes[index];
                Log.i("offsetLen=" + offsetLen);
                byte[] bytes1 = new byte[offsetLen];
                index ++;
                if ((index + bytes1.length) > bytes.length) {
                    return null;
                }
                System.arraycopy(bytes, index, bytes1, 0, bytes1.length);
                int offset = ByteUtil.byteArrayToInt(bytes1);
                msg.setOffset(offset);
                index+=offsetLen;
            }
            // With only this flag set and a size byte of 1, the id length is read from byte 2 and
            // the id starts at index 3.
            if (hasClientId == 1) {
                int clientIdLenSize = bytes[index];
                byte[] bytes1 = new byte[clientIdLenSize];
                index ++;
                if ((index + bytes1.length) > bytes.length) {
                    return null;
                }
                System.arraycopy(bytes, index, bytes1, 0, bytes1.length);
                int clientIdLen = ByteUtil.byteArrayToInt(bytes1);
                // Lengths above 1000*1024 are refused before the value array is allocated.
                if (clientIdLen > 1000 * 1024) {
                    Log.i("msgIdLenSize 不能大于1000*1024");
                    return null;
                }
                index += clientIdLenSize;
                // Negative lengths and lengths longer than the bytes left are also rejected.
                if (clientIdLen < 0 || clientIdLen > bytes.length - index) {
                    return null;
                }
                byte[] bytes2 = new byte[clientIdLen];
                System.arraycopy(bytes, index, bytes2, 0, bytes2.length);
                msg.setClientId(new String(bytes2));
                index += clientIdLen;
            }

            if (hasChannelId == 1) {
                int channelIdLenSize = bytes[index];
                Log.i("channelIdLenSize="+channelIdLenSize);
                byte[] bytes1 = new byte[channelIdLenSize];
                if (channelIdLenSize > 1000 * 1024) {
                    Log.i("msgIdLenSize 不能大于1000*1024");
                    return null;

                }
                index++;
                if ((index + bytes1.length) > bytes.length) {
                    return null;
                }
                System.arraycopy(bytes, index, bytes1, 0, bytes1.length);
                int channelIdLen = ByteUtil.byteArrayToInt(bytes1);
                index += channelIdLenSize;
                if (channelIdLen < 0 || channelIdLen > bytes.length - index) {
                    return null;
                }
                byte[] bytes2 = new byte[channelIdLen];
                System.arraycopy(bytes, index, bytes2, 0, bytes2.length);
                msg.setChannelId(new String(bytes2));
                index += channelIdLen;
            }
            if (hasMsgId == 1) {
                int msgIdLenSize = bytes[index];
                // A size byte of 0x80 or above is negative as a Java byte and is refused here.
                if (msgIdLenSize < 0) {
                    Log.i("msgIdLenSize 不能小于0");
                    return null;
                }
                if(msgIdLenSize > 1000 * 1024){
                    Log.i("msgIdLenSize 不能大于1000*1024");
                    return null;
                }
                byte[] bytes1 = new byte[msgIdLenSize];
                index ++;
                System.arraycopy(bytes, index, bytes1, 0, bytes1.length);
                int msgIdLen = ByteUtil.byteArrayToInt(bytes1);
                index += msgIdLenSize;
                if (msgIdLen < 0 || msgIdLen > bytes.length - index) {
                    return null;
                }
                byte[] bytes2 = new byte[msgIdLen];
                System.arraycopy(bytes, index, bytes2, 0, bytes2.length);
                msg.setMsgId(new String(bytes2));
                index += msgIdLen;
            }

            if (hasMsgType == 1) {
                // The type is one raw byte with no length prefix, kept signed as read.
                int msgType = bytes[index];
                msg.setType(msgType);
                index++;
            }
            // Nothing left after the flagged fields means no payload, which is how generateData
            // writes an empty or null one; the message returns without data.
            if (index >= bytes.length) {
                return msg;
            }
            int payloadLenSize = bytes[index];
            byte[] bytes1 = new byte[payloadLenSize];
            index ++;
            if ((index + bytes1.length) > bytes.length) {
                return null;
            }
            System.arraycopy(bytes, index, bytes1, 0, bytes1.length);
            int payloadLen = ByteUtil.byteArrayToInt(bytes1);
            if (payloadLen > 1000 * 1024) {
                Log.i("msgIdLen 不能大于1000*1024");
                return null;
            }

            index += payloadLenSize;
            // Trailing or missing bytes make the frame null, so any terminator must already be
            // stripped. Under this test max always equals payloadLen.
            if ((payloadLen + index) == bytes.length) {// 设置消息内容
                int max = Math.min(bytes.length - index, payloadLen);
                byte[] payload_bytes = new byte[max];
                System.arraycopy(bytes, index, payload_bytes, 0, payload_bytes.length);
                msg.setData(payload_bytes);
                index += payloadLen;
            } else {
                Log.i("msgIdLen 消息不完整");
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return msg;
    }

    /**
     * @param totalSize 总包长度
     * @param offset 偏移量
     * @param clientId  客户端id
     * @param channelId 消息频道
     * @param msgId 消息id
     * @param msgType 消息类型
     * @param bytes 消息内容
     * @return 消息头加消息内容
     */
    public static byte[] generateData(int totalSize, int offset
            , String clientId, String channelId, String msgId, byte msgType, byte[] bytes) {
        // Slot i of flags becomes bit 7 - i of the flag byte, so the slot order must match the
        // shifts in generateMessage. Slots 6 and 7 stay null and always encode as 0.
        String[] flags = new String[8];
        byte[] fields = new byte[0];
        // Zero is a real total size and is encoded; only negative values omit it.
        if (totalSize >= 0) {
            flags[0] = "1";
            byte[] totalSizeBytes = ByteUtil.int2ByteArrayAuto(totalSize);
            fields = ByteUtil.byteMerger(fields, new byte[]{(byte) totalSizeBytes.length});
            fields = ByteUtil.byteMerger(fields, totalSizeBytes);
        }
        // An offset of 0 is not written, so the decoded Msg never has setOffset called for it.
        if (offset > 0) {
            flags[1] = "1";
            byte[] offsetBytes = ByteUtil.int2ByteArrayAuto(offset);
            fields = ByteUtil.byteMerger(fields, new byte[]{(byte) offsetBytes.length});
            fields = ByteUtil.byteMerger(fields, offsetBytes);
        }
        // Blank ids are omitted, but a non-blank id is written untrimmed, with its
        // platform-charset byte count as the length.
        if (clientId != null && clientId.trim().length() > 0) {
            flags[2] = "1";
            byte[] clientIdLen = ByteUtil.int2ByteArrayAuto(clientId.getBytes().length);
            fields = ByteUtil.byteMerger(fields, new byte[]{(byte) clientIdLen.length});
            fields = ByteUtil.byteMerger(fields, clientIdLen);
            fields = ByteUtil.byteMerger(fields, clientId.getBytes());
        }
        if (channelId != null && channelId.trim().length() > 0) {
            flags[3] = "1";
            byte[] channelIdLen = ByteUtil.int2ByteArrayAuto(channelId.getBytes().length);
            fields = ByteUtil.byteMerger(fields, new byte[]{(byte) channelIdLen.length});
            fields = ByteUtil.byteMerger(fields, channelIdLen);
            fields = ByteUtil.byteMerger(fields, channelId.getBytes());
        }
        if (msgId != null && msgId.trim().length() > 0) {
            flags[4] = "1";
            byte[] messageIdLen = ByteUtil.int2ByteArrayAuto(msgId.getBytes().length);
            fields = ByteUtil.byteMerger(fields, new byte[]{(byte) messageIdLen.length});
            fields = ByteUtil.byteMerger(fields, messageIdLen);
            fields = ByteUtil.byteMerger(fields, msgId.getBytes());
        }
        // Type 0 means no type: no flag bit and no byte are written.
        if (msgType != 0) {
            flags[5] = "1";
            fields = ByteUtil.byteMerger(fields, new byte[]{msgType});
        }
        // The payload has no flag bit; the decoder finds it from the bytes left after the flagged
        // fields.
        if (bytes != null && bytes.length > 0) {
            byte[] payloadLen = ByteUtil.int2ByteArrayAuto(bytes.length);
            fields = ByteUtil.byteMerger(fields, new byte[]{(byte) payloadLen.length});
            fields = ByteUtil.byteMerger(fields, payloadLen);
            fields = ByteUtil.byteMerger(fields, bytes);
        }
        // Example: totalSize 10, offset 0, client id "c", no channel or message id, and type 3
        // give "10100100". That is the 0xA4 flag byte that generateMessage decodes back to those
        // three fields.
        String flagBits = "";
        for (String flag : flags) {
            flagBits += (flag==null ? "0" : flag);
        }
        byte[]b = ByteUtil.binaryString2bytes(flagBits);
        b=ByteUtil.byteMerger(b,fields);
        return b;
    }
}
