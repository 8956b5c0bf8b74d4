package kd.bos.mq.support;

import kd.bos.instance.AppGroup;
import kd.bos.instance.Instance;

public class ConsumerSupport {

    /**
     * Without app split every app's consumers run here; with it, only those of this instance's apps.
     */
    public static boolean isNeedDeploy(String appid) {
        return !Instance.isAppSplit() || AppGroup.getAppIds().contains(appid);
    }
}
