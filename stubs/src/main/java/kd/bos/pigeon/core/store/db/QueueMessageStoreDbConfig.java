// Stands in for the platform's pigeon store configuration: the one message table of this stand-in store.
package kd.bos.pigeon.core.store.db;

public class QueueMessageStoreDbConfig implements IStoreDbConfig {

    @Override
    public String getQueueMessageTable() {
        return "t_pigeon_queue_message";
    }
}
