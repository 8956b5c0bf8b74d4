/*
 * Stores messages as rows through QueueMessageEntityHelper instead of sending them to a broker;
 * publish is publishDelay with zero seconds.
 */
package kd.bos.mq.pigeon;

import java.util.ServiceLoader;

import kd.bos.mq.MessagePublisher;
import kd.bos.mq.support.Message;
import kd.bos.mq.support.MessageSerde;
import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.store.db.helper.QueueMessageEntityHelper;

/**
 * Publishes into the pigeon store of the current RequestContext's account; a delayed row is read
 * only once its delay has passed.
 */
public class PigeonPublisher implements MessagePublisher {

    /**
     * Takes the first IStoreDbConfig that ServiceLoader finds when the class loads; with none,
     * next() throws and class initialization fails.
     */
    private static final IStoreDbConfig storeDbConfig = ServiceLoader.load(IStoreDbConfig.class).iterator().next();

    private final String queueRealName;

    public PigeonPublisher(String queueRealName) {
        this.queueRealName = queueRealName;
    }

    @Override
    public void publish(Object message) {
        publishDelay(message, 0);
    }

    @Override
    public void publishDelay(Object message, int seconds) {
        // A Message keeps the context it captured; any other object is wrapped with the caller's
        // current context.
        Message body = message instanceof Message ? (Message) message : new Message(message);
        // seconds * 1000L is long arithmetic, so a delay of 3 gives now + 3000 ms.
        QueueMessageEntityHelper.insert(PigeonmqFactory.getVhost(), storeDbConfig, queueRealName, MessageSerde.get().encode(body),
                System.currentTimeMillis() + seconds * 1000L);
    }

    @Override
    public void close() {
    }
}
