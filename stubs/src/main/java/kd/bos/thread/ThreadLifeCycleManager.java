// Stands in for the platform's thread life cycle: a thread's end drops its RequestContext.
package kd.bos.thread;

import kd.bos.context.RequestContext;

public class ThreadLifeCycleManager {

    public static void start() {
    }

    public static void end() {
        RequestContext.set(null);
    }
}
