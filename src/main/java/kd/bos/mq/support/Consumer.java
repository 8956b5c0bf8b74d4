package kd.bos.mq.support;

/**
 * Consumes one queue.
 */
public interface Consumer {

    void start();

    void $$stop();
}
