package kd.bos.mq.pigeon;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PigeonConsumerManager {

    private static final Set<String> queueNameSet = ConcurrentHashMap.newKeySet();

    /**
     * The queues of the pigeon consumers running here; PigeonConsumer adds and removes its own.
     */
    public static Set<String> getQueueNameSet() {
        return queueNameSet;
    }
}
