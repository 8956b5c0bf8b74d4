/*
 * Tests MQInit on a local RabbitMQ with the test config. Queue definitions get their app ids, one
 * of them overridden by mq.consumer.deployAppIds.config. The sequential queue's consumer is
 * started through the elector, messages carry the sender's context and delays hold. Unknown queues
 * throw, and init returns at once without a config.
 */
package kd.bos.mq;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDException;
import kd.bos.mq.init.MQInit;
import kd.bos.mq.support.Message;
import kd.bos.mq.support.QueueManager;

class RabbitMQTest {

    @BeforeAll
    static void init() throws Exception {
        // Set before init so that t_deploy in region t is expected to get app9.
        System.setProperty("mq.consumer.deployAppIds.config", "t.t_deploy=app9");
        Recorder.init("type=rabbitmq\nhost=localhost\nvhost=/");
    }

    @Test
    void startUpRegistersQueuesAndStartsConsumers() {
        assertEquals("app1", QueueManager.getQueueDefWithRealQueueName("t", "t_q").getAppid());
        // A null region still finds t_other by its real name.
        assertEquals("app2", QueueManager.getQueueDefWithRealQueueName(null, "t_other").getAppid());
        assertEquals("app9", QueueManager.getQueueDefWithRealQueueName("t", "t_deploy").getAppid());
        MQFactory.get().createSimplePublisher("t", "t_seq").publish("to the master");
        assertNotNull(Recorder.await("to the master", 5000), "the elector starts the sequential queue's consumer");
    }

    @Test
    void withoutConfigInitReturns() {
        // clearProperty returns the old value, which is put back so later tests in this class
        // still see the config.
        String config = System.clearProperty("mq.config");
        // Preemptive timeout: init must return within 1 s when mq.config is absent, not block.
        assertTimeoutPreemptively(Duration.ofSeconds(1), MQInit::init);
        System.setProperty("mq.config", config);
    }

    @Test
    void consumerGetsBodyUnderSendersContext() {
        Recorder.context("t2", "a2");
        MQFactory.get().createSimplePublisher("t", "t_q").publish("hello");
        Message message = Recorder.await("hello", 5000);
        assertEquals("t2", message.getRequestContext().getTenantId());
        assertEquals("a2", message.getRequestContext().getAccountId());
    }

    @Test
    void delayedMessageArrivesAfterItsDelay() {
        MQFactory.get().createSimplePublisher("t", "t_q").publishDelay("later", 2);
        assertNull(Recorder.await("later", 1000));
        assertNotNull(Recorder.await("later", 5000));
    }

    @Test
    void unknownQueueHasNoPublisher() {
        // t_none is not in the test config, so creating its publisher must throw.
        assertThrows(KDException.class, () -> MQFactory.get().createSimplePublisher("t", "t_none"));
    }
}
