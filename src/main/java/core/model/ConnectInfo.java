/*
 * Holds a client's connect credentials and serializes them into a connect frame. getConnectStr
 * writes a flag bit-string whose high four bits are 0001 and whose low four come from getHeader,
 * then appends the client id, user name and password fields in that fixed order. The flag bits and
 * the field encoders share the same blank test, so a field is present in the bytes exactly when
 * its bit is 1, which MessageParser.parseBytes relies on when it reads bits 3, 2 and 1 of the
 * first byte.
 */
package core.model;

import core.util.ByteUtil;

public class ConnectInfo {
    private String clientId;// 客户端id
    private String userName;// 用户名
    private String passWord;// 密码
    /**
     * Defaults to 30000 until setKeepAliveTime replaces it; the setter takes an int, so values
     * beyond the int range cannot be set.
     */
    private long keepAliveTime = 30000;

    public void setKeepAliveTime(int keepAliveTime) {
        this.keepAliveTime = keepAliveTime;
    }

    public long getKeepAliveTime() {
        return keepAliveTime;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassWord() {
        return passWord;
    }

    public void setPassWord(String passWord) {
        this.passWord = passWord;
    }

    @Override
    public String toString() {
        return "客户端id:" + clientId + ",用户名:" + userName + ",密码:" + passWord;
    }

    public  byte[] getConnectStr() {
        byte[] bytes = new byte[0];
        // With all three fields set the string is 00011110; the parser shifts the first byte right
        // by four to get the type and tests bits 3 to 1 for the fields.
        bytes = ByteUtil.byteMerger(bytes, ByteUtil.binaryString2bytes("0001"+getHeader()+""));

        // The order must match the parser: client id, then user name, then password. Blank fields
        // come back as null from their encoders.
        bytes = ByteUtil.byteMerger(bytes, getClientStr());
        bytes = ByteUtil.byteMerger(bytes, getUserNameStr());
        bytes = ByteUtil.byteMerger(bytes, getPassWordStr());
        return bytes;
    }

    public static String stringToHexString(String s) {
        String str = "";
        for (int i = 0; i < s.length(); i++) {
            int ch = s.charAt(i);
            // No padding is added, so codes below 0x10 give one digit: 'A' followed by a tab
            // becomes "419".
            String s4 = Integer.toHexString(ch);
            str = str + s4;
        }
        return str;
    }

    public String getStringHex(int i, int len) {
        // Only the low 16 bits are kept before padding, so getStringHex(255, 4) gives "00ff".
        String str = Integer.toHexString(i & 0xFFFF);
        return getStringForLength(str, len);
    }

    public String getStringForLength(String str, int len) {
        // If str already has len characters or more, l is zero or negative and str is returned
        // unchanged.
        int l = len - str.length();
        for (int i = 0; i < l; i++) {
            str = "0" + str;
        }
        return str;
    }

    public byte[] getClientStr() {
        if (clientId == null || clientId.trim().equals("")) {
            return null;
        }
        // The length uses the platform default charset, so the two-byte prefix counts bytes, not
        // characters.
        int len = clientId.getBytes().length;
        byte[] bytes_len = int2ByteArray2(len);
        return ByteUtil.byteMerger(bytes_len, clientId.getBytes());
    }

    public byte[] getUserNameStr() {
        if (userName == null || userName.trim().equals("")) {
            return null;
        }
        int len = userName.getBytes().length;
        byte[] bytes_len = int2ByteArray2(len);
        return ByteUtil.byteMerger(bytes_len, userName.getBytes());
    }

    public byte[] getPassWordStr() {
        if (passWord == null || passWord.trim().equals("")) {
            return null;
        }
        int len = passWord.getBytes().length;
        byte[] bytes_len = int2ByteArray2(len);
        return ByteUtil.byteMerger(bytes_len, passWord.getBytes());
    }

    /**
     * Big-endian and limited to the low 16 bits: 300 gives {0x01, 0x2C}, and 65536 gives {0, 0}.
     */
    public static byte[] int2ByteArray2(int i) { // 2个字节
        byte[] result = new byte[2];
        result[0] = (byte) ((i >> 8) & 0xFF);
        result[1] = (byte) (i & 0xFF);
        return result;
    }

    public String getHeader() {
        String str = "";
        if (clientId == null || clientId.trim().equals("")) {
            str += "0";
        } else {
            str += "1";
        }
        if (userName == null || userName.trim().equals("")) {
            str += "0";
        } else {
            str += "1";
        }
        if (passWord == null || passWord.trim().equals("")) {
            str += "0";
        } else {
            str += "1";
        }
        // The lowest bit is always 0.
        str += "0";
        return str;
    }
}
