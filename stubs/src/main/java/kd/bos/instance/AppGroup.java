// Stands in for the platform's app group: this instance's app ids (from appIds, comma separated), which the host may change.
package kd.bos.instance;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppGroup {

    private static final List<AppGroupListener> listeners = new CopyOnWriteArrayList<>();

    private static volatile Set<String> appIds;

    public static Set<String> getAppIds() {
        if (appIds == null) {
            setIds(System.getProperty("appIds", "").split(","));
        }
        return appIds;
    }

    public static void registGroupListener(AppGroupListener listener) {
        listeners.add(listener);
    }

    public static void setAppIds(String... ids) {
        setIds(ids);
        listeners.forEach(AppGroupListener::appIdsChanged);
    }

    private static void setIds(String[] ids) {
        Set<String> set = new TreeSet<>(Arrays.asList(ids));
        set.remove("");
        appIds = set;
    }
}
