// Stands in for the platform's pigeon store row: its id and message bytes.
package kd.bos.pigeon.core.store.db.entity;

public class QueueMessageEntity {

    private final long id;
    private final byte[] msgData;

    public QueueMessageEntity(long id, byte[] msgData) {
        this.id = id;
        this.msgData = msgData;
    }

    public Long getId() {
        return id;
    }

    public byte[] getMsgData() {
        return msgData;
    }
}
