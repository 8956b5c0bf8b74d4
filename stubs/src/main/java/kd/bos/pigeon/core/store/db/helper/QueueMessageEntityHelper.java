// Stands in for the platform's pigeon store: queue messages in H2 in memory, one database per account of the current RequestContext.
package kd.bos.pigeon.core.store.db.helper;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.store.db.entity.QueueMessageEntity;
import kd.bos.pigeon.core.support.MessageStatus;

public class QueueMessageEntityHelper {

    private interface Work<R> {
        R run(PreparedStatement statement) throws SQLException;
    }

    public static int count(String vhost, IStoreDbConfig config, String queueRealName, String[] statuses) {
        List<Object> params = new ArrayList<>();
        String sql = "select count(*) from $table" + where(vhost, queueRealName, statuses, params);
        return execute(config, sql, params, statement -> {
            ResultSet rs = statement.executeQuery();
            rs.next();
            return rs.getInt(1);
        });
    }

    /**
     * The oldest rows of the statuses whose readable time has come.
     */
    public static List<QueueMessageEntity> queryListForMsgdata(String vhost, IStoreDbConfig config, int limit, String[] statuses, String queueRealName) {
        List<Object> params = new ArrayList<>();
        String sql = "select id, msgdata from $table" + where(vhost, queueRealName, statuses, params) + " and readtime<=? order by id limit ?";
        params.add(System.currentTimeMillis());
        params.add(limit);
        return execute(config, sql, params, statement -> {
            List<QueueMessageEntity> list = new ArrayList<>();
            ResultSet rs = statement.executeQuery();
            while (rs.next()) {
                list.add(new QueueMessageEntity(rs.getLong(1), rs.getBytes(2)));
            }
            return list;
        });
    }

    /**
     * idList null: every row of the queue in the statuses.
     */
    public static int deleteList(String vhost, IStoreDbConfig config, String queueRealName, List<Long> idList, String[] statuses) {
        List<Object> params = new ArrayList<>();
        String sql = "delete from $table" + where(vhost, queueRealName, statuses, params);
        if (idList != null) {
            sql += " and id in (" + marks(idList.size()) + ")";
            params.addAll(idList);
        }
        return execute(config, sql, params, PreparedStatement::executeUpdate);
    }

    /**
     * The store of the platform also keeps an error text and a retry time; this one keeps the status alone.
     */
    public static int updateList(IStoreDbConfig config, List<Long> idList, String status, String errorInfo, Long retryTime) {
        if (idList.isEmpty()) {
            return 0;
        }
        List<Object> params = new ArrayList<>(idList);
        params.add(0, status);
        String sql = "update $table set status=? where id in (" + marks(idList.size()) + ")";
        return execute(config, sql, params, PreparedStatement::executeUpdate);
    }

    public static int insert(String vhost, IStoreDbConfig config, String queueRealName, byte[] msgData, long readTime) {
        String sql = "insert into $table (vhost, queue, status, msgdata, readtime) values (?, ?, ?, ?, ?)";
        List<Object> params = Arrays.asList(vhost, queueRealName, MessageStatus.READY.getDesc(), msgData, readTime);
        return execute(config, sql, params, PreparedStatement::executeUpdate);
    }

    private static String where(String vhost, String queueRealName, String[] statuses, List<Object> params) {
        params.add(vhost);
        params.add(queueRealName);
        params.addAll(Arrays.asList(statuses));
        return " where vhost=? and queue=? and status in (" + marks(statuses.length) + ")";
    }

    private static String marks(int count) {
        return String.join(",", Collections.nCopies(count, "?"));
    }

    private static <R> R execute(IStoreDbConfig config, String sql, List<Object> params, Work<R> work) {
        String table = config.getQueueMessageTable();
        // In this stub the store is an H2 in-memory database named after the current account;
        // DB_CLOSE_DELAY=-1 keeps it alive between connections, but all queued messages are lost
        // when the JVM ends.
        String url = "jdbc:h2:mem:pigeon_" + RequestContext.get().getAccountId() + ";DB_CLOSE_DELAY=-1";
        try (Connection connection = DriverManager.getConnection(url)) {
            connection.createStatement().execute("create table if not exists " + table
                    + " (id bigint auto_increment primary key, vhost varchar(255), queue varchar(255), status varchar(16), msgdata varbinary, readtime bigint)");
            PreparedStatement statement = connection.prepareStatement(sql.replace("$table", table));
            for (int i = 0; i < params.size(); i++) {
                statement.setObject(i + 1, params.get(i));
            }
            return work.run(statement);
        } catch (SQLException e) {
            throw new KDException(e, BosErrorCode.mqException, e.getMessage());
        }
    }
}
