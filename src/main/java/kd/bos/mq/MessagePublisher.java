package kd.bos.mq;

/**
 * Publishes to one queue. There is one partition, so partition and routing keys choose nothing,
 * and this module holds no DB transaction, so the DbTranscation forms send at once.
 */
public interface MessagePublisher {

    void publish(Object message);

    void publishDelay(Object message, int seconds);

    void close();

    default void publish(byte[] message) {
        publish((Object) message);
    }

    default void publish(String message) {
        publish((Object) message);
    }

    default void publish(Object message, String partitionKey) {
        publish(message);
    }

    default void publishInDbTranscation(String routKey, Object message) {
        publish(message);
    }

    default void publishInDbTranscation(String routKey, Object message, String partitionKey) {
        publish(message);
    }

    default void publishInDbTranscation(Object message) {
        publish(message);
    }

    default void publishDelay(Object message, int seconds, String partitionKey) {
        publishDelay(message, seconds);
    }

    default void publishDelayInDbTranscation(Object message, int seconds) {
        publishDelay(message, seconds);
    }

    default void $$publishConfirm(byte[] message) {
        publish(message);
    }
}
