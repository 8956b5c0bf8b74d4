package kd.bos.mq.failover;

import kd.bos.mq.support.QueueManager;

/**
 * The failover server of every region is the one mq.failover.server describes.
 */
public class FailoverConfig {

    public static String getFailoverServerKey(String region) {
        return "mq.failover.server";
    }

    /**
     * null when no failover server is set.
     */
    public static String getMQType(String region) {
        return QueueManager.getServerType(getFailoverServerKey(region));
    }
}
