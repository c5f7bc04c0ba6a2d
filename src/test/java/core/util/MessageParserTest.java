/*
 * Checks frame round-trips through MessageParser. A frame built by generateData must parse back to
 * the same fields. A frame without header fields must still yield its payload. Short, inconsistent
 * byte arrays must give null. CONNECT strings must read back with or without credentials. Enum
 * lookup by number is also checked, with UNKNOWN for an unmatched type.
 */
package core.util;

import core.Constant;
import core.model.ConnectInfo;
import core.model.Msg;
import core.model.UserInfo;
import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.*;

public class MessageParserTest {

    @Test
    public void generateMessageReadsBackEveryField() {
        // A 5000-byte payload and an offset of 8192 give lengths and values that are larger than
        // one byte can hold.
        byte[] payload = new byte[5000];
        Arrays.fill(payload, (byte) 7);
        Msg msg = MessageParser.generateMessage(
                MessageParser.generateData(50006, 8192, "DEV002", "channel123", "1700000000000", (byte) 1, payload));
        assertEquals(50006, msg.getTotalSize());
        assertEquals(8192, msg.getOffset());
        assertEquals("DEV002", msg.getClientId());
        assertEquals("channel123", msg.getChannelId());
        assertEquals("1700000000000", msg.getMsgId());
        assertEquals(1, msg.getType());
        assertArrayEquals(payload, msg.getData());
    }

    @Test
    public void aPayloadWithoutHeaderFieldsIsReadBack() {
        // A total size of -1 and null ids leave the header fields unset, but the payload must
        // still parse.
        Msg msg = MessageParser.generateMessage(MessageParser.generateData(-1, 0, null, null, null, (byte) 0, "hi".getBytes()));
        assertEquals("hi", new String(msg.getData()));
    }

    @Test
    public void malformedFramesGiveNull() {
        // Short arrays with inconsistent headers must give null rather than an exception.
        assertNull(MessageParser.generateMessage(new byte[]{(byte) 0x80, (byte) 0xFF}));
        assertNull(MessageParser.generateMessage(new byte[]{0x08, 4, 0, 0}));
    }

    @Test
    public void connectStrIsReadBackWithAllFieldsOrOnlyAClientId() {
        ConnectInfo info = new ConnectInfo();
        info.setClientId("DEV001");
        UserInfo user = MessageParser.getUserInfo(info.getConnectStr());
        assertEquals("DEV001", user.getClientId());
        assertNull(user.getUserName());

        info.setUserName("u1");
        info.setPassWord("p1");
        user = MessageParser.getUserInfo(info.getConnectStr());
        assertEquals(Arrays.asList("DEV001", "u1", "p1"),
                Arrays.asList(user.getClientId(), user.getUserName(), user.getPassWord()));
    }

    @Test
    public void getEnumFallsBackToUnknown() {
        assertEquals(Constant.MessageType.PINGRESP, Constant.MessageType.getEnum(13));
        // 5 matches no listed message type, so getEnum returns UNKNOWN rather than null.
        assertEquals(Constant.MessageType.UNKNOWN, Constant.MessageType.getEnum(5));
        assertEquals(Constant.MqttErrorType.DISCONNECT, Constant.MqttErrorType.getEnum(0));
    }
}
