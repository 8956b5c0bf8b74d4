// Stands in for the platform's pigeon mark of a queue that has no route.
package kd.bos.pigeon.core.data;

import java.io.Serializable;

public class PigeonNoRouteQueueNameWrapper implements Serializable {

    private final String queueRealName;

    public PigeonNoRouteQueueNameWrapper(String queueRealName) {
        this.queueRealName = queueRealName;
    }

    public String getQueueRealName() {
        return queueRealName;
    }
}
