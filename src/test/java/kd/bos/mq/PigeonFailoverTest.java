/*
 * Runs the shared failover cases with a Pigeon failover server, publishing backlog straight
 * through PigeonPublisher and counting it with PigeonFailoverMessageCount. It adds a check that
 * the mover thread, once idle and ended, starts again when new backlog appears.
 */
package kd.bos.mq;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.mq.failover.FailoverMessageCount;
import kd.bos.mq.failover.pigeon.PigeonFailoverMessageCount;
import kd.bos.mq.pigeon.PigeonPublisher;

class PigeonFailoverTest extends FailoverCase {

    @BeforeAll
    static void init() throws Exception {
        init("type=pigeon");
    }

    @Override
    MessagePublisher failoverPublisher(String queue) {
        return new PigeonPublisher(queue);
    }

    @Override
    FailoverMessageCount messageCount() {
        return new PigeonFailoverMessageCount();
    }

    @Test
    void moverStartsAgainAfterItStopped() {
        // Waits up to 100 s until no thread named FailoverMoveThread remains, so the backlog below
        // needs a newly started mover.
        assertTrue(Recorder.until(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().equals("FailoverMoveThread")), 100_000), "the idle mover's thread ends");
        failoverPublisher("f_c").publish("old c");
        MQFactory.get().$createPublisherWithRealQueueName("f", "f_c").publish("c new");
        // Moving the backlog back to the origin may take up to 45 s.
        assertNotNull(Recorder.await("old c", 45_000));
        assertNotNull(Recorder.await("c new", 5000));
    }
}
