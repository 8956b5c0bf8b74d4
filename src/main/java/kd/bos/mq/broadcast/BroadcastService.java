package kd.bos.mq.broadcast;

import java.util.Collections;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mq.pigeon.PigeonBroadcast;
import kd.bos.mq.support.Message;
import kd.bos.mq.support.MessageSerde;

/**
 * Runs a static method call on every instance: the call, class, method and String arguments, goes
 * out as the body of a Message and is invoked where it is received.
 */
public class BroadcastService {

    /**
     * Made at once, since MQInit's connection check may broadcast before start().
     */
    private static final Broadcast broadcast = new PigeonBroadcast();

    public static void start() {
        broadcast.registerBroadcastConsumer();
    }

    public static void broadcastMessage(String className, String methodName, String... args) {
        String[] call = new String[args.length + 2];
        call[0] = className;
        call[1] = methodName;
        System.arraycopy(args, 0, call, 2, args.length);
        broadcast.broadcastMessage("_ALL", MessageSerde.get().encode(new Message(call)));
    }

    public static void handleMessage(byte[] message) {
        String[] call = (String[]) MessageSerde.get().decode(message).getBody();
        Object[] args = new Object[call.length - 2];
        System.arraycopy(call, 2, args, 0, args.length);
        try {
            Class.forName(call[0]).getMethod(call[1], Collections.nCopies(args.length, String.class).toArray(new Class<?>[0])).invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new KDException(e, BosErrorCode.mqException, "broadcast call " + call[0] + "." + call[1] + " error");
        }
    }
}
