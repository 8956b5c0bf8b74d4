/*
 * start subscribes with manual acknowledgement, and $$stop cancels the subscription and closes the
 * channel. Both are synchronized, and a non-null consumerTag marks a live subscription, so
 * repeated starts or stops do nothing.
 */
package kd.bos.mq.rabbit;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import com.rabbitmq.client.Channel;

import kd.bos.context.RequestContext;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.support.Consumer;
import kd.bos.mq.support.Message;
import kd.bos.mq.support.MessageSerde;

/**
 * Consumes a RabbitMQ queue on its channel; each message is handled under its sender's
 * RequestContext and then acknowledged, also when the handler fails.
 */
public class RabbitConsumer implements Consumer {

    private static final Log LOGGER = LogFactory.getLog(RabbitConsumer.class);

    private final String region;
    private final String queueRealName;
    private final MessageConsumer messageConsumer;
    /**
     * Can be set through setChannel before start; start opens a new one only when it is null or
     * closed.
     */
    private Channel channel;
    private String consumerTag;

    public RabbitConsumer(String region, String queueRealName, MessageConsumer messageConsumer) {
        this.region = region;
        this.queueRealName = queueRealName;
        this.messageConsumer = messageConsumer;
    }

    public Channel getChannel() {
        return channel;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    @Override
    public synchronized void start() {
        if (consumerTag != null) {
            return;
        }
        if (ChannelFactory.isChannelNeedReBuild(channel)) {
            channel = ChannelFactory.getChannel(region);
        }
        // The callback captures this local, so acks go to the channel the delivery came on even if
        // the field is later replaced.
        Channel consumeChannel = channel;
        try {
            // Declared durable, non-exclusive and kept, matching RabbitPublisher's declaration;
            // arguments that differ from an existing queue's make the broker refuse it.
            consumeChannel.queueDeclare(queueRealName, true, false, false, null);
            consumerTag = consumeChannel.basicConsume(queueRealName, false, (tag, delivery) -> {
                try {
                    // Decode errors are caught as well, so an unreadable message is logged and
                    // acknowledged, not redelivered.
                    Message message = MessageSerde.get().decode(delivery.getBody());
                    RequestContext.set(message.getRequestContext());
                    messageConsumer.onMessage(message.getBody());
                } catch (Exception e) {
                    LOGGER.error("consumeMessageError,queueRealName:{}", queueRealName, e);
                }
                consumeChannel.basicAck(delivery.getEnvelope().getDeliveryTag(), false);
            }, tag -> {
            });
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.mqException, e.getMessage());
        }
    }

    @Override
    public synchronized void $$stop() {
        if (consumerTag == null) {
            return;
        }
        try {
            channel.basicCancel(consumerTag);
            channel.close();
        } catch (IOException | TimeoutException e) {
            LOGGER.error("stopConsumerError,queueRealName:{}", queueRealName, e);
        }
        // Cleared even if cancel or close failed, so a later start can subscribe again.
        consumerTag = null;
    }
}
