/*
 * Callback through which request and response calls deliver reply bytes.
 */
package core.mqtt;

public interface OnMessageReceiveListener {
    void onReceived(byte[] bytes);
}
