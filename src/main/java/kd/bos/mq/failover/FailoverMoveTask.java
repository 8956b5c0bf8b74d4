package kd.bos.mq.failover;

import java.util.List;

import kd.bos.mq.support.Message;

/**
 * One end of a move of a region queue between the failover and the origin server.
 */
public interface FailoverMoveTask {

    void init(String region, String queueRealName);

    List<Message> getBatchMessageList();

    void move(List<Message> messageList);

    void afterMove();

    void recycleResource();
}
