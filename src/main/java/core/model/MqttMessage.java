/*
 * Holds a packet type, a connect-acknowledgement result code and the parsed user info; type and
 * result can be set but have no getters.
 */
package core.model;

public class MqttMessage {
    private int type;// 报文类型
    private int result;// 连接应答结果
    private UserInfo userInfo;

    public void setType(int type) {
        this.type = type;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }
}
