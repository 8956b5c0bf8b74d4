// Stands in for the platform's elector: this single instance is always elected master.
package kd.bos.elect;

import java.util.ArrayList;
import java.util.List;

public class Elector {

    private final List<ElectorListener> listeners = new ArrayList<>();

    public void registerListener(ElectorListener listener) {
        listeners.add(listener);
    }

    public void start() {
        listeners.forEach(ElectorListener::notifyMaster);
    }
}
