/*
 * Prints each body with the account of the context it runs under, then counts down a latch of
 * three that Example waits on.
 */
package example;

import java.util.concurrent.CountDownLatch;

import kd.bos.context.RequestContext;
import kd.bos.mq.MessageConsumer;

public class PrintConsumer implements MessageConsumer {

    static final CountDownLatch received = new CountDownLatch(3);

    @Override
    public void onMessage(Object body) {
        System.out.println("received: " + body + " (account " + RequestContext.get().getAccountId() + ")");
        received.countDown();
    }
}
