package kd.bos.mq.failover;

import kd.bos.mq.broadcast.BroadcastService;

public class FailoverBroadcastUtil {

    /**
     * Marks the queue moved on every instance.
     */
    public static void markMoveSuccess(String queueRealName) {
        BroadcastService.broadcastMessage(FailoverQueueManager.class.getName(), "markMoveSuccess", queueRealName);
    }
}
