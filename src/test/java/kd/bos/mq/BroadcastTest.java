/*
 * Tests broadcasts that run a static call on the receiving instances, judged by
 * FailoverQueueManager's move status for a queue. A broadcast payload is an encoded Message whose
 * body holds a class name, a method name and the queue as its argument. Receipt is polled for up
 * to 3 s. This instance runs app1 only, so a message for app2 must never mark its queue.
 */
package kd.bos.mq;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.mq.broadcast.BroadcastService;
import kd.bos.mq.failover.FailoverBroadcastUtil;
import kd.bos.mq.failover.FailoverQueueManager;
import kd.bos.mq.pigeon.PigeonBroadcast;
import kd.bos.mq.support.Message;
import kd.bos.mq.support.MessageSerde;

class BroadcastTest {

    @BeforeAll
    static void init() {
        System.setProperty("appSplit", "true");
        System.setProperty("appIds", "app1");
        // Started once for the class; app split with appIds app1 makes this instance belong to
        // app1 alone.
        BroadcastService.start();
    }

    private static boolean awaitMoved(String queue) {
        return Recorder.until(() -> FailoverQueueManager.isMoveStatusSuccess(queue), 3000);
    }

    /**
     * PigeonBroadcast takes encoded bytes rather than a call, so the payload is built by hand:
     * target class, method name, then the queue.
     */
    private static byte[] markMoveSuccess(String queue) {
        return MessageSerde.get().encode(new Message(new String[] {FailoverQueueManager.class.getName(), "markMoveSuccess", queue}));
    }

    @Test
    void callRunsOnEveryInstance() {
        FailoverBroadcastUtil.markMoveSuccess("q_all");
        assertTrue(awaitMoved("q_all"));
    }

    @Test
    void appMessageReachesOnlyThatAppsInstances() {
        PigeonBroadcast broadcast = new PigeonBroadcast();
        broadcast.broadcastMessage("app2", markMoveSuccess("q_app2"));
        broadcast.broadcastMessage("app1", markMoveSuccess("q_app1"));
        // No app id is given, so this one is expected on every instance, this app1 one included.
        broadcast.broadcastMessage(markMoveSuccess("q_none"));
        assertTrue(awaitMoved("q_app1"));
        assertTrue(awaitMoved("q_none"), "a message without app id reaches every instance");
        // Checked last, after the app1 and untargeted messages have arrived, so a wrongly
        // delivered app2 message has had time to land.
        assertFalse(FailoverQueueManager.isMoveStatusSuccess("q_app2"));
    }

    @Test
    void disabledBroadcastSendsNothing() {
        // Only the call made while this is set must be dropped; the one made after clearing it
        // must still run.
        System.setProperty("boradcast.disable", "true");
        FailoverBroadcastUtil.markMoveSuccess("q_disabled");
        System.clearProperty("boradcast.disable");
        FailoverBroadcastUtil.markMoveSuccess("q_enabled");
        assertTrue(awaitMoved("q_enabled"));
        assertFalse(FailoverQueueManager.isMoveStatusSuccess("q_disabled"));
    }
}
