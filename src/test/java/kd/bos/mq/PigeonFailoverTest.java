package kd.bos.mq;

import org.junit.jupiter.api.BeforeAll;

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
}
