/*
 * Reads pending messages of one queue from Pigeon database tables across all accounts, and marks
 * them done once they have been moved; it cannot receive messages. getBatchMessageList first
 * deletes SUCCESS, DISCARD and FAILED rows, once per instance. It then collects READY and RETRY
 * rows, decodes them into Messages, and records their ids per account and table in
 * accountId2entityWrapperListMap. afterMove sets those ids to SUCCESS and clears the map, so each
 * read must be followed by afterMove; reads without it keep adding to the map. Each database pass
 * swaps the thread's RequestContext per account and restores the caller's in a finally block.
 */
package kd.bos.mq.failover.pigeon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.failover.FailoverMoveTask;
import kd.bos.mq.pigeon.PigeonmqFactory;
import kd.bos.mq.support.Message;
import kd.bos.mq.support.MessageSerde;
import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.store.db.entity.QueueMessageEntity;
import kd.bos.pigeon.core.store.db.helper.QueueMessageEntityHelper;
import kd.bos.pigeon.core.support.MessageStatus;
import kd.bos.pigeon.core.support.PigeonRequestContextUtil;
import kd.bos.util.CollectionUtils;

/**
 * Pigeon的汇聚任务（单队列，多租户多账套）
 */
public class PigeonFailoverMoveTask implements FailoverMoveTask {

    private static final Log LOGGER = LogFactory.getLog(PigeonFailoverMoveTask.class);

    private String region;
    private String queueRealName;

    /**
     * Per instance: a new instance deletes finished rows again on its first read.
     */
    private final AtomicBoolean isDeleteSuccessMessage = new AtomicBoolean(false);

    /**
     * Filled by getBatchMessageList and consumed, then set to null, by afterMove.
     */
    private Map<String/*AccountId*/, List<EntityWrapper>/*所有storeDbConfig*/> accountId2entityWrapperListMap;

    @Override
    public void init(String region, String queueRealName) {
        this.region = region;
        this.queueRealName = queueRealName;
    }

    /**
     * Reads up to 100 READY or RETRY rows per account and store table, so a batch holds at most
     * 100 × accounts × tables messages; 3 accounts and 2 tables give at most 600. The caller's
     * context is restored at the end, also when a read throws.
     */
    @Override
    public List<Message> getBatchMessageList() {
        // Saved so the finally block can put it back after the per-account contexts.
        RequestContext oldCtx = RequestContext.get();

        try {
            // Runs before the first read so finished rows are removed before pending ones are
            // collected.
            deleteFinishedMessage();
            List<Message> allMessageList = new ArrayList<>(1000);
            //取出汇聚的条数
            List<Account> allAccountList = AccountUtils.getAllAccountsOfCurrentEnv();
            for (Account tempAccount : allAccountList) {
                PigeonRequestContextUtil.createDbRequestContext(tempAccount.getTenantId(), tempAccount.getAccountId());
                for (IStoreDbConfig tempStoreDbConfig : ServiceLoader.load(IStoreDbConfig.class)) {
                    // Limit 100 per call, filtered to READY and RETRY for this queue in this
                    // account's table.
                    List<QueueMessageEntity> queueMessageEntityList = QueueMessageEntityHelper.queryListForMsgdata(PigeonmqFactory.getVhost(), tempStoreDbConfig/*多个数据库队列表*/, 100/*分批100*/, new String[]{MessageStatus.READY.getDesc(), MessageStatus.RETRY.getDesc()}, queueRealName);
                    if (CollectionUtils.isNotEmpty(queueMessageEntityList)) {
                        // Created only on the first non-empty read, so an empty batch leaves it
                        // null and afterMove does nothing.
                        if (accountId2entityWrapperListMap == null) {
                            accountId2entityWrapperListMap = new HashMap<>(queueMessageEntityList.size());
                        }
                        List<Long> idList = new ArrayList<>(queueMessageEntityList.size());
                        for (QueueMessageEntity tempMessageEntity : queueMessageEntityList) {
                            try {
                                // A row that fails to decode is logged and its id is left out of
                                // idList, so afterMove does not set it to SUCCESS and it keeps its
                                // status.
                                Message message = toMessage(tempMessageEntity.getMsgData());
                                allMessageList.add(message);
                                idList.add(tempMessageEntity.getId());
                            } catch (Exception e) {
                                LOGGER.error("QueueMessageEntity toMessage error,tableName:{},id:{},queueRealName:{}", tempStoreDbConfig.getQueueMessageTable(), tempMessageEntity.getId(), queueRealName, e);
                            }
                        }

                        // Keyed by account id; for example, tables T1 and T2 both returning rows
                        // for account A give two wrappers under A.
                        List<EntityWrapper> wrapperList = accountId2entityWrapperListMap.computeIfAbsent(tempAccount.getAccountId(), key -> new ArrayList<>());
                        // idList may be empty when every row in the table failed to decode.
                        wrapperList.add(new EntityWrapper(tempStoreDbConfig, idList));

                    }
                }
            }
            return allMessageList;
        } finally {
            // A null saved context is cleared; otherwise the saved one is set back through the
            // Pigeon helper.
            if (oldCtx == null) {
                RequestContext.set(null);
            } else {
                PigeonRequestContextUtil.set(oldCtx);
            }
        }
    }

    /**
     * 清理原队列中 已成功、丢弃或失败的消息数据
     */
    private void deleteFinishedMessage() {
        //仅首次执行
        if (isDeleteSuccessMessage.compareAndSet(false, true)) {
            RequestContext oldCtx = RequestContext.get();
            try {
                List<Account> allAccountList = AccountUtils.getAllAccountsOfCurrentEnv();
                for (Account tempAccount : allAccountList) {
                    PigeonRequestContextUtil.createDbRequestContext(tempAccount.getTenantId(), tempAccount.getAccountId());
                    for (IStoreDbConfig tempStoreDbConfig : ServiceLoader.load(IStoreDbConfig.class)) {
                        // Logs only tables where at least one row was removed.
                        int deleteSize = QueueMessageEntityHelper.deleteList(PigeonmqFactory.getVhost(), tempStoreDbConfig, queueRealName, null, new String[]{MessageStatus.SUCCESS.getDesc(), MessageStatus.DISCARD.getDesc(), MessageStatus.FAILED.getDesc()});
                        if (deleteSize > 0) {
                            LOGGER.info("deleteFinishedMessageSuccess,queueRealName:{},deleteSize:{}", queueRealName, deleteSize);
                        }
                    }
                }
            } finally {
                if (oldCtx == null) {
                    RequestContext.set(null);
                } else {
                    PigeonRequestContextUtil.set(oldCtx);
                }
            }
        }
    }

    /**
     * Always throws, so this type works only as the side messages are read from.
     */
    @Override
    public void move(List<Message> messageList) {
        //不实现
        throw new KDException(BosErrorCode.mqException, "Can not move to pigeon server!");
    }

    @Override
    public void afterMove() {
        if (this.accountId2entityWrapperListMap != null) {

            RequestContext oldCtx = RequestContext.get();

            try {
                //设置为success，表示后续不再重复消费
                for (Map.Entry<String, List<EntityWrapper>> entry : this.accountId2entityWrapperListMap.entrySet()) {
                    String accountId = entry.getKey();
                    // The map holds only account ids, so each account is looked up again to
                    // rebuild its database context.
                    Account tempAccount = AccountUtils.getAccountById(accountId);
                    PigeonRequestContextUtil.createDbRequestContext(tempAccount.getTenantId(), tempAccount.getAccountId());
                    List<EntityWrapper> entityWrapperList = entry.getValue();
                    for (EntityWrapper tempWrapper : entityWrapperList) {
                        // Each wrapper updates only the ids recorded for its own table within this
                        // account.
                        QueueMessageEntityHelper.updateList(tempWrapper.storeDbConfig, tempWrapper.idList, MessageStatus.SUCCESS.getDesc(), null, null);
                    }
                }
            } finally {
                if (oldCtx == null) {
                    RequestContext.set(null);
                } else {
                    PigeonRequestContextUtil.set(oldCtx);
                }
            }
        }
        // If an update throws, this line is skipped, so the map survives and the next afterMove
        // updates those ids again.
        this.accountId2entityWrapperListMap = null;
    }

    private static Message toMessage(byte[] body) {
        // Decode errors propagate to getBatchMessageList, which logs them per row.
        return MessageSerde.get().decode(body);
    }

    @Override
    public void recycleResource() {

    }

    /**
     * The ids read from one store table within one account.
     */
    private static class EntityWrapper {

        private IStoreDbConfig storeDbConfig;
        private List<Long> idList;

        public EntityWrapper(IStoreDbConfig storeDbConfig, List<Long> idList) {
            this.storeDbConfig = storeDbConfig;
            this.idList = idList;
        }
    }

}
