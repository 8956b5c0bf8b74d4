/*
 * Keeps static, process-wide registries for message queues. They record which service instances
 * own each real queue name, which queues each instance owns, and which queues are marked as having
 * no route, and they cache each queue's sequential flag. cacheQueueNameSet and removeQueueNameSet
 * update the two owner maps under the class lock. They also tell registered listeners when a queue
 * name gains its first owner or loses its last one. The mservice-prefixed getters read
 * PigeonConsumerManager or QueueManager directly rather than these caches.
 */
package kd.bos.mq.pigeon;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.support.QueueManager;
import kd.bos.pigeon.core.constant.PigeonConstant;
import kd.bos.pigeon.core.data.PigeonNoRouteQueueNameWrapper;
import kd.bos.pigeon.core.data.PigeonSequentialDTO;
import kd.bos.pigeon.core.support.PigeonRequestContextUtil;
import kd.bos.pigeon.core.support.instance.ServiceInfo;

public class PigeonQueueManager {

    /**
     * Keyed by real queue name. putIfAbsent in both mark methods keeps the first wrapper for a
     * name, so a later mark is ignored until unmark removes the entry.
     */
    private final static Map<String, PigeonNoRouteQueueNameWrapper> queueRealName2noRouteQueueNameWrapperMap = new ConcurrentHashMap<>();

    private static Consumer<PigeonNoRouteQueueNameWrapper> mserviceMarkNoRouteQueueNameConsumer;

    private static final Map<String, QueueNameCachedListener> scene2queueNameListenerMap = new ConcurrentHashMap<>();

    private static final Map<String, Boolean> queueRealName2sequentialMap = new ConcurrentHashMap<>();

    // 实例ID -> 该实例的队列名集合
    private static final Map<String, Set<String>> instanceId2queueRealNameSetMap = new ConcurrentHashMap<>();
    // 队列名 -> 拥有该队列的实例集合
    private static final Map<String, Set<ServiceInfo>> queueRealName2serviceInfoSetMap = new ConcurrentHashMap<>();

    public static void registerQueueNameListener(String scene, QueueNameCachedListener listener) {
        // putIfAbsent keeps the first listener for a scene; to replace it, remove the scene first.
        scene2queueNameListenerMap.putIfAbsent(scene, listener);
    }

    public static void removeQueueNameListener(String scene) {
        scene2queueNameListenerMap.remove(scene);
    }

    public static void registerNoRouteQueueNameConsumer(
        Consumer<PigeonNoRouteQueueNameWrapper> markNoRouteQueueNameConsumer) {
        mserviceMarkNoRouteQueueNameConsumer = markNoRouteQueueNameConsumer;
    }

    public static void markNoRouteQueueName(PigeonNoRouteQueueNameWrapper noRouteQueueNameWrapper) {
        queueRealName2noRouteQueueNameWrapperMap.putIfAbsent(noRouteQueueNameWrapper.getQueueRealName(),
            noRouteQueueNameWrapper);
    }

    public static void mserviceMarkNoRouteQueueName(PigeonNoRouteQueueNameWrapper noRouteQueueNameWrapper) {
        queueRealName2noRouteQueueNameWrapperMap.putIfAbsent(noRouteQueueNameWrapper.getQueueRealName(),
            noRouteQueueNameWrapper);
        // Unlike markNoRouteQueueName, this also hands the wrapper to the registered hook, even
        // when the name was already marked.
        if (mserviceMarkNoRouteQueueNameConsumer != null) {
            mserviceMarkNoRouteQueueNameConsumer.accept(noRouteQueueNameWrapper);
        }
    }

    public static void unmarkNoRouteQueueName(String queueName) {
        queueRealName2noRouteQueueNameWrapperMap.remove(queueName);
    }

    public static Set<String> getNoRouteQueueNameSet() {
        // Returns the map's live key view, not a copy, so it reflects later marks and unmarks.
        return queueRealName2noRouteQueueNameWrapperMap.keySet();
    }

    public static Set<PigeonNoRouteQueueNameWrapper> getCopyNoRouteQueueNameWrapperSet() {
        // A snapshot of the wrappers; marks and unmarks made afterwards don't change it.
        Set<PigeonNoRouteQueueNameWrapper> resultSet = new HashSet<>(queueRealName2noRouteQueueNameWrapperMap.size());
        resultSet.addAll(queueRealName2noRouteQueueNameWrapperMap.values());
        return resultSet;
    }

    public static Set<ServiceInfo> getQueueServiceInfoSet(String queueName) {
        return queueRealName2serviceInfoSetMap.get(queueName);
    }

    public static int getQueueSize(String instanceId) {
        // In standalone mode the instanceId is ignored and the local consumer's queue count is
        // returned; otherwise an unknown instance counts as 0.
        if (PigeonConstant.LOCAL_SERVER_STANDALONE) {
            return PigeonConsumerManager.getQueueNameSet().size();
        }
        return instanceId2queueRealNameSetMap.getOrDefault(instanceId, Set.of()).size();
    }

    public static synchronized void cacheQueueNameSet(ServiceInfo serviceInfo, Set<String> queueNameSet) {
        // Replaces the instance's queue set with the one passed in and adds the instance to the
        // owners of each listed queue; queues it no longer lists are not touched here.
        instanceId2queueRealNameSetMap.put(serviceInfo.getInstanceId(), queueNameSet);
        for (String tempQueueName : queueNameSet) {
            // The mapping function runs only when a queue name has no owner entry yet, so
            // listeners hear of a name once until it is removed again. The caller's RequestContext
            // is saved before the listeners run and put back after them.
            Set<ServiceInfo> serviceInfoSet = queueRealName2serviceInfoSetMap.computeIfAbsent(tempQueueName, k -> {
                RequestContext oldRc = RequestContext.get();
                for (QueueNameCachedListener tempListener : scene2queueNameListenerMap.values()) {
                    tempListener.cacheQueueName(tempQueueName);
                }
                PigeonRequestContextUtil.set(oldRc);
                return ConcurrentHashMap.newKeySet();
            });
            serviceInfoSet.add(serviceInfo);
        }
    }

    /**
     * Drops the instance from every queue's owner set. Queues left with no owner are collected
     * first and removed after the pass, and listeners hear of each.
     */
    public static synchronized void removeQueueNameSet(ServiceInfo serviceInfo) {
        instanceId2queueRealNameSetMap.remove(serviceInfo.getInstanceId());
        List<String> emptyKeyList = new ArrayList<>();
        for (Map.Entry<String, Set<ServiceInfo>> entry : queueRealName2serviceInfoSetMap.entrySet()) {
            entry.getValue().remove(serviceInfo);
            if (entry.getValue().size() == 0) {
                emptyKeyList.add(entry.getKey());
            }
        }
        // The context is saved once, before any listener is told, and restored after all have run.
        RequestContext oldRc = RequestContext.get();
        for (String tempKey : emptyKeyList) {
            queueRealName2serviceInfoSetMap.remove(tempKey);
            for (QueueNameCachedListener tempListener : scene2queueNameListenerMap.values()) {
                tempListener.removeQueueName(tempKey);
            }
        }
        PigeonRequestContextUtil.set(oldRc);
    }

    public static Set<String> mserviceGetQueueNameSet() {
        return new HashSet<>(PigeonConsumerManager.getQueueNameSet());
    }

    public static Boolean getQueueSequential(String queueName) {
        // On the first call for a name, the definition is looked up and its flag is cached, so
        // later calls hit the cache. If no definition exists, null is returned and nothing is
        // cached, so the lookup repeats on every call.
        Boolean sequentialBoolean = queueRealName2sequentialMap.get(queueName);
        if (sequentialBoolean == null) {
            QueueDef queueDef = QueueManager.getQueueDefWithRealQueueName(null, queueName);
            if (queueDef != null) {
                sequentialBoolean = queueDef.isSequential();
                cacheQueueSequential(queueName, sequentialBoolean);
            }
        }
        return sequentialBoolean;
    }

    public static void cacheQueueSequential(String queueName, Boolean sequentialBoolean) {
        queueRealName2sequentialMap.put(queueName, sequentialBoolean);
    }

    public static PigeonSequentialDTO mserviceGetQueueSequential(String queueName) {
        // Fields are set only when the definition is found; otherwise the DTO is returned as
        // constructed.
        PigeonSequentialDTO pigeonSequentialDTO = new PigeonSequentialDTO();
        QueueDef queueDef = QueueManager.getQueueDefWithRealQueueName(null, queueName);
        if (queueDef != null) {
            pigeonSequentialDTO.setFind(true);
            pigeonSequentialDTO.setQueueRealName(queueName);
            pigeonSequentialDTO.setSequential(queueDef.isSequential());
        }
        return pigeonSequentialDTO;
    }

    /**
     * Called from cacheQueueNameSet and removeQueueNameSet while the class lock is held.
     */
    public static interface QueueNameCachedListener {

        void cacheQueueName(String queueName);

        void removeQueueName(String queueName);

    }

}
