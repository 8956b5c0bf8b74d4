package kd.bos.mq.failover.rabbit;

import kd.bos.mq.failover.FailoverMessageCount;

/**
 * rabbitmq 从备集群移动消息统计
 */
public class RabbitFailoverMessageCount implements FailoverMessageCount {

	@Override
	public int count(String queueRealName) {
		return 0;
	}
}
