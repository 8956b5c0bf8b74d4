// Stands in for the platform's pigeon store configuration: the table that holds queue messages.
package kd.bos.pigeon.core.store.db;

public interface IStoreDbConfig {

    String getQueueMessageTable();
}
