/*
 * Singleton that builds publishers. The queue must already be registered in QueueManager, and the
 * region's server type then picks a pigeon or RabbitMQ publisher. When a failover server is set, a
 * second publisher on that server is paired with the first.
 */
package kd.bos.mq;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mq.failover.FailoverConfig;
import kd.bos.mq.failover.FailoverPublisherWrapper;
import kd.bos.mq.pigeon.PigeonPublisher;
import kd.bos.mq.pigeon.PigeonmqFactory;
import kd.bos.mq.rabbit.RabbitPublisher;
import kd.bos.mq.support.QueueManager;

public class MQFactory {

    private static final MQFactory instance = new MQFactory();

    public static MQFactory get() {
        return instance;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        // Only queues added to QueueManager during region setup pass; any other name throws
        // KDException.
        if (QueueManager.getQueueDefWithRealQueueName(region, queue) == null) {
            throw new KDException(BosErrorCode.mqException, "queue not config: " + region + "." + queue);
        }
        return $createPublisherWithRealQueueName(region, queue);
    }

    /**
     * With a failover server for the region, the publisher is a FailoverPublisherWrapper of the
     * origin and the failover publishers.
     */
    public MessagePublisher $createPublisherWithRealQueueName(String region, String queueRealName) {
        MessagePublisher origin = createPublisher(QueueManager.getMQType(region), PigeonmqFactory.getRegionServerKey(region), queueRealName);
        String failoverType = FailoverConfig.getMQType(region);
        if (failoverType == null) {
            return origin;
        }
        // Same queue name, on the failover server.
        MessagePublisher failover = createPublisher(failoverType, FailoverConfig.getFailoverServerKey(region), queueRealName);
        return new FailoverPublisherWrapper(region, queueRealName, origin, failover);
    }

    private static MessagePublisher createPublisher(String type, String serverKey, String queueRealName) {
        // Any type other than pigeon, including null when the server property is unset, gets a
        // RabbitPublisher.
        return "pigeon".equals(type) ? new PigeonPublisher(queueRealName) : new RabbitPublisher(serverKey, queueRealName);
    }
}
