/*
 * Builds and caches a PigeonInfo per server key from a JVM system property and also records its
 * vhost in a static field. getPigeonInfo creates each entry at most once under the class lock, and
 * getVhost triggers that load on first use.
 */
package kd.bos.mq.pigeon;

import java.io.StringReader;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class PigeonmqFactory {
	
	private static final Log LOGGER = LogFactory.getLog(PigeonmqFactory.class);

	private static final ConcurrentHashMap<String, PigeonInfo> pigeonInfoMap = new ConcurrentHashMap<String, PigeonInfo>();

	private static String vhost;

	/**
	 * The region is ignored: every region maps to the same key, so all callers share one cached
	 * PigeonInfo.
	 */
	public static String getRegionServerKey(String region) {
		return "mq.server";
	}

	public static PigeonInfo getPigeonInfo(String serverKey) {
		PigeonInfo pigeonInfo = pigeonInfoMap.get(serverKey);
		if (pigeonInfo != null) {
			return pigeonInfo;
		}
		// 双重检查
		synchronized (PigeonmqFactory.class) {
			// Re-checked under the lock so two threads that miss the cache at once don't both
			// create an entry. A failure is not cached, so the next call tries again.
			if (pigeonInfoMap.containsKey(serverKey)) {
				return pigeonInfoMap.get(serverKey);
			}

			try {
				pigeonInfo = createPigeonInfo(serverKey);
				pigeonInfoMap.put(serverKey, pigeonInfo);
				return pigeonInfo;
			} catch (Exception e) {
				LOGGER.error(e.getMessage(), e);
				throw new KDException(e, BosErrorCode.mqException, e.getMessage());
			}
		}
	}

	private static PigeonInfo createPigeonInfo(String serverKey) {
		// The value is parsed as properties text; for example, vhost=abc yields vhost abc. A
		// missing property throws outside the try, and getPigeonInfo wraps that exception again.
		String serverInfo = System.getProperty(serverKey);
		if (serverInfo == null) {
			LOGGER.error("pigeon server not config for " + serverKey);
			throw new KDException(BosErrorCode.mqException, "pigeon server not config for " + serverKey);
		}
		Properties prop = new Properties();
		StringReader reader = new StringReader(serverInfo);
		try {
			prop.load(reader);

			PigeonInfo pigeonInfo = new PigeonInfo();
			String vhostValue = Objects.requireNonNull(prop.getProperty("vhost"), "pigeon vhost can't be empty.");

			// 本地修改队列名称的标签
			String queueTag = System.getProperty("mq.debug.queue.tag");
			// A non-empty mq.debug.queue.tag replaces the configured vhost, though vhost must
			// still be present.
			if (StringUtils.isNotEmpty(queueTag)) {
				vhostValue = queueTag;
			}

			pigeonInfo.setVhost(vhostValue);
			vhost = vhostValue;
			return pigeonInfo;
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new KDException(e, BosErrorCode.mqException, e.getMessage());
		}
	}

	public static String getVhost() {
		if (vhost == null) {
			getPigeonInfo(PigeonmqFactory.getRegionServerKey(null));
		}
		return vhost;
	}
}
