// Stands in for the platform's instance registry: this instance only (127.0.0.1, rpc.port), serving AppGroup's app ids.
package kd.bos.pigeon.core.support.instance;

import java.util.HashSet;
import java.util.Set;

import kd.bos.instance.AppGroup;

public class ServiceInfoManager {

    private static final ServiceInfo local = new ServiceInfo("127.0.0.1", Integer.getInteger("rpc.port", 0));

    public static Set<ServiceInfo> getCopyAllServiceInfoSet() {
        Set<ServiceInfo> set = new HashSet<>();
        set.add(local);
        return set;
    }

    public static Set<ServiceInfo> getServiceInfoSetByAppId(String appId) {
        return AppGroup.getAppIds().contains(appId) ? getCopyAllServiceInfoSet() : new HashSet<>();
    }
}
