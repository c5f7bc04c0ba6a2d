/*
 * Keeps one-shot reply listeners keyed by message id: callBack passes a message's data to the
 * matching listener and drops that listener afterwards. getTargetSn pulls an "sn:" value out of
 * raw bytes.
 */
package core;

import core.model.Msg;
import core.mqtt.OnMessageReceiveListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MessageQueue {

    Map<String,OnMessageReceiveListener> listenerMap = Collections.synchronizedMap(new HashMap<>());

    public void putListener(String msgId, OnMessageReceiveListener listener){
        listenerMap.put(msgId, listener);
    }

    public boolean callBack(Msg msgObj){
        //根据包id执行列表
        String msgId  = msgObj.getMsgId();
        OnMessageReceiveListener listener = listenerMap.get(msgId);
        if (listener != null){
            listener.onReceived(msgObj.getData());
            //执行完毕，不再执行
            listenerMap.remove(msgId);
            return  true;
        }
        // A message with no registered listener returns false, which lets the caller handle it
        // some other way.
        return  false;
    }


    /**
     * Only text that starts with "sn:" and has a ';' is parsed; "sn:ABC;x" gives "ABC", and any
     * other input gives null.
     */
    public  String getTargetSn(byte[] bytes) {
        String s = new String(bytes);
        if(s.startsWith("sn:") && s.contains(";")){
            int start = s.indexOf("sn:");
            int end = s.indexOf(";");
            String sn = s.substring(start, end);
            sn = sn.replaceFirst("sn:","");
            sn = sn.replace(";","");
            return  sn;
        }
       return null;
    }

}
