/*
 * Broadcasts byte messages to the cluster's service instances over RPC, batching them in the
 * background. Either broadcastMessage overload stamps the message with the current time and an
 * optional app id, then puts it on a shared bounded queue. The first put starts one daemon sender
 * thread. That thread waits for a message and holds it until it is about 500 ms old so later ones
 * can join. It then drains a batch and invokes handleBatchRpcMessage of PigeonBroadcastConsumer on
 * each target instance, choosing targets by app id when the instance runs with app split.
 */
package kd.bos.mq.pigeon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.broadcast.Broadcast;
import kd.bos.pigeon.core.constant.PigeonConstant;
import kd.bos.pigeon.core.data.PigeonBroadcastMessageDTO;
import kd.bos.pigeon.core.support.PigeonRequestContextUtil;
import kd.bos.pigeon.core.support.instance.ServiceInfo;
import kd.bos.pigeon.core.support.instance.ServiceInfoManager;
import kd.bos.service.invoke.endpoint.EndPointInvokeServiceHelper;

public class PigeonBroadcast extends Broadcast {

    private static final Log LOGGER = LogFactory.getLog(PigeonBroadcast.class);

    @Override
    public void registerBroadcastConsumer() {

    }

    @Override
    public void broadcastMessage(byte[] message) {
        // A null app id means no app, so under app split this batch goes to every instance.
        this._broadcastMessage(null, message);
    }

    @Override
    public void broadcastMessage(String appId, byte[] message) {
        this._broadcastMessage(appId, message);
    }

    /**
     * When the system property boradcast.disable is true, the message is dropped without notice.
     * Otherwise the put can block while the queue is full.
     */
    private void _broadcastMessage(String appId, byte[] message) {
        if (this.broadcastDisable()) {
            return;
        }
        PigeonBroadcastThread.putMessage(new PigeonBroadcastMessageDTO(appId, message, System.currentTimeMillis()));
    }

    private boolean broadcastDisable() {
        return Boolean.getBoolean("boradcast.disable");
    }

    /**
     * The queue and the started flag are static, so one sender thread serves every PigeonBroadcast
     * object in the JVM.
     */
    private static class PigeonBroadcastThread extends Thread {

        private static final Log LOGGER = LogFactory.getLog(PigeonBroadcastThread.class);

        /**
         * Bounded at 10000 messages: once it is full, put blocks the broadcasting caller until the
         * sender drains some.
         */
        private static final BlockingQueue<PigeonBroadcastMessageDTO> messageQueue = new LinkedBlockingDeque<>(10000);

        private static final AtomicBoolean isBroadcastThreadStarted = new AtomicBoolean(false);

        static void putMessage(PigeonBroadcastMessageDTO message) {
            try {
                messageQueue.put(message);
                // compareAndSet lets only the first successful put start the sender; the flag is
                // never reset, so later puts only enqueue.
                if (isBroadcastThreadStarted.compareAndSet(false, true)) {
                    PigeonBroadcastThread broadcastThread = new PigeonBroadcastThread();
                    broadcastThread.setName("PigeonBroadcastThread");
                    // Daemon, so the endless sender loop does not keep the JVM alive.
                    broadcastThread.setDaemon(true);
                    broadcastThread.start();
                }
            } catch (InterruptedException e) {
                // An interrupted put leaves the message unqueued, and the interrupt flag is set
                // again for the caller to see.
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void run() {
            for (;;) {
                try {
                    PigeonBroadcastMessageDTO firstMessage = null;
                    // 最多等待500ms
                    try {
                        // 一直等到有messge；之后再计算；
                        firstMessage = messageQueue.poll(500, TimeUnit.MILLISECONDS);
                        if (null == firstMessage) {
                            continue;
                        }
                        // 补齐500ms
                        long spanTime = System.currentTimeMillis() - firstMessage.getAddTime();
                        // Delays sending until the first message is 500 ms old. Example: added at
                        // t=1000 and taken at t=1200 gives a span of 200, so it sleeps 300 ms; a
                        // message already 700 ms old is sent at once.
                        if (spanTime < 500) {
                            Thread.sleep(500 - spanTime);
                        }
                    } catch (InterruptedException e) {

                    }

                    // The size counts messages still queued after the first was taken, capped by
                    // BROADCAST_BATCH_SIZE_VALUE, and the batch holds the first plus size-1 more.
                    // Example: 3 still queued under a larger cap gives size 3, so 2 are taken and
                    // 1 waits for the next pass. None queued gives size 0 and a batch of just the
                    // first.
                    int currBatchSize = Math.min(messageQueue.size(), PigeonConstant.BROADCAST_BATCH_SIZE_VALUE);
                    List<PigeonBroadcastMessageDTO> messageList = new ArrayList<>(currBatchSize);
                    // 第一个

                    messageList.add(firstMessage);

                    for (int i = 0; i < currBatchSize - 1; i++) {
                        messageList.add(messageQueue.poll());
                    }

                    // Runs on this thread, so the next batch waits until every target instance has
                    // been called.
                    this.endpointBatchRpc(messageList);
                } catch (Exception e) {
                    // A failing batch is logged and dropped, and the loop goes on, so the sender
                    // thread keeps running.
                    LOGGER.error("broadcastBatchError", e);
                    continue;
                }
            }
        }

        /**
         * Without app split, every known instance gets the whole batch. With app split, messages
         * are grouped by app id, and each group goes only to that app's instances, except "_ALL"
         * and no app id, which go to all instances. A failed call to one instance is logged and not retried,
         * and the other instances still get their batch.
         */
        private void endpointBatchRpc(List<PigeonBroadcastMessageDTO> messageList) {
            PigeonRequestContextUtil.createRpcRequestContext();
            if (!Instance.isAppSplit()) {
                Set<ServiceInfo> targetServiceInfoSet = ServiceInfoManager.getCopyAllServiceInfoSet();
                for (ServiceInfo tempServiceInfo : targetServiceInfoSet) {
                    try {
                        EndPointInvokeServiceHelper.invoke(tempServiceInfo.getIp(), tempServiceInfo.getRpcPort(),
                            PigeonBroadcastConsumer.class.getName(), "handleBatchRpcMessage", new Object[] {messageList});
                    } catch (Exception e1) {
                        LOGGER.error("rpcBroadcastMessageError", e1);
                        continue;
                    }
                }
                return;
            }
            // HashMap accepts a null key, so messages with no app id form one group of their own.
            Map<String, List<PigeonBroadcastMessageDTO>> appId2messageMap = new HashMap<>(messageList.size());
            for (PigeonBroadcastMessageDTO tempMessage : messageList) {
                List<PigeonBroadcastMessageDTO> tempMessageList =
                    appId2messageMap.computeIfAbsent(tempMessage.getAppId(), key -> new ArrayList<>());
                tempMessageList.add(tempMessage);
            }
            for (Map.Entry<String, List<PigeonBroadcastMessageDTO>> tempEntry : appId2messageMap.entrySet()) {
                String appId = tempEntry.getKey();
                List<PigeonBroadcastMessageDTO> tempMessageList = tempEntry.getValue();
                Set<ServiceInfo> targetServiceInfoSet;
                // The null group and the "_ALL" group each go to all instances, so if both occur
                // every instance gets two separate calls.
                if (appId == null || appId.equals("_ALL")) {
                    targetServiceInfoSet = ServiceInfoManager.getCopyAllServiceInfoSet();
                } else {
                    targetServiceInfoSet = ServiceInfoManager.getServiceInfoSetByAppId(appId);
                }
                for (ServiceInfo tempServiceInfo : targetServiceInfoSet) {
                    try {
                        EndPointInvokeServiceHelper.invoke(tempServiceInfo.getIp(), tempServiceInfo.getRpcPort(),
                            PigeonBroadcastConsumer.class.getName(), "handleBatchRpcMessage", new Object[] {tempMessageList});
                    } catch (Exception e1) {
                        LOGGER.error("rpcBroadcastMessageError", e1);
                        continue;
                    }
                }
            }
        }
    }

}
