package kd.bos.mq;

import org.junit.jupiter.api.BeforeAll;

import kd.bos.mq.failover.FailoverMessageCount;
import kd.bos.mq.failover.rabbit.RabbitFailoverMessageCount;
import kd.bos.mq.rabbit.RabbitPublisher;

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
}
