/*
 * A single daemon scheduler, started at most once, asks every listed instance by RPC for its
 * pigeon queue names. It caches each answer in PigeonQueueManager, and instances missing from a
 * round lose their cached entry.
 */
package kd.bos.mq.support.partition;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.pigeon.PigeonQueueManager;
import kd.bos.pigeon.core.support.instance.ServiceInfo;
import kd.bos.pigeon.core.support.instance.ServiceInfoManager;
import kd.bos.service.invoke.endpoint.EndPointInvokeServiceHelper;

/**
 * Every 10 s asks each instance for the pigeon queues it consumes and keeps the answers in
 * PigeonQueueManager; instances no longer listed are dropped.
 */
public class QueueMetaManager {

    private static final Log LOGGER = LogFactory.getLog(QueueMetaManager.class);

    private static final AtomicBoolean started = new AtomicBoolean(false);

    /**
     * Read and replaced only by the scheduler thread.
     */
    private static Set<ServiceInfo> knownServiceInfoSet = new HashSet<>();

    public static void startQueueMetaManage() {
        if (started.compareAndSet(false, true)) {
            ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread thread = new Thread(r, "QueueMetaManageThread");
                thread.setDaemon(true);
                return thread;
            });
            // The first round runs at once, then each next one 10 s after the previous ends, so
            // rounds never overlap even with slow RPCs.
            executor.scheduleWithFixedDelay(QueueMetaManager::syncQueueMeta, 0, 10, TimeUnit.SECONDS);
        }
    }

    @SuppressWarnings("unchecked")
    private static void syncQueueMeta() {
        Set<ServiceInfo> serviceInfoSet = ServiceInfoManager.getCopyAllServiceInfoSet();
        for (ServiceInfo serviceInfo : serviceInfoSet) {
            try {
                // A failing instance is logged and skipped. Its old cached set stays, since it is
                // still listed and so not removed below.
                Set<String> queueNameSet = (Set<String>) EndPointInvokeServiceHelper.invoke(serviceInfo.getIp(), serviceInfo.getRpcPort(),
                        PigeonQueueManager.class.getName(), "mserviceGetQueueNameSet", new Object[0]);
                PigeonQueueManager.cacheQueueNameSet(serviceInfo, queueNameSet);
            } catch (Exception e) {
                LOGGER.error("syncQueueMetaError,instance:{}", serviceInfo.getInstanceId(), e);
            }
        }
        // Example: last round {A,B,C}, this one {A,C}. removeAll leaves {B}, B's cached set is
        // removed, and {A,C} becomes the known set.
        knownServiceInfoSet.removeAll(serviceInfoSet);
        knownServiceInfoSet.forEach(PigeonQueueManager::removeQueueNameSet);
        knownServiceInfoSet = serviceInfoSet;
    }
}
