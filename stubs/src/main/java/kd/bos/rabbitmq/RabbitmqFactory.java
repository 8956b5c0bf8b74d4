// Stands in for the platform's RabbitMQ connections: one amqp-client connection per server key, from that property's host, port, user, password and vhost.
package kd.bos.rabbitmq;

import java.io.StringReader;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class RabbitmqFactory {

    private static final Map<String, Connection> connections = new ConcurrentHashMap<>();

    public static synchronized Connection getConnection(String serverKey) {
        Connection connection = connections.get(serverKey);
        if (connection != null && connection.isOpen()) {
            return connection;
        }
        try {
            Properties prop = new Properties();
            prop.load(new StringReader(System.getProperty(serverKey, "")));
            ConnectionFactory factory = new ConnectionFactory();
            factory.setHost(prop.getProperty("host", "localhost"));
            factory.setPort(Integer.parseInt(prop.getProperty("port", "5672")));
            factory.setUsername(prop.getProperty("user", "guest"));
            factory.setPassword(prop.getProperty("password", "guest"));
            factory.setVirtualHost(prop.getProperty("vhost", "/"));
            connection = factory.newConnection(serverKey);
            connections.put(serverKey, connection);
            return connection;
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.mqException, e.getMessage());
        }
    }
}
