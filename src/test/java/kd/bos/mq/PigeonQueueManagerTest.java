/*
 * Tests PigeonQueueManager's static registries directly, without MQInit. They cover queue names
 * cached per service instance, with a listener told of names added and dropped, and no-route queue
 * marks handed to a registered consumer. They also cover each queue's sequential flag, read from
 * registered queue definitions, and how PigeonmqFactory picks a vhost.
 */
package kd.bos.mq;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.mq.config.RegionDef;
import kd.bos.mq.config.UsageConfig;
import kd.bos.mq.failover.pigeon.PigeonFailoverMessageCount;
import kd.bos.mq.pigeon.PigeonQueueManager;
import kd.bos.mq.pigeon.PigeonmqFactory;
import kd.bos.mq.support.QueueManager;
import kd.bos.pigeon.core.data.PigeonNoRouteQueueNameWrapper;
import kd.bos.pigeon.core.support.instance.ServiceInfo;

class PigeonQueueManagerTest {

    @Test
    void queueNamesAreCachedPerInstanceAndDropped() {
        List<String> heard = new ArrayList<>();
        List<String> dropped = new ArrayList<>();
        // Registered under the key "test" before any name is cached, so it hears every name this
        // test adds.
        PigeonQueueManager.registerQueueNameListener("test", new PigeonQueueManager.QueueNameCachedListener() {
            public void cacheQueueName(String queueName) {
                heard.add(queueName);
            }

            public void removeQueueName(String queueName) {
                dropped.add(queueName);
            }
        });
        ServiceInfo one = new ServiceInfo("127.0.0.1", 1);
        ServiceInfo two = new ServiceInfo("127.0.0.1", 2);
        PigeonQueueManager.cacheQueueNameSet(one, Set.of("q1", "q2"));
        // q2 is already known from instance one, so the listener hears only q1 and q2: two calls
        // for three name-instance pairs.
        PigeonQueueManager.cacheQueueNameSet(two, Set.of("q2"));
        assertEquals(2, heard.size(), "each queue name is told once");
        assertEquals(Set.of(one, two), PigeonQueueManager.getQueueServiceInfoSet("q2"));
        // The size counts the names cached for one instance, here q1 and q2.
        assertEquals(2, PigeonQueueManager.getQueueSize(one.getInstanceId()));

        // Removing instance one drops q1 entirely, since no other instance holds it, while q2
        // keeps instance two.
        PigeonQueueManager.removeQueueNameSet(one);
        assertNull(PigeonQueueManager.getQueueServiceInfoSet("q1"));
        assertEquals(List.of("q1"), dropped, "a queue name is told dropped with its last instance");
        assertEquals(Set.of(two), PigeonQueueManager.getQueueServiceInfoSet("q2"));
        assertEquals(0, PigeonQueueManager.getQueueSize(one.getInstanceId()));
    }

    @Test
    void noRouteMarkIsHandedToTheRegisteredConsumer() {
        List<String> handed = new ArrayList<>();
        // Only the mservice path is expected to reach this consumer; both paths add the name to
        // the no-route set.
        PigeonQueueManager.registerNoRouteQueueNameConsumer(wrapper -> handed.add(wrapper.getQueueRealName()));
        PigeonQueueManager.markNoRouteQueueName(new PigeonNoRouteQueueNameWrapper("n1"));
        PigeonQueueManager.mserviceMarkNoRouteQueueName(new PigeonNoRouteQueueNameWrapper("n2"));
        assertEquals(Set.of("n1", "n2"), PigeonQueueManager.getNoRouteQueueNameSet());
        assertEquals(List.of("n2"), handed);
        PigeonQueueManager.unmarkNoRouteQueueName("n1");
        assertEquals(Set.of("n2"), PigeonQueueManager.getNoRouteQueueNameSet());
    }

    @Test
    void sequentialFlagComesFromTheQueueConfig() {
        System.setProperty("mq.config", "src/test/resources/mqconfig.xml");
        // Before any queue is registered, t_seq is unknown: the plain lookup gives null, and the
        // mservice one reports not found rather than throwing.
        assertNull(PigeonQueueManager.getQueueSequential("t_seq"));
        assertFalse(PigeonQueueManager.mserviceGetQueueSequential("t_seq").isFind());
        for (RegionDef region : UsageConfig.get().getRegions()) {
            // Adds each queue definition of the test config under its region's name, which makes
            // t_seq and t_q known.
            region.getQueues().forEach(queue -> QueueManager.add(region.getName(), queue, false));
        }
        assertTrue(PigeonQueueManager.getQueueSequential("t_seq"));
        assertFalse(PigeonQueueManager.getQueueSequential("t_q"));
        assertTrue(PigeonQueueManager.mserviceGetQueueSequential("t_seq").isSequential());
    }

    @Test
    void vhostComesFromTheServerOrTheDebugTag() {
        // Expected to throw here, before this test sets mq.server.
        assertThrows(KDException.class, PigeonmqFactory::getVhost);
        System.setProperty("dc.accounts", "t1:a1");
        RequestContext caller = RequestContext.create(true);
        // The count is expected to throw. Afterwards the thread's RequestContext must still be the
        // one created just above, checked by identity.
        assertThrows(KDException.class, () -> new PigeonFailoverMessageCount().count("q"));
        assertSame(caller, RequestContext.get(), "a failed count puts the caller's context back");
        System.setProperty("mq.server", "type=pigeon\nvhost=pv");
        // With both the pigeon server's vhost pv and a debug tag set, the expected vhost is the
        // tag, dev, not pv.
        System.setProperty("mq.debug.queue.tag", "dev");
        assertEquals("dev", PigeonmqFactory.getVhost());
    }
}
