package kd.bos.mq.failover;

/**
 * 统计堆积消息数（以某region下某队列名为单元统计）
 */
public interface FailoverMessageCount {

    /**
     * 统计堆积数量（注意：本方法可能需要遍历所有租户所有账套进行统计，调用不宜太频繁）
     */
    int count(String queueRealName);
}
