// Stands in for the platform's pigeon answer whether a queue is sequential.
package kd.bos.pigeon.core.data;

import java.io.Serializable;

public class PigeonSequentialDTO implements Serializable {

    private boolean find;
    private String queueRealName;
    private boolean sequential;

    public boolean isFind() {
        return find;
    }

    public void setFind(boolean find) {
        this.find = find;
    }

    public void setQueueRealName(String queueRealName) {
        this.queueRealName = queueRealName;
    }

    public boolean isSequential() {
        return sequential;
    }

    public void setSequential(boolean sequential) {
        this.sequential = sequential;
    }
}
