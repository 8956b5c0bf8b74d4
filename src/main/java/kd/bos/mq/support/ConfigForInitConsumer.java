package kd.bos.mq.support;

public class ConfigForInitConsumer {

    /**
     * mq.consumer.notinit=true: this instance starts no consumers.
     */
    public static boolean isNotInitConsumer() {
        return Boolean.getBoolean("mq.consumer.notinit");
    }
}
