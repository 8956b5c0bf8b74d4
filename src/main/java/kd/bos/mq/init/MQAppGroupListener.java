package kd.bos.mq.init;

import kd.bos.instance.AppGroupListener;
import kd.bos.mq.config.RegionDef;
import kd.bos.mq.config.UsageConfig;

/**
 * When this instance's app ids change, sets up every region again, so that the consumers of the
 * apps added start and those of the apps removed stop.
 */
public class MQAppGroupListener implements AppGroupListener {

    @Override
    public void appIdsChanged() {
        UsageConfig config = UsageConfig.get();
        if (config == null) {
            return;
        }
        for (RegionDef region : config.getRegions()) {
            MQInit.initRegion(region);
        }
    }
}
