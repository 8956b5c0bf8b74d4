package kd.bos.mq;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import kd.bos.mq.failover.FailoverMessageCount;
import kd.bos.mq.failover.FailoverPublisherWrapper;
import kd.bos.mq.failover.FailoverQueueManager;

/**
 * Failover to the server of mq.failover.server, as PigeonFailoverTest and RabbitFailoverTest set it.
 * The backlog case runs first, before the mover thread is started.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
abstract class FailoverCase {

    static void init(String failoverServer) throws Exception {
        System.setProperty("mq.failover.server", failoverServer);
        Recorder.init("type=rabbitmq\nhost=localhost\nvhost=/");
    }

    /**
     * A publisher straight to the failover server, for the backlog left there.
     */
    abstract MessagePublisher failoverPublisher(String queue);

    abstract FailoverMessageCount messageCount();

    /**
     * The queue's count on the failover server once it is the expected one (RabbitMQ counts a
     * publish a little later), else its count after 5 s.
     */
    int awaitCount(String queue, int expected) {
        Recorder.until(() -> messageCount().count(queue) == expected, 5000);
        return messageCount().count(queue);
    }

    @Test
    void backlogMovesToOriginOnceAndPublishesFollow() {
        MessagePublisher backlog = failoverPublisher("f_b");
        backlog.publish("old a1");
        Recorder.context("t2", "a2");
        backlog.publish("old a2");
        assertEquals(2, awaitCount("f_b", 2));

        MessagePublisher a = MQFactory.get().$createPublisherWithRealQueueName("f", "f_a");
        MessagePublisher b = MQFactory.get().$createPublisherWithRealQueueName("f", "f_b");
        assertInstanceOf(FailoverPublisherWrapper.class, b);
        a.publish("a now");
        b.publish("b new");
        assertNotNull(Recorder.await("a now", 5000), "a queue without backlog publishes to the origin");
        assertEquals(3, awaitCount("f_b", 3), "a queue with backlog publishes to the failover server");

        assertEquals("a1", Recorder.await("old a1", 45_000).getRequestContext().getAccountId());
        assertEquals("a2", Recorder.await("old a2", 5000).getRequestContext().getAccountId());
        assertNotNull(Recorder.await("b new", 5000));
        Recorder.until(() -> FailoverQueueManager.isMoveStatusSuccess("f_b"), 5000);
        b.publish("b after");
        assertNotNull(Recorder.await("b after", 5000));
        assertEquals(0, awaitCount("f_b", 0));
        assertNull(Recorder.await("never", 1000));
        for (String body : new String[] {"old a1", "old a2", "b new", "b after", "a now"}) {
            assertEquals(1, Recorder.count(body), body);
        }
    }
}
