/*
 * Tracks connected sockets by id and reports each one whose lastTime plus connectTime has passed.
 * Only one timer thread waits at a time: addListener stores the socket and calls startTimer,
 * dealNext sleeps until the earliest deadline, and dealTimeOut checks that deadline again. If the
 * deadline has passed, dealTimeOut reports onDissConnect, drops the entry and schedules the next
 * wait. isRunning stays true while entries remain, and connectTime should be set through
 * setConnectTime before sockets are added.
 */
package core;

import core.mqtt.OnReceiveMessageListener;
import core.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class ConnectorManager {

    private static ConnectorManager instance;
    OnReceiveMessageListener onReceiveMessageListener;

    public static ConnectorManager getInstance () {
        if (instance == null){
            instance = new ConnectorManager();
        }
        return instance;
    }

    public void setOnReceiveMessageListener(OnReceiveMessageListener onReceiveMessageListener) {
        this.onReceiveMessageListener = onReceiveMessageListener;
    }

    private ConnectorManager(){
        // Each timer thread runs this same runnable once: it sleeps the stored delay and then
        // calls dealTimeOut, which may start the next thread.
        timerRunnable = new TimerRunnable() {

            @Override
            public void run () {
                try {
                    Log.e("等待="+getDelayTime());
                    Thread.sleep(getDelayTime());
                    Log.e("等待结束");
                    dealTimeOut();

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * The deadline is checked again after waking, because the earliest socket may have changed or
     * had its lastTime updated while the thread slept. Only one expired socket is removed per
     * wake.
     */
    private synchronized void dealTimeOut () {
        if (getFirstTimeOutSocket() != null){
            long time = getFirstTimeOutSocket().getLastTime() + connectTime;
            //判断是否真的超时
            long offsetTime = time - System.currentTimeMillis();
            if (offsetTime <= 0){
                if (onReceiveMessageListener != null){
                    onReceiveMessageListener.onDissConnect(getFirstTimeOutSocket().getId());
                }
                // The entry is removed after the listener is notified, so the listener is called
                // while the id is still in the map.
                timerMap.remove(getFirstTimeOutSocket().getId());
            }
        }
        dealNext();
    }

    private void dealNext () {
        if (timerMap.size() >0){
            long time = getFirstTimeOutSocket().getLastTime() + connectTime;
            // The wait is at least 10 ms. With lastTime 1000, connectTime 5000 and the time now
            // 4000, the wait is 2000; at 7000 it would be -1000 and becomes 10. A later expired
            // entry is therefore reached after a short wait, not at once.
            long offsetTime = Math.max(time - System.currentTimeMillis(),10);
            if (offsetTime > 0){
                timerRunnable.setDelayTime(offsetTime);
                timerThread = new Thread(timerRunnable);
                timerThread.start();
            }

        } else {
            // When the map is empty the chain of threads ends here; the next addListener starts it
            // again through startTimer.
            isRunning = false;
        }
    }

    /**
     * Holds the delay that dealNext sets before starting each timer thread.
     */
    public abstract class TimerRunnable implements Runnable {

        private long delayTime;

        public long getDelayTime () {
            return delayTime;
        }

        public void setDelayTime (long delayTime) {
            this.delayTime = delayTime;
        }
    }

    private boolean isRunning;

    /**
     * isRunning stops a second chain of timer threads from starting while one is already waiting.
     */
    private void startTimer () {
        if (isRunning){
           return;
        }
        isRunning = true;
        dealNext();
    }

    /**
     * Returns the entry that runs out first, the one with the smallest last time.
     * Returns null when the map is empty.
     */
    public synchronized QDSocket getFirstTimeOutSocket () {
        long minLastTime = -1;
        QDSocket qdSocket = null;
        for (Map.Entry<String, QDSocket> entry : timerMap.entrySet()) {
            // The >= test keeps the first-found socket when lastTimes are equal, so ties go to the
            // earlier-inserted id.
            if (minLastTime != -1
                    && entry.getValue().getLastTime() >= minLastTime) {
                continue;
            }
            qdSocket = entry.getValue();
            minLastTime = entry.getValue().getLastTime();
        }


        return qdSocket;
    }

    TimerRunnable timerRunnable;
    Thread timerThread;
    /**
     * Keyed by socket id; putting an id again replaces its socket and keeps its place in insertion
     * order.
     */
    LinkedHashMap<String, QDSocket> timerMap = new LinkedHashMap<>();
    private long connectTime;

    /**
     * The socket is stored before startTimer runs, so dealNext sees it when scheduling the first
     * wait.
     */
    public synchronized void addListener (QDSocket qdSocket) {
        timerMap.put(qdSocket.getId(), qdSocket);
        startTimer();
    }

    public synchronized void removeListener (String clientId) {
        timerMap.remove(clientId);
    }

    public void setConnectTime (long connectTime) {
        this.connectTime = connectTime;
    }
}
