/*
 * Opens RabbitMQ channels on the connection of a region's server and tells whether a held channel
 * must be replaced.
 */
package kd.bos.mq.rabbit;

import java.io.IOException;

import com.rabbitmq.client.Channel;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mq.pigeon.PigeonmqFactory;
import kd.bos.rabbitmq.RabbitmqFactory;

public class ChannelFactory {

    public static Channel getChannel(String region) {
        try {
            // Each call creates a new channel, which the caller then owns.
            return RabbitmqFactory.getConnection(PigeonmqFactory.getRegionServerKey(region)).createChannel();
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.mqException, e.getMessage());
        }
    }

    public static boolean isChannelNeedReBuild(Channel channel) {
        return channel == null || !channel.isOpen();
    }
}
