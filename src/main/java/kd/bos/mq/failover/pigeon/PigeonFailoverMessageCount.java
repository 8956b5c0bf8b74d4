package kd.bos.mq.failover.pigeon;

import java.util.List;
import java.util.ServiceLoader;

import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mq.failover.FailoverMessageCount;
import kd.bos.mq.pigeon.PigeonmqFactory;
import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.store.db.helper.QueueMessageEntityHelper;
import kd.bos.pigeon.core.support.MessageStatus;
import kd.bos.pigeon.core.support.PigeonRequestContextUtil;

/**
 * Pigeon的堆积消息数统计
 */
public class PigeonFailoverMessageCount implements FailoverMessageCount {

    /**
     * Sums READY and RETRY messages of the queue over every account in the current environment and
     * every IStoreDbConfig found by ServiceLoader; 0 when there are none. Throws without a
     * RequestContext. Each account replaces the thread's context, and the caller's is put back at
     * the end, also when a count throws.
     */
    @Override
    public int count(String queueRealName) {
        if (RequestContext.get() == null) {
            throw new KDException(BosErrorCode.mqException, "RequestContext must not be null!");
        }
        RequestContext oldCtx = RequestContext.get();
        try {
            //取出汇聚的条数
            int totalCount = 0;
            List<Account> allAccountList = AccountUtils.getAllAccountsOfCurrentEnv();
            for (Account tempAccount : allAccountList) {
                PigeonRequestContextUtil.createDbRequestContext(tempAccount.getTenantId(), tempAccount.getAccountId());
                for (IStoreDbConfig tempStoreDbConfig : ServiceLoader.load(IStoreDbConfig.class)) {
                    totalCount += QueueMessageEntityHelper.count(PigeonmqFactory.getVhost(), tempStoreDbConfig, queueRealName, new String[]{MessageStatus.READY.getDesc(), MessageStatus.RETRY.getDesc()});
                }
            }
            return totalCount;
        } finally {
            if (oldCtx == null) {
                RequestContext.set(null);
            } else {
                PigeonRequestContextUtil.set(oldCtx);
            }
        }
    }
}
