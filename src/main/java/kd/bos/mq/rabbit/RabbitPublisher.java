/*
 * Owns one channel, opened in the constructor and used by every send. Plain sends go through the
 * default exchange with the queue name as routing key, and delayed ones through a per-queue delay
 * queue. IO failures become KDException.
 */
package kd.bos.mq.rabbit;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.MessageProperties;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.support.Message;
import kd.bos.mq.support.MessageSerde;
import kd.bos.rabbitmq.RabbitmqFactory;

/**
 * Publishes to a durable queue of the server that serverKey names. A delayed message waits in
 * "queue.delay" until it expires and is dead-lettered into the queue.
 */
public class RabbitPublisher implements MessagePublisher {

    private final Channel channel;
    private final String queueRealName;

    public RabbitPublisher(String serverKey, String queueRealName) {
        this.queueRealName = queueRealName;
        try {
            channel = RabbitmqFactory.getConnection(serverKey).createChannel();
            channel.queueDeclare(queueRealName, true, false, false, null);
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.mqException, e.getMessage());
        }
    }

    @Override
    public void publish(Object message) {
        send(queueRealName, message, MessageProperties.PERSISTENT_BASIC);
    }

    @Override
    public void publishDelay(Object message, int seconds) {
        String delayQueue = queueRealName + ".delay";
        try {
            // Declared on each delayed send; repeating it with the same arguments changes nothing.
            // Expired messages are dead-lettered through the default exchange to the real queue.
            channel.queueDeclare(delayQueue, true, false, false, Map.of("x-dead-letter-exchange", "", "x-dead-letter-routing-key", queueRealName));
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.mqException, e.getMessage());
        }
        // Per-message TTL in milliseconds as text, for example 5 s gives 5000. The broker expires
        // only messages at the head of a queue, so a short delay queued behind a longer one waits
        // for it.
        send(delayQueue, message, MessageProperties.PERSISTENT_BASIC.builder().expiration(String.valueOf(seconds * 1000L)).build());
    }

    @Override
    public void $$publishConfirm(byte[] message) {
        try {
            // Confirm mode stays on for this channel after the call.
            channel.confirmSelect();
            publish(message);
            // Waits up to 30 s; a nack or timeout closes the channel and throws, so this publisher
            // can no longer send.
            channel.waitForConfirmsOrDie(30_000);
        } catch (IOException | InterruptedException | TimeoutException e) {
            throw new KDException(e, BosErrorCode.mqException, e.getMessage());
        }
    }

    private void send(String queue, Object message, AMQP.BasicProperties properties) {
        Message body = message instanceof Message ? (Message) message : new Message(message);
        try {
            channel.basicPublish("", queue, properties, MessageSerde.get().encode(body));
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.mqException, e.getMessage());
        }
    }

    @Override
    public void close() {
        try {
            channel.close();
        } catch (IOException | TimeoutException e) {
            throw new KDException(e, BosErrorCode.mqException, e.getMessage());
        }
    }
}
