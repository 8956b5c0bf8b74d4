package kd.bos.mq.broadcast;

/**
 * Sends bytes to every instance, or to the instances of one app.
 */
public abstract class Broadcast {

    public abstract void registerBroadcastConsumer();

    public abstract void broadcastMessage(byte[] message);

    public abstract void broadcastMessage(String appId, byte[] message);
}
