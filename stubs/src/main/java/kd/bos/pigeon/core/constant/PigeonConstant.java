// Stands in for the platform's pigeon constants, read from pigeon.standalone and pigeon.broadcast.batch.size.
package kd.bos.pigeon.core.constant;

public class PigeonConstant {

    public static final boolean LOCAL_SERVER_STANDALONE = Boolean.getBoolean("pigeon.standalone");

    public static final int BROADCAST_BATCH_SIZE_VALUE = Integer.getInteger("pigeon.broadcast.batch.size", 20);
}
