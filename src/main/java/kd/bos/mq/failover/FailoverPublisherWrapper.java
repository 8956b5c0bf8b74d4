/*
 * Sends every publish call for one region and queue to either the failover publisher or the origin
 * publisher, depending on whether FailoverQueueManager marks the queue's move as successful. Each
 * publish method first runs beforePublish. That registers the queue name with FailoverQueueManager
 * when it is not yet known. While the move is not marked done, beforePublish also asks the
 * FailoverMessageCount extension for the failover MQ type how many messages still wait. A count of
 * zero marks the move done locally and by broadcast. Each method then reads the status again, so
 * the publish that sees an empty backlog already goes to origin.
 */
package kd.bos.mq.failover;

import kd.bos.extension.ExtensionFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessagePublisher;

/**
 * 发布侧以 region-队列为单元 汇聚未完成时发布到failover，完成后发布到origin
 */
public class FailoverPublisherWrapper implements MessagePublisher {

    private static final Log LOGGER = LogFactory.getLog(FailoverPublisherWrapper.class);

    /**
     * Looked up by the region's failover MQ type name in beforePublish.
     */
    private static ExtensionFactory<FailoverMessageCount> messageCountExtensionFactory = ExtensionFactory.getExtensionFacotry(FailoverMessageCount.class);

    private String region;
    private String queueRealName;
    /**
     * Receives messages once the move is marked successful; until then failoverPublisher does.
     */
    private MessagePublisher originPublisher;
    private MessagePublisher failoverPublisher;

    public FailoverPublisherWrapper(String region, String queueRealName, MessagePublisher originPublisher, MessagePublisher failoverPublisher) {
        this.region = region;
        this.queueRealName = queueRealName;
        this.originPublisher = originPublisher;
        this.failoverPublisher = failoverPublisher;
    }

    /**
     * Runs on every publish until the queue is marked moved, so each publish in that window pays
     * for a full count. A non-zero count leaves the status unchanged; nothing here sets it back to
     * not done.
     */
    private void beforePublish() {

        if (!FailoverQueueManager.containsQueueName(queueRealName)) {
            // The queue name is the key checked above; the region is passed along with it.
            FailoverQueueManager.registerQueueName(region, queueRealName); //在同region下注册队列名
        }

        if (!FailoverQueueManager.isMoveStatusSuccess(queueRealName)) {
            // For the Pigeon implementation this sums READY and RETRY rows of the queue over every
            // account and store table.
            int count = messageCountExtensionFactory.getExtension(FailoverConfig.getMQType(region)).count(queueRealName);
            // Example: a backlog that was fully drained gives 0, the status becomes success, and
            // the publish below goes to origin.
            if (count == 0) {
                FailoverQueueManager.markMoveSuccess(queueRealName);
                FailoverBroadcastUtil.markMoveSuccess(queueRealName);
            }
        }
    }

    @Override
    public void publish(byte[] message) {
        beforePublish();
        // Read again after beforePublish so that a success set just now takes effect for this
        // message.
        if (!FailoverQueueManager.isMoveStatusSuccess(queueRealName)) {
            failoverPublisher.publish(message);
        } else {
            originPublisher.publish(message);
        }

    }

    @Override
    public void publish(String message) {
        beforePublish();
        // Same routing as the byte[] overload; only the message type differs.
        if (!FailoverQueueManager.isMoveStatusSuccess(queueRealName)) {
            failoverPublisher.publish(message);
        } else {
            originPublisher.publish(message);
        }

    }

    @Override
    public void publish(Object message) {
        beforePublish();
        if (!FailoverQueueManager.isMoveStatusSuccess(queueRealName)) {
            failoverPublisher.publish(message);
        } else {
            originPublisher.publish(message);
        }
    }

    @Override
    public void publish(Object message, String partitionKey) {
        beforePublish();
        if (!FailoverQueueManager.isMoveStatusSuccess(queueRealName)) {
            // The partition key is passed unchanged to whichever publisher is chosen.
            failoverPublisher.publish(message, partitionKey);
        } else {
            originPublisher.publish(message, partitionKey);
        }
    }

    @Override
    public void publishInDbTranscation(String routKey, Object message) {
        beforePublish();
        if (!FailoverQueueManager.isMoveStatusSuccess(queueRealName)) {
            // The routing key and message go unchanged to the chosen publisher; the transactional
            // behaviour is whatever that publisher does.
            failoverPublisher.publishInDbTranscation(routKey, message);
        } else {
            originPublisher.publishInDbTranscation(routKey, message);
        }
    }

    @Override
    public void publishInDbTranscation(String routKey, Object message, String partitionKey) {
        beforePublish();
        if (!FailoverQueueManager.isMoveStatusSuccess(queueRealName)) {
            failoverPublisher.publishInDbTranscation(routKey, message, partitionKey);
        } else {
            originPublisher.publishInDbTranscation(routKey, message, partitionKey);
        }

    }

    @Override
    public void publishDelay(Object message, int seconds) {
        beforePublish();
        if (!FailoverQueueManager.isMoveStatusSuccess(queueRealName)) {
            // The delay in seconds is forwarded as given; it is not checked here.
            failoverPublisher.publishDelay(message, seconds);
        } else {
            originPublisher.publishDelay(message, seconds);
        }

    }

    @Override
    public void publishDelay(Object message, int seconds, String partitionKey) {
        beforePublish();
        if (!FailoverQueueManager.isMoveStatusSuccess(queueRealName)) {
            failoverPublisher.publishDelay(message, seconds, partitionKey);
        } else {
            originPublisher.publishDelay(message, seconds, partitionKey);
        }

    }

    @Override
    public void $$publishConfirm(byte[] message) {
        beforePublish();
        if (!FailoverQueueManager.isMoveStatusSuccess(queueRealName)) {
            // Confirm publishes follow the same status check as every other method.
            failoverPublisher.$$publishConfirm(message);
        } else {
            originPublisher.$$publishConfirm(message);
        }
    }

    @Override
    public void publishInDbTranscation(Object message) {
        beforePublish();
        if (!FailoverQueueManager.isMoveStatusSuccess(queueRealName)) {
            failoverPublisher.publishInDbTranscation(message);
        } else {
            originPublisher.publishInDbTranscation(message);
        }
    }

    @Override
    public void publishDelayInDbTranscation(Object message, int seconds) {
        beforePublish();
        if (!FailoverQueueManager.isMoveStatusSuccess(queueRealName)) {
            // The delayed transactional variant follows the same status check and forwards the
            // delay unchanged.
            failoverPublisher.publishDelayInDbTranscation(message, seconds);
        } else {
            originPublisher.publishDelayInDbTranscation(message, seconds);
        }
    }

    @Override
    public void close() {
        // Closes origin first; if that throws, the failover publisher is not closed.
        this.originPublisher.close();
        this.failoverPublisher.close();
    }

    /**
     * Exposes only the origin side; the failover publisher has no getter.
     */
    public MessagePublisher getOriginPublisher() {
        return originPublisher;
    }
}
