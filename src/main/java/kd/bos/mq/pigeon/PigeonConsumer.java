/*
 * Each started consumer owns one daemon thread. start and $$stop are synchronized and reach the
 * loop only through the volatile pollThread field. The queue name is added to or removed from the
 * set PigeonConsumerManager shares.
 */
package kd.bos.mq.pigeon;

import java.util.List;
import java.util.concurrent.locks.LockSupport;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.failover.pigeon.PigeonFailoverMoveTask;
import kd.bos.mq.support.Consumer;
import kd.bos.mq.support.Message;

/**
 * Polls a pigeon queue over every account on a daemon thread. It reads as the failover mover does:
 * a batch of READY and RETRY rows, each handed to the MessageConsumer under its sender's
 * RequestContext, then marked SUCCESS, also when the handler fails.
 */
public class PigeonConsumer implements Consumer {

    private static final Log LOGGER = LogFactory.getLog(PigeonConsumer.class);

    private final String region;
    private final String queueRealName;
    private final MessageConsumer messageConsumer;
    /**
     * The loop runs while this field still names its own thread, so after $$stop and a new start
     * the old loop exits at its next check.
     */
    private volatile Thread pollThread;

    public PigeonConsumer(String region, String queueRealName, MessageConsumer messageConsumer) {
        this.region = region;
        this.queueRealName = queueRealName;
        this.messageConsumer = messageConsumer;
    }

    @Override
    public synchronized void start() {
        if (pollThread != null) {
            return;
        }
        PigeonConsumerManager.getQueueNameSet().add(queueRealName);
        pollThread = new Thread(this::poll, "PigeonConsumer-" + queueRealName);
        pollThread.setDaemon(true);
        pollThread.start();
    }

    private void poll() {
        // Created on the poll thread, so each thread has its own reader.
        PigeonFailoverMoveTask reader = new PigeonFailoverMoveTask();
        reader.init(region, queueRealName);
        while (pollThread == Thread.currentThread()) {
            // Stays empty when the fetch throws, so a failing fetch sleeps like an empty one
            // instead of spinning.
            List<Message> messageList = List.of();
            try {
                messageList = reader.getBatchMessageList();
                for (Message message : messageList) {
                    try {
                        RequestContext.set(message.getRequestContext());
                        messageConsumer.onMessage(message.getBody());
                    } catch (Exception e) {
                        LOGGER.error("consumeMessageError,queueRealName:{}", queueRealName, e);
                    }
                }
                // Runs after the whole batch even when handlers threw, since their errors are
                // caught above.
                reader.afterMove();
            } catch (Exception e) {
                LOGGER.error("pollMessageError,queueRealName:{}", queueRealName, e);
            }
            if (messageList.isEmpty()) {
                // A batch with messages loops straight back; only an empty one waits 500 ms.
                LockSupport.parkNanos(500_000_000L);
            }
        }
    }

    @Override
    public synchronized void $$stop() {
        // The thread is not interrupted; it ends after its current batch or sleep.
        pollThread = null;
        PigeonConsumerManager.getQueueNameSet().remove(queueRealName);
    }
}
