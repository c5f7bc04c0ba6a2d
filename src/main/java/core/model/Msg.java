/*
 * Carries one parsed request or response frame. Total size and offset place a chunk within a
 * larger transfer, the ids route the frame between clients and match a reply to its request, and
 * data holds the payload bytes.
 */
package core.model;

public class Msg {
    private int totalSize;// 总包长度
    private int offset;// 偏移量
    private int type;// 消息类型
    private String clientId;// 客户端id
    private String channelId;// 消息频道
    private String msgId;// 消息id
    private byte[] data;// 消息内容

    public int getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(int totalSize) {
        this.totalSize = totalSize;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    /**
     * Gives 0 instead of throwing when no payload is set, so callers can size a frame without a
     * null check.
     */
    public int getDataSize() {
        return data == null ? 0 : data.length;
    }
}
