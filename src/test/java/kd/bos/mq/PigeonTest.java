/*
 * Runs a Pigeon-backed MQ with vhost pv through Recorder. Messages published under two accounts
 * are each consumed once under their sender's account, and a delayed publish waits out its delay.
 * The queue metadata names this instance for its Pigeon queues.
 */
package kd.bos.mq;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.mq.pigeon.PigeonQueueManager;
import kd.bos.pigeon.core.support.instance.ServiceInfoManager;

class PigeonTest {

    @BeforeAll
    static void init() throws Exception {
        Recorder.init("type=pigeon\nvhost=pv");
    }

    @Test
    void consumerReadsEveryAccountOnce() {
        MessagePublisher publisher = MQFactory.get().createSimplePublisher("t", "t_q");
        Recorder.context("t1", "a1");
        publisher.publish("from a1");
        Recorder.context("t2", "a2");
        publisher.publish("from a2");
        assertEquals("a1", Recorder.await("from a1", 5000).getRequestContext().getAccountId());
        assertEquals("a2", Recorder.await("from a2", 5000).getRequestContext().getAccountId());
        // A 1.5 s wait for a body never sent gives any duplicate reads time to arrive before the
        // counts.
        assertNull(Recorder.await("never", 1500));
        assertEquals(1, Recorder.count("from a1"));
        assertEquals(1, Recorder.count("from a2"));
    }

    @Test
    void delayedRowIsReadAfterItsDelay() {
        // With a delay of 2, the message must be absent at 1 s and arrive within the next 5 s.
        MQFactory.get().createSimplePublisher("t", "t_q").publishDelay("later", 2);
        assertNull(Recorder.await("later", 1000));
        assertNotNull(Recorder.await("later", 5000));
    }

    @Test
    void queueMetaNamesThisInstanceForItsPigeonQueues() {
        // The metadata may appear after init, so this waits up to 2 s before comparing it with
        // every known service instance.
        Recorder.until(() -> PigeonQueueManager.getQueueServiceInfoSet("t_q") != null, 2000);
        assertEquals(ServiceInfoManager.getCopyAllServiceInfoSet(), PigeonQueueManager.getQueueServiceInfoSet("t_q"));
    }
}
