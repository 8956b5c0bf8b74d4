package kd.bos.mq.failover.rabbit;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import com.rabbitmq.client.Channel;

import kd.bos.mq.failover.FailoverConfig;
import kd.bos.mq.failover.FailoverMessageCount;
import kd.bos.rabbitmq.RabbitmqFactory;

/**
 * rabbitmq 从备集群移动消息统计
 */
public class RabbitFailoverMessageCount implements FailoverMessageCount {

	@Override
	public int count(String queueRealName) {
		// The ready messages of the queue on the failover server; a queue it does not hold has none.
		try (Channel channel = RabbitmqFactory.getConnection(FailoverConfig.getFailoverServerKey(null)).createChannel()) {
			return channel.queueDeclarePassive(queueRealName).getMessageCount();
		} catch (IOException | TimeoutException e) {
			return 0;
		}
	}
}
