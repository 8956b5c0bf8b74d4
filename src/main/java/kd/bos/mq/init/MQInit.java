/*
 * Starts the MQ layer from UsageConfig. init first loads per-queue appid overrides from a system
 * property and checks broker connectivity by publishing to a demo queue, exiting the process after
 * repeated failures. It then registers each region's queues with QueueManager and starts the
 * broadcast service. It sets up leader election for sequential queues, registers an app-group
 * listener and marks the layer initialised. deployConfig and sequentialQueueMap are filled early
 * in init and read later in it, while waitForMQFinishInit blocks other callers on the inited flag.
 */
package kd.bos.mq.init;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

import kd.bos.context.RequestContext;
import kd.bos.elect.ElectFactory;
import kd.bos.elect.Elector;
import kd.bos.elect.ElectorListener;
import kd.bos.instance.AppGroup;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.broadcast.BroadcastService;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.config.RegionDef;
import kd.bos.mq.config.UsageConfig;
import kd.bos.mq.rabbit.ChannelFactory;
import kd.bos.mq.rabbit.RabbitConsumer;
import kd.bos.mq.support.ConfigForInitConsumer;
import kd.bos.mq.support.Consumer;
import kd.bos.mq.support.ConsumerSupport;
import kd.bos.mq.support.QueueManager;
import kd.bos.mq.support.partition.QueueMetaManager;
import kd.bos.util.StringUtils;
import kd.bos.util.SystemProperties;

/**
 * MQ初始化时通过配置加载队列数据，启动相关组件。
 *
 */
public class MQInit {

	private static final Log logger = LogFactory.getLog("stdot");
	/**
	 * Set once init has finished everything except starting QueueMetaManager; waitForMQFinishInit
	 * polls it.
	 */
	private static final AtomicBoolean inited = new AtomicBoolean(false);

	/**
	 * Maps "region.queue" keys to an appid that overrides both the queue's and the region's appid
	 * in initRegion.
	 */
	private static final Map<String, String> deployConfig  = new HashMap<>(8);
	
	private static final String CHECK_CONNECTED = "check connected";
	private static final String MQ_CHECK_CONNECTION_ENABLE = "mq.check.connection.enable";
	private static final String DEMO_REGION = "demo";
	private static final String DEMO_QUEUE = "demo_queue";

	/**
	 * MQ服务初始化
	 */
	public static void init() {
		UsageConfig config = UsageConfig.get();
		if (config == null || config.getRegions() == null) {
			return; // 没有加载到mq配置时 直接返回
		}
		// The overrides must be loaded before initRegion reads them; checkConnected registers only
		// the demo queue it needs.
		initConfigQueueDeploy();
		checkConnected(config);

		for (RegionDef region : config.getRegions()) {
			try {
				// A failing region is logged and skipped, so the remaining regions still
				// initialise.
				initRegion(region);
			} catch (Exception t) {
				logger.error("init mq for region " + region + " error", t);
			}
		}
		
		BroadcastService.start();
		
		initSequentialQueueElect();
		
		AppGroup.registGroupListener(new MQAppGroupListener());
		
		inited.set(true);

		QueueMetaManager.startQueueMetaManage();

	}

	/**
	 * 使用消息队列之前，检查MQ是否正常，如果多次重试仍不正常，会将程序停掉
	 *
	 * @param config
	 */
	private static void checkConnected(UsageConfig config) {
		//isMC 为 true 时不进行检查
		String isMCString = SystemProperties.getWithEnv("isMC");
		if ("true".equalsIgnoreCase(isMCString)) {
			return;
		}

		initCheckConnectionQueue(config);
		
		RequestContext requestContextCurrent = RequestContext.get();
		try {
			//启动线程可以使用mq, 此处需要设置RequestContext, 创建一个临时的
			createTempMqRequestContext();

			String mqType = QueueManager.getMQType(DEMO_REGION);
			// The check runs unless the property is set to false, and only when the demo region
			// has a known MQ type other than pigeon; it is also skipped when consumers are not
			// initialised.
			boolean check = (Boolean.parseBoolean(System.getProperty(MQ_CHECK_CONNECTION_ENABLE, "true")) && 
					mqType!=null && !mqType.equals("pigeon"));
			if (check && !ConfigForInitConsumer.isNotInitConsumer()) {
				// Each failed attempt waits one second, so the default 30 retries give the broker
				// about 30 seconds before the process exits.
				int maxRetries = Integer.getInteger("mq.check.connection.max", 30);
				int retryCount = 0;
				boolean connected = false;

				while (retryCount < maxRetries && !connected) {
					MessagePublisher publisher = null;
					try {
						publisher = MQFactory.get().createSimplePublisher(DEMO_REGION, DEMO_QUEUE);
						publisher.publish(CHECK_CONNECTED);
						connected = true;
					} catch (Exception e) {
						LockSupport.parkNanos(1_000_000_000L);
						retryCount++;
						logger.error("MQ service connection failed {} times! Up to {} times will shutdown down：", retryCount, maxRetries, e);
					} finally {
						if(publisher!=null) {
							publisher.close();
						}
					}
				}

				if (!connected) {
					logger.error("MQ service checkConnected fail , will shutdown now.");
					LockSupport.parkNanos(2_000_000_000L);
					System.exit(-1);
				}
			}
		}finally {
			// Puts back whatever context was current before the temporary one was created.
			RequestContext.set(requestContextCurrent);
		}

	}

	private static void initCheckConnectionQueue(UsageConfig config) {
		for (RegionDef region : config.getRegions()) {
			if (DEMO_REGION.equals(region.getName())) {
				for (QueueDef queue : region.getQueues()) {
					if (DEMO_QUEUE.equals(queue.getName())) {
						// Only the first matching demo queue is registered, with the current-app
						// flag false.
						QueueManager.add(region.getName(), queue, false);
						break;
					}
				}
				break;
			}
		}
	}

	private static void createTempMqRequestContext() {

		RequestContext rc = RequestContext.create(true);
		rc.setUserAgent("MQ");
	}

	/**
	 * 等待MQ完成初始化
	 *
	 * @param region
	 */
	public static void waitForMQFinishInit(String region) {
		// The demo region never waits, because checkConnected publishes to it before inited is
		// set; other regions poll every 100 ms with no timeout.
		while (!DEMO_REGION.equals(region) && !inited.get()) {
			LockSupport.parkNanos(100_000_000L);
		}
	}

	static void initRegion(RegionDef region) {
		String name = region.getName();
		if (region.getQueues() == null) {
			return;
		}
		StringBuilder logStringBuilder = new StringBuilder();
		String regionAppid = region.getAppid();
		for (QueueDef queue : region.getQueues()) {
			try {
				String queueAppid = queue.getAppid();
				// Appid precedence is deployConfig override, then the queue's own appid, then the
				// region's: a region appid "a", no queue appid and a config entry "r.q=b" give
				// "b".
				if (queueAppid == null && regionAppid!=null) {
					queue.setAppid(regionAppid);
					queueAppid = regionAppid;
				}
				String value = deployConfig.get(name + "." + queue.getName());
				if (StringUtils.isNotEmpty(value)){
					queue.setAppid(value);
					queueAppid = value;
				}

				// A queue with no appid at all is treated as belonging to the current app.
				if (queueAppid!=null) {
					initQueue(name, queue, isNeedDeploy(queueAppid));
				}else{
					initQueue(name, queue, true);
				}
			} catch (Exception t) {
				// Per-queue errors are collected so each region produces a single error log entry.
				logStringBuilder.append(t.getMessage()).append(",").append("queue=").append(queue.getName()).append("\n");
			}
		}
		if(logStringBuilder.length() >0){
			logger.error("initRegion error,region="+region + ","+logStringBuilder);
		}
	}

	private static boolean isNeedDeploy(String appid) {
		return ConsumerSupport.isNeedDeploy(appid);
	}

	/**
	 * 将有序消息队列按appid归类,用于进行选举
	 */
	private static Map<String, Map<String, QueueDef>> sequentialQueueMap = new ConcurrentHashMap<>(1);

	/**
	 * Sequential queues of the current app are grouped by appid ("*" when absent) and then by
	 * region, so a later queue with the same appid and region replaces an earlier one.
	 */
	private static void initQueue(String region, QueueDef queueDef, boolean isCurrentApp) {
		QueueManager.add(region, queueDef, isCurrentApp);
		if (isCurrentApp && queueDef.isSequential()) {
			String appid = queueDef.getAppid();
			if(appid == null){
				appid = "*";
			}
			Map<String, QueueDef> sequentialAppQueue = sequentialQueueMap.computeIfAbsent(appid, k -> new HashMap<>(2));
			sequentialAppQueue.put(region, queueDef);
		}
	}

	private static void initSequentialQueueElect() {
		if (ConfigForInitConsumer.isNotInitConsumer()) {
			return;
		}

		// 有序消息队列使用选举机制
		if (!sequentialQueueMap.isEmpty()) {
			sequentialQueueMap.forEach((appid, sequentialQueueList) -> {
				if (isNeedDeploy(appid) && !sequentialQueueList.isEmpty()) {
					// One elector is created per appid, and its name carries the optional debug
					// tag so differently tagged instances elect separately.
					Elector elector = ElectFactory
							.getElector("SequentialQueueElect_" + appid + "_"
									+ System.getProperty("mq.debug.queue.tag", ""));
					elector.registerListener(new ElectorListener() {

						@Override
						public void notifyLostMaster() {
							// Losing mastership stops every sequential consumer in the group, so
							// only the master instance consumes these queues in order.
							sequentialQueueList.forEach((region,sequentialQueue) -> {
								Consumer consumer = QueueManager.getLazyInitConsumer(region, sequentialQueue.getName());
								consumer.$$stop();
							});
						}

						@Override
						public void notifyMaster() {
							sequentialQueueList.forEach((region,sequentialQueue) -> {
								Consumer consumer = QueueManager.getLazyInitConsumer(region, sequentialQueue.getName());
								if (consumer instanceof RabbitConsumer){
									RabbitConsumer rabbitConsumer=(RabbitConsumer) consumer;
									// A Rabbit consumer gets a new channel for its region when
									// ChannelFactory reports the old one needs rebuilding, before
									// the consumer is started.
									if(ChannelFactory.isChannelNeedReBuild(rabbitConsumer.getChannel())){
										rabbitConsumer.setChannel(ChannelFactory.getChannel(region));
									}
								}
								consumer.start();
							});
						}
					});
					elector.start();
				}
			});
		}
	}

	private static void initConfigQueueDeploy(){
		String config = System.getProperty("mq.consumer.deployAppIds.config");
		if (StringUtils.isNotEmpty(config)) {
			Properties prop = null;
			try {
				prop = new Properties();
				StringReader reader = new StringReader(config);
				prop.load(reader);
				// The property value is parsed as properties text, e.g. "r.q=app", and each key
				// becomes a deployConfig entry.
				Iterator<Map.Entry<Object, Object>> it = prop.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<Object, Object> next = it.next();
					String value = next.getValue().toString();
					String key = next.getKey().toString();
					deployConfig.putIfAbsent(key, value);
				}
			} catch (IOException e) {
				logger.error("load config error,config key: mq.consumer.deployAppIds.config", e);
			}
		}

	}


}
