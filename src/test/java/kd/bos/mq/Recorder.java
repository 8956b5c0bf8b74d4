package kd.bos.mq;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import com.rabbitmq.client.Channel;

import kd.bos.context.RequestContext;
import kd.bos.mq.init.MQInit;
import kd.bos.mq.support.Message;
import kd.bos.rabbitmq.RabbitmqFactory;

/**
 * The tests' MessageConsumer, which records each body with the RequestContext it ran under, and
 * the tests' settings.
 */
public class Recorder implements MessageConsumer {

    static final List<Message> received = new CopyOnWriteArrayList<>();

    @Override
    public void onMessage(Object body) {
        received.add(new Message(body));
    }

    /**
     * The first message received with this body within the time, else null.
     */
    public static Message await(Object body, long millis) {
        long deadline = System.currentTimeMillis() + millis;
        do {
            for (Message message : received) {
                if (body.equals(message.getBody())) {
                    return message;
                }
            }
            LockSupport.parkNanos(50_000_000L);
        } while (System.currentTimeMillis() < deadline);
        return null;
    }

    /**
     * Whether the condition holds within the time, asked every 100 ms.
     */
    public static boolean until(BooleanSupplier condition, long millis) {
        for (long i = 0; i < millis / 100 && !condition.getAsBoolean(); i++) {
            LockSupport.parkNanos(100_000_000L);
        }
        return condition.getAsBoolean();
    }

    public static long count(Object body) {
        return received.stream().filter(message -> body.equals(message.getBody())).count();
    }

    public static RequestContext context(String tenantId, String accountId) {
        RequestContext rc = RequestContext.create(true);
        rc.setTenantId(tenantId);
        rc.setAccountId(accountId);
        return rc;
    }

    /**
     * MQInit with the test config on this server, under account a1; the queues of the test config
     * start empty on the RabbitMQ servers that are set.
     */
    public static void init(String server) throws Exception {
        System.setProperty("mq.config", "src/test/resources/mqconfig.xml");
        System.setProperty("mq.server", server);
        System.setProperty("dc.accounts", "t1:a1,t2:a2");
        for (String serverKey : new String[] {"mq.server", "mq.failover.server"}) {
            if (System.getProperty(serverKey, "").contains("type=rabbitmq")) {
                try (Channel channel = RabbitmqFactory.getConnection(serverKey).createChannel()) {
                    for (String queue : new String[] {"t_q", "t_seq", "t_other", "t_deploy", "t_q.delay", "f_a", "f_b", "f_c"}) {
                        channel.queueDelete(queue);
                    }
                }
            }
        }
        context("t1", "a1");
        MQInit.init();
        MQInit.waitForMQFinishInit("t");
    }
}
