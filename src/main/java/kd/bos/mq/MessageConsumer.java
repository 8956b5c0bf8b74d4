package kd.bos.mq;

/**
 * The handler that a queue's consumer attribute names; it runs under the sender's RequestContext.
 */
public interface MessageConsumer {

    void onMessage(Object body);
}
