package kd.bos.mq.support;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.pigeon.PigeonConsumer;
import kd.bos.mq.pigeon.PigeonmqFactory;
import kd.bos.mq.rabbit.RabbitConsumer;

/**
 * The queues of every region, and one consumer per queue.
 */
public class QueueManager {

    private static final Map<String, Map<String, QueueDef>> region2queueDefMap = new ConcurrentHashMap<>();

    private static final Map<String, Consumer> queue2consumerMap = new ConcurrentHashMap<>();

    /**
     * A queue of this app that is not sequential and names a consumer gets it started, unless this
     * instance starts no consumers; the consumer of a queue that is not of this app is stopped.
     */
    public static void add(String region, QueueDef queueDef, boolean isCurrentApp) {
        region2queueDefMap.computeIfAbsent(region, k -> new ConcurrentHashMap<>()).put(queueDef.getName(), queueDef);
        if (!isCurrentApp) {
            Consumer consumer = queue2consumerMap.get(region + "." + queueDef.getName());
            if (consumer != null) {
                consumer.$$stop();
            }
        } else if (!queueDef.isSequential() && queueDef.getConsumer() != null && !ConfigForInitConsumer.isNotInitConsumer()) {
            getLazyInitConsumer(region, queueDef.getName()).start();
        }
    }

    public static String getMQType(String region) {
        return getServerType(PigeonmqFactory.getRegionServerKey(region));
    }

    /**
     * The type of the server that the property serverKey describes; null when it is unset.
     */
    public static String getServerType(String serverKey) {
        String serverInfo = System.getProperty(serverKey);
        if (serverInfo == null) {
            return null;
        }
        Properties prop = new Properties();
        try {
            prop.load(new StringReader(serverInfo));
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.mqException, e.getMessage());
        }
        return prop.getProperty("type");
    }

    public static Consumer getLazyInitConsumer(String region, String queueName) {
        return queue2consumerMap.computeIfAbsent(region + "." + queueName, k -> {
            MessageConsumer messageConsumer;
            try {
                messageConsumer = (MessageConsumer) Class.forName(getQueueDefWithRealQueueName(region, queueName).getConsumer()).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new KDException(e, BosErrorCode.mqException, "create consumer of " + queueName + " error");
            }
            return "pigeon".equals(getMQType(region)) ? new PigeonConsumer(region, queueName, messageConsumer)
                    : new RabbitConsumer(region, queueName, messageConsumer);
        });
    }

    /**
     * region null: the queue of that name in any region.
     */
    public static QueueDef getQueueDefWithRealQueueName(String region, String queueRealName) {
        for (Map.Entry<String, Map<String, QueueDef>> entry : region2queueDefMap.entrySet()) {
            if (region == null || region.equals(entry.getKey())) {
                QueueDef queueDef = entry.getValue().get(queueRealName);
                if (queueDef != null) {
                    return queueDef;
                }
            }
        }
        return null;
    }
}
