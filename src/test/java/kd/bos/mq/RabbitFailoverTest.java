/*
 * Runs the shared failover cases with a RabbitMQ failover server on vhost failover. Backlog is
 * published through RabbitPublisher under the mq.failover.server key and counted with
 * RabbitFailoverMessageCount. It adds a check that bytes which do not decode as a Message are
 * skipped, while the decodable backlog and new publishes still reach the origin.
 */
package kd.bos.mq;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.rabbitmq.client.Channel;

import kd.bos.mq.failover.FailoverMessageCount;
import kd.bos.mq.failover.rabbit.RabbitFailoverMessageCount;
import kd.bos.mq.rabbit.RabbitPublisher;
import kd.bos.mq.support.Message;
import kd.bos.mq.support.MessageSerde;
import kd.bos.rabbitmq.RabbitmqFactory;

class RabbitFailoverTest extends FailoverCase {

    @BeforeAll
    static void init() throws Exception {
        init("type=rabbitmq\nhost=localhost\nvhost=failover");
    }

    @Override
    MessagePublisher failoverPublisher(String queue) {
        return new RabbitPublisher("mq.failover.server", queue);
    }

    @Override
    FailoverMessageCount messageCount() {
        return new RabbitFailoverMessageCount();
    }

    @Test
    void undecodableMessagesAreSkippedAndTheRestMoves() throws Exception {
        // Publishes raw through a channel so that the null entries can carry a single byte that is
        // not an encoded Message.
        try (Channel channel = RabbitmqFactory.getConnection("mq.failover.server").createChannel()) {
            channel.queueDeclare("f_c", true, false, false, null);
            // The order is junk, c1, junk, c2, so a message to skip sits before each good one.
            for (String body : new String[] {null, "old c1", null, "old c2"}) {
                channel.basicPublish("", "f_c", null, body == null ? new byte[] {1} : MessageSerde.get().encode(new Message(body)));
            }
        }
        // All four, junk included, must be counted on the failover server before the origin
        // publisher is created.
        assertEquals(4, awaitCount("f_c", 4));
        MQFactory.get().$createPublisherWithRealQueueName("f", "f_c").publish("c new");
        assertNotNull(Recorder.await("old c1", 45_000));
        assertNotNull(Recorder.await("old c2", 5000));
        assertNotNull(Recorder.await("c new", 5000));
    }
}
