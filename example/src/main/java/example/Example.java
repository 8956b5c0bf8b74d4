/*
 * Configures the MQ module for a local broker and initializes it. It then publishes three strings
 * to one queue and exits with status 0 only if the consumer sees all three within ten seconds.
 */
package example;

import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.init.MQInit;

/**
 * The host's part: settings, a RequestContext, MQInit.init(), then three messages to sales/sal_order.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        System.setProperty("mq.config", "example/mqconfig.xml");
        System.setProperty("mq.server", "type=rabbitmq\nhost=localhost\nport=5672\nuser=guest\npassword=guest\nvhost=/");
        // Message captures RequestContext.get() when a publish wraps the body, so the account set
        // here travels with each message.
        RequestContext rc = RequestContext.create(true);
        rc.setTenantId("demo_tenant");
        rc.setAccountId("demo_account");
        MQInit.init();
        MQInit.waitForMQFinishInit("sales");

        MessagePublisher publisher = MQFactory.get().createSimplePublisher("sales", "sal_order");
        for (int i = 1; i <= 3; i++) {
            publisher.publish("order " + i);
        }
        publisher.close();
        boolean all = PrintConsumer.received.await(10, TimeUnit.SECONDS);
        System.exit(all ? 0 : 1);
    }
}
