/*
 * Checks that consumers start only for queues of this instance's app ids and follow later changes.
 * With app1, the t_q message arrives and the t_other message stays queued. A change made while
 * mq.consumer.notinit is set starts nothing. A change to app2 then delivers the waiting t_other
 * message and stops t_q's consumer.
 */
package kd.bos.mq;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.instance.AppGroup;

class AppGroupTest {

    @Test
    void consumersFollowTheAppIdsOfThisInstance() throws Exception {
        System.setProperty("appSplit", "true");
        System.setProperty("appIds", "app1");
        Recorder.init("type=rabbitmq\nhost=localhost\nvhost=/");
        MQFactory.get().createSimplePublisher("t", "t_q").publish("app1 before");
        MQFactory.get().createSimplePublisher("t", "t_other").publish("app2 before");
        assertNotNull(Recorder.await("app1 before", 5000));
        assertNull(Recorder.await("app2 before", 1000), "app2 is not deployed here");

        // Set before the change, so the listener's reaction to adding app2 is expected to start no
        // consumer while the property holds.
        System.setProperty("mq.consumer.notinit", "true");
        AppGroup.setAppIds("app1", "app2");
        assertNull(Recorder.await("app2 before", 1000), "this instance starts no consumers");

        System.clearProperty("mq.consumer.notinit");
        AppGroup.setAppIds("app2");
        assertNotNull(Recorder.await("app2 before", 5000));
        MQFactory.get().createSimplePublisher("t", "t_q").publish("app1 after");
        assertNull(Recorder.await("app1 after", 1000), "app1 is no longer deployed here");
    }
}
