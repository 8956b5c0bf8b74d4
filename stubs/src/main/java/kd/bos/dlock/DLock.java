// Stands in for the platform's distributed lock: a named lock held within this JVM.
package kd.bos.dlock;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DLock {

    private static final Set<String> held = ConcurrentHashMap.newKeySet();

    private final String name;

    private DLock(String name) {
        this.name = name;
    }

    public static DLock create(String name) {
        return new DLock(name);
    }

    public boolean tryLock() {
        return held.add(name);
    }

    public void unlock() {
        held.remove(name);
    }
}
