/*
 * Static concurrent collections, shared by all threads, record which queue names have a failover
 * wrapper and whether each one's move has finished.
 */
package kd.bos.mq.failover;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The queues published through a failover wrapper here, and how far each one's move has come.
 */
public class FailoverQueueManager {

    private static final Set<String> queueNameSet = ConcurrentHashMap.newKeySet();

    private static final Map<String, Boolean> queueName2moveSuccessMap = new ConcurrentHashMap<>();

    public static void registerQueueName(String region, String queueRealName) {
        // add returns true only for a new name, so the move task is registered once per queue
        // name; the region of later calls is ignored.
        if (queueNameSet.add(queueRealName)) {
            FailoverMoveTaskFactory.registerTask(region, queueRealName);
        }
    }

    public static boolean containsQueueName(String queueRealName) {
        return queueNameSet.contains(queueRealName);
    }

    public static void markMoveRunning(String queueRealName) {
        queueName2moveSuccessMap.put(queueRealName, false);
    }

    public static void markMoveSuccess(String queueRealName) {
        queueName2moveSuccessMap.put(queueRealName, true);
    }

    public static boolean isMoveStatusSuccess(String queueRealName) {
        // A queue never marked counts as not moved.
        return queueName2moveSuccessMap.getOrDefault(queueRealName, false);
    }
}
