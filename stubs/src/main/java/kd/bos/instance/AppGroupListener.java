// Stands in for the platform's app group listener: told when this instance's app ids change.
package kd.bos.instance;

public interface AppGroupListener {

    void appIdsChanged();
}
