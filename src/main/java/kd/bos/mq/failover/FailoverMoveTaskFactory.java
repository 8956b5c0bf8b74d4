/*
 * Gathers queues whose messages must be moved from the failover store back to the origin store,
 * and drains them on one background thread. registerTask puts a PairMoveTask into a bounded queue
 * and, when no mover is running, schedules one to start 30 seconds later. The mover polls that
 * queue and skips queues that FailoverQueueManager already marks as moved. It takes a per-queue
 * distributed lock so that one server moves each queue, then runs the pair's move loop. The
 * isMoveTimerInit flag is set by the registration that schedules a mover and cleared when that
 * mover stays idle, and it decides when a new mover is scheduled.
 */
package kd.bos.mq.failover;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

import kd.bos.dlock.DLock;
import kd.bos.extension.ExtensionFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.support.Message;
import kd.bos.mq.support.QueueManager;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.util.CollectionUtils;

public class FailoverMoveTaskFactory {

    private static final Log LOGGER = LogFactory.getLog(FailoverMoveTaskFactory.class);

    /**
     * Gives a FailoverMoveTask implementation for an MQ type name; each PairMoveTask asks it for
     * one instance per side.
     */
    private static ExtensionFactory<FailoverMoveTask> moveTaskExtensionFactory = ExtensionFactory.getExtensionFacotry(FailoverMoveTask.class);

    /**
     * Shared by registerTask and the mover thread; once 2000 tasks wait, put in registerTask
     * blocks the caller until the mover takes one.
     */
    private static BlockingQueue<PairMoveTask> taskQueue = new ArrayBlockingQueue<>(2000);//队列容量2000

    /**
     * True from the moment a registration schedules a mover until that mover has found no task for
     * 60 seconds.
     */
    private static final AtomicBoolean isMoveTimerInit = new AtomicBoolean(false);

    public static void registerTask(String region, String queueRealName) {
        // Region "demo" registers nothing; a null region throws NullPointerException here.
        if (region.equals("demo")) {
            return;
        }
        PairMoveTask moveTask = new PairMoveTask(region, queueRealName);
        try {
            taskQueue.put(moveTask);
        } catch (InterruptedException e) {
            // If interrupted while waiting for room, the task is dropped and the interrupt flag is
            // restored, but the timer check below still runs.
            Thread.currentThread().interrupt();
        }

        // compareAndSet lets only one caller create the timer while no mover runs; later calls only
        // add to the queue. The mover starts 30 seconds after the call that created it.
        if (isMoveTimerInit.compareAndSet(false, true)) {
            Timer timer = new Timer("FailoverMoveThread");//无汇聚线程时延迟启动汇聚线程
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    doExecuteMoveTask();
                    // Cancelling after the single run ends this Timer's thread, so each mover uses
                    // a fresh Timer.
                    timer.cancel();
                }
            }, 30_000);
        }

    }

    /**
     * Runs on the timer thread. It ends once no task arrives within 60 seconds, and the next
     * registration starts a new one; an exception from a task is logged and polling resumes.
     */
    private static void doExecuteMoveTask() {
        PairMoveTask pairMoveTask;
        while (true) {
            try {
                while (true) {
                    pairMoveTask = taskQueue.poll(60, TimeUnit.SECONDS);
                    if (pairMoveTask == null) {
                        // A task put after the poll timed out saw the flag still set, so it is
                        // taken up here.
                        isMoveTimerInit.set(false);
                        // If another registration has already won the flag, it has scheduled its
                        // own mover, so this one returns and leaves the waiting tasks to it.
                        if (!taskQueue.isEmpty() && isMoveTimerInit.compareAndSet(false, true)) {
                            continue;
                        }
                        LOGGER.info("All failover task execute success,stop FailoverMoveThread");
                        return;
                    }
                    // Registering the same queue several times moves it once per process, once its
                    // status is success.
                    if (FailoverQueueManager.isMoveStatusSuccess(pairMoveTask.queueRealName)) {
                        //不重复执行同队列的汇聚
                        continue;
                    }
                    // The lock name joins the queue name with the system property
                    // mq.debug.queue.tag, so processes with different tags lock separately.
                    DLock dLock = DLock.create("mq_failover_" + pairMoveTask.queueRealName + "_" + System.getProperty("mq.debug.queue.tag", ""));
                    // A task that loses the lock is dropped, not requeued.
                    if (!dLock.tryLock()) {
                        continue;//多server只能有一个线程去汇聚某个队列的消息
                    }
                    try {
                        ThreadLifeCycleManager.start();
                        pairMoveTask.doMove();
                    } finally {
                        dLock.unlock();
                        ThreadLifeCycleManager.end();
                    }
                }
            } catch (Exception e) {
                // An exception from the lock, the move or the poll ends only the inner loop; the
                // failed task is not retried and polling resumes.
                LOGGER.error("doExecuteMoveTaskError", e);
            }
        }
    }

    /**
     * One move unit: the origin side receives messages and the failover side supplies them, each
     * an extension picked by MQ type.
     */
    private static class PairMoveTask {
        //X -->现用在线队列（origin）
        //Z -->下线队列（failover）
        String region;
        String queueRealName;
        FailoverMoveTask originMoveTask;
        FailoverMoveTask failoverMoveTask;

        public PairMoveTask(String region, String queueRealName) {
            this.region = region;
            this.queueRealName = queueRealName;
            // Both sides are created and initialised in the constructor, so this work runs on the
            // thread that called registerTask.
            this.originMoveTask = moveTaskExtensionFactory.getExtension(QueueManager.getMQType(region), false);
            originMoveTask.init(region, queueRealName);
            this.failoverMoveTask = moveTaskExtensionFactory.getExtension(FailoverConfig.getMQType(region), false);
            failoverMoveTask.init(region, queueRealName);
        }

        /**
         * Reads batches from the failover side and writes each to the origin side until a read
         * returns nothing. On the empty read it marks the queue moved, locally and by broadcast.
         * It then waits 10ms and moves at most one more batch.
         */
        public void doMove() {
            FailoverQueueManager.markMoveRunning(queueRealName);//标记汇聚进行中
            try {
                while (true) {
                    List<Message> moveMessageList = failoverMoveTask.getBatchMessageList();
                    if (CollectionUtils.isEmpty(moveMessageList)) {
                        FailoverQueueManager.markMoveSuccess(queueRealName);
                        FailoverBroadcastUtil.markMoveSuccess(queueRealName);

                        //兜底，防又publish情况
                        LockSupport.parkNanos(10_000_000);//10ms
                        List<Message> lastMessageList = failoverMoveTask.getBatchMessageList();
                        if (CollectionUtils.isNotEmpty(lastMessageList)) {
                            originMoveTask.move(lastMessageList);
                            failoverMoveTask.afterMove();
                        }

                        return;
                    }

                    // afterMove runs only after move returns; if move throws, the batch is not
                    // settled and the exception reaches doExecuteMoveTask.
                    originMoveTask.move(moveMessageList);
                    failoverMoveTask.afterMove();
                }
            } finally {
                // Both sides release resources whether the loop returned or threw.
                originMoveTask.recycleResource();
                failoverMoveTask.recycleResource();
            }
        }

        @Override
        public String toString() {
            return "PairMoveTask{" +
                    "region='" + region + '\'' +
                    ", queueRealName='" + queueRealName + '\'' +
                    '}';
        }
    }
}
