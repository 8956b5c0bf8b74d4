/*
 * Moves messages that were diverted to the failover RabbitMQ server back through the queue's
 * original publisher. init resolves that publisher. getBatchMessageList opens a channel and pulls
 * up to 100 messages without auto-ack, recording their delivery tags. move republishes them, and
 * afterMove acks the recorded tags and closes the channel. The channel and tag list are instance
 * state shared by these calls, so each batch must run them in that order; recycleResource closes
 * the publisher at the end.
 */
package kd.bos.mq.failover.rabbit;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.GetResponse;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.failover.FailoverConfig;
import kd.bos.mq.failover.FailoverMoveTask;
import kd.bos.mq.failover.FailoverPublisherWrapper;
import kd.bos.mq.support.Message;
import kd.bos.mq.support.MessageSerde;
import kd.bos.pigeon.core.support.PigeonRequestContextUtil;
import kd.bos.rabbitmq.RabbitmqFactory;

/**
 * rabbitmq 从备集群移动消息 实现
 */
public class RabbitFailoverMoveTask implements FailoverMoveTask {

	private static final Log LOGGER = LogFactory.getLog(RabbitFailoverMoveTask.class);


	private String region;

	private String queueRealName;

	private MessagePublisher originPublisher;

	private Channel channel;

	private List<Long> deliveryTagList;

	@Override
	public void init(String region, String queueRealName) {
		this.region = region;
		this.queueRealName = queueRealName;

		// The created publisher must be a FailoverPublisherWrapper or the cast throws; its wrapped
		// origin publisher is kept so move publishes around the failover layer.
		FailoverPublisherWrapper failoverPublisherWrapper = (FailoverPublisherWrapper) MQFactory.get().$createPublisherWithRealQueueName(region, queueRealName);
		originPublisher = failoverPublisherWrapper.getOriginPublisher();
	}

	@Override
	public List<Message> getBatchMessageList() {
		List<Message> allMessageList = new ArrayList<>(100);
		String failoverServerKey = FailoverConfig.getFailoverServerKey(region);
		try {
			Connection connection = RabbitmqFactory.getConnection(failoverServerKey);
			// A fresh channel is opened for each batch and stored in the field; afterMove is what
			// closes it.
			channel = connection.createChannel();
			channel.basicQos(10);
			deliveryTagList = new ArrayList<>(100);
			for (int i = 0; i < 100; i++) {
				// With autoAck false, fetched messages stay unacked until afterMove; a null
				// response means the queue is empty and ends the batch early.
				GetResponse response = channel.basicGet(queueRealName, false);
				if(response==null){
					return allMessageList;
				}
				byte[] body = response.getBody();
				Message message;
				try {
					message = MessageSerde.get().decode(body);
				} catch (Exception e) {
					// Left unacked, so the message goes back to the queue when the channel closes.
					LOGGER.error("decode failover message error,queueRealName:{}", queueRealName, e);
					continue;
				}
				allMessageList.add(message);

				// A tag is recorded only for a decoded message, so afterMove acks exactly the
				// messages handed to move.
				deliveryTagList.add(response.getEnvelope().getDeliveryTag());
			}

			return allMessageList;
		}catch (Exception e){
			// On a broker error the messages gathered so far are still returned, and their tags
			// stay recorded.
			LOGGER.error("getBatchMessageList error", e);
		}
		return allMessageList;
	}

	@Override
	public void move(List<Message> messageList) {
		// Each publish runs under the message's own request context, and the caller's context is
		// put back afterwards.
		RequestContext oldCtx = RequestContext.get();
		for (Message tempMessage : messageList) {
			PigeonRequestContextUtil.set(tempMessage.getRequestContext());
			originPublisher.publish(tempMessage);
		}

		if(oldCtx==null){
			RequestContext.set(null);
		}else{
			PigeonRequestContextUtil.set(oldCtx);
		}
	}

	@Override
	public void afterMove() {
		// Acking only after move means a failure earlier in the batch leaves the messages unacked,
		// so they return to the queue when the channel closes; ack errors are ignored for the same
		// reason.
		try {
			if(channel!=null){
				for (Long tempTag : deliveryTagList) {
					channel.basicAck(tempTag, false);
				}
			}
		} catch (Exception e) {

		}
		if(channel!=null){
			try {
				channel.close();
			} catch (Exception e) {

			}
		}
		deliveryTagList =null;
	}

	@Override
	public void recycleResource() {
		if(originPublisher!=null){
			originPublisher.close();
		}
	}
}
