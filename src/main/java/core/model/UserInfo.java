/*
 * Holds the client id, user name and password read from a CONNECT frame; user name and password
 * stay null when the frame carries only a client id.
 */
package core.model;

public class UserInfo {
    private String clientId;// 客户端id
    private String userName;// 用户名
    private String passWord;// 密码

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
}
