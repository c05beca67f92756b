/*
 * Implements a Log4j2 appender that formats each log event, stamps it with a running index and a
 * numeric level, and puts it in a bounded in-memory queue. A daemon sender thread, started by the
 * constructor, drains that queue in batches and posts each batch to an HTTP endpoint whose query
 * string carries the service name, key and host name. The queue is the only data the logging
 * threads and the sender thread share. Entries in a batch are chained through lastLogIndex back to
 * the last batch the server accepted. A failed post is retried with the same batch after a
 * ten-second pause.
 */
package cn.teltatia.log.gatherer.clients.log4j2;

import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.springframework.web.client.RestTemplate;

@Plugin(name = "HttpLogGatherer", category = "Core", elementType = "appender", printObject = true)
public class HttpLogGatherer extends AbstractAppender {

	private static final String KEY_PWD = "serverPassword";
	private final static String SERVER_URL_TEMPLATE = "?serviceName=%s&key=%s&hostName=%s";
	private static final String SEND_SUCCESS_MSG = "ok";
	/**
	 * Soft cap on the summed msg lengths of one batch; the batch closes only after the total
	 * passes it, so a batch can exceed it by one message.
	 */
	private static int maxSendMsgSize = 1000000;

	/**
	 * Every constructed appender is appended here by the constructor and exposed through
	 * getGatherers; nothing shown removes entries.
	 */
	private static ArrayList<HttpLogGatherer> _gatherers = new ArrayList<>();

	private static boolean isStringEmpty(String str) {
		if (str == null || str.isEmpty())
			return true;
		else
			return false;
	}

	private static void throwArgNull(String argName, Object arg) {
		if (arg == null) {
			throw new IllegalArgumentException("arg:" + argName
					+ " cannot be null");
		}
	}

	private static void throwStringEmpty(String argName, String arg) {
		if (isStringEmpty(arg)) {
			throw new IllegalArgumentException("arg:" + argName
					+ " cannot be empty");
		}
	}

	private static String configErrorMsg = "HttpLogGather config error in log config file eg.\n"
			+ "        <HttpLogGatherer name=\"logGatherer\"\n"
			+ "                         serviceName=\"testService\"\n"
			+ "                         serverUrl=\"http://localhost:8080/log\" >\n"
			+ "            <Property name=\"serverPassword\" value=\"123456\" />\n"
			+ "            <PatternLayout pattern=\"%d{yyyy-MM-dd HH:mm:ss} %5p [%t] %m%n\"/>\n"
			+ "            <ThresholdFilter level=\"info\" />\n"
			+ "        </HttpLogGatherer>";

	public static List<HttpLogGatherer> getGatherers() {
		return _gatherers;
	}

	/**
	 * One queued log record; its public fields form the elements of the list posted as the request
	 * body.
	 */
	private class LoggerEntity {
		public String msg;
		public byte level;
		public long logTime;
		public int threadId;
		public String loggerName;
		public long logIndex;
		/**
		 * Index of the entry sent just before this one, which lets the server spot gaps left by
		 * dropped entries.
		 */
		public long lastLogIndex;
	}

	private class LogSender implements Runnable {
		private HttpLogGatherer gatherer;
		private long lastSendIndex = 0;
		private String urlTemplate = SERVER_URL_TEMPLATE;
		private String url = null;

		private LogSender(HttpLogGatherer appender) {
			gatherer = appender;
		}

		private List<LoggerEntity> logsToSend = new ArrayList<>();

		/**
		 * A new batch is fetched only after a successful send or when the batch is empty;
		 * otherwise the same batch is sent again, so entries are not lost on server failure.
		 */
		void endlessSend() {
			boolean lastSendSuccess = false;
			for (;;) {
				try {
					if (lastSendSuccess || logsToSend.size() == 0)
						getLogs();
					// Reset before the call so that an exception thrown inside the send leaves it
					// false and the batch is retried.
					lastSendSuccess = false;
					lastSendSuccess = sendLogToRemote();
				} catch (Exception ex) {

				}
			}
		}

		/**
		 * take blocks until at least one entry arrives, then entries are added while the running
		 * total stays within the cap and more are queued. With a cap of 1000000 and entries of
		 * 600000 and 500000 characters, the total is 600000 after the first (loop continues), then
		 * 1100000 (loop stops), so both are sent together.
		 */
		private void getLogs() {
			logsToSend.clear();
			long msgSize = 0;
			do {
				try {
					LoggerEntity entity = gatherer.queueLog.take();
					logsToSend.add(entity);
					msgSize += entity.msg.length();
					if (msgSize <= maxSendMsgSize && gatherer.queueLog.size() != 0)
						continue;
					break;
				} catch (InterruptedException e) {
				}
			} while (true);

			// Batch indexes 5, 6, 7 after a last accepted index of 4 get lastLogIndex values 4, 5,
			// 6.
			if (logsToSend.size() > 0) {
				logsToSend.get(0).lastLogIndex = lastSendIndex;
				for (int i = 1; i < logsToSend.size(); i++) {
					logsToSend.get(i).lastLogIndex = logsToSend.get(i - 1).logIndex;
				}
			}
		}

		/**
		 * Success means the response body equals "ok"; any other body or any exception counts as
		 * failure and pauses the thread.
		 */
		private boolean sendLogToRemote() {
			if (logsToSend.size() == 0)
				return true;
			boolean sendSuccess = false;
			RestTemplate rt = new RestTemplate();
			try {
				String retMsg = rt.postForObject(this.url, logsToSend, String.class);
				if (!SEND_SUCCESS_MSG.equals(retMsg)) {
					sendSuccess = false;
					LOGGER.warn("HttpLogGatherer:"
							+ "send msg to gatherer server failed:" + retMsg);
				} else {
					sendSuccess = true;
				}
			} catch (Exception ex) {
				sendSuccess = false;
			}
			if (!sendSuccess) {
				// if failed, wait 10 seconds.
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
				}
			} else {
				// lastSendIndex advances only on success, so a retried batch keeps the same chain
				// start.
				lastSendIndex = logsToSend.get(logsToSend.size() - 1).logIndex;
			}
			return sendSuccess;
		}

		public void run() {
			this.url = String.format(this.urlTemplate, this.gatherer.serviceName,
					this.gatherer.serverPassword, this.gatherer.hostName);
			if (this.gatherer.httpServerUrl.endsWith("/"))
				this.url = this.gatherer.httpServerUrl + this.url;
			else
				this.url = this.gatherer.httpServerUrl + "/" + this.url;
			endlessSend();
		}
	}

	/**
	 * Capacity 3000; producers use offer and never block, the sender uses take and blocks.
	 */
	ArrayBlockingQueue<LoggerEntity> queueLog = new ArrayBlockingQueue<LoggerEntity>(3000);

	private String serviceName = "default";
	private String hostName = null;
	private String serverPassword = "123456";
	private String httpServerUrl = null;
	/**
	 * queueFailed and lostLogStartIndex track a run of consecutive rejected offers so that only
	 * one warning is logged at its start and one at its end.
	 */
	private boolean queueFailed = false;
	private long logIndex = 0;
	private long lostLogStartIndex = 0;

	Thread thdSender = null;

	/**
	 * All fields the sender reads are set before the thread is started, so the thread sees them
	 * once it runs.
	 */
	protected HttpLogGatherer(String loggerName, String serviceName,
			String serverUrl, Filter filter, Layout<? extends Serializable> layout,
			boolean ignoreExceptions, Property[] properties) {
		super(loggerName, filter, layout, ignoreExceptions, properties);
		throwStringEmpty("serviceName", serviceName);
		throwStringEmpty("serverUrl", serverUrl);
		this.serviceName = serviceName;
		this.httpServerUrl = serverUrl;
		String pwd = getPropertyVal(properties, KEY_PWD);
		if (!isStringEmpty(pwd))
			this.serverPassword = pwd;
		try {
			this.hostName = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			this.hostName = "unknown host";
		}
		_gatherers.add(this);
		LogSender sender = new LogSender(this);
		thdSender = new Thread(sender);
		// Daemon, so the endless sender loop does not keep the JVM alive.
		thdSender.setDaemon(true);
		thdSender.start();
	}

	private void logWarn(String msg) {
		LOGGER.warn("HttpLogGatherer:" + msg);
	}

	private String getPropertyVal(Property[] properties, String key) {
		if (properties == null || properties.length == 0) {
			return null;
		}
		if (isStringEmpty(key)) {
			return null;
		}
		Property property = null;
		for (int i = 0; i < properties.length; i++) {
			property = properties[i];
			if (property != null && key.equals(property.getName())) {
				return property.getValue();
			}
		}
		return null;
	}

	/**
	 * Empty messages are skipped after append has already used an index, leaving a gap in the
	 * sequence. If entries 10 to 14 are rejected and 15 is accepted, the warning reports 15 - 10 =
	 * 5 lost.
	 */
	private synchronized void enqueue(LoggerEntity msgEntity) {
		if (msgEntity == null) {
			return;
		}
		if (isStringEmpty(msgEntity.msg)) {
			return;
		}
		boolean success = this.queueLog.offer(msgEntity);
		if (!success && !queueFailed) {
			queueFailed = true;
			lostLogStartIndex = msgEntity.logIndex;
			logWarn("HttpLogGatherer:log message will be lost since buffer is full");
		} else if (success && queueFailed) {
			queueFailed = false;
			logWarn("HttpLogGatherer:lost "
					+ (msgEntity.logIndex - lostLogStartIndex)
					+ " log messages!");
		}
	}

	/**
	 * Synchronized so logIndex increments and queue offers happen in the same order, giving queued
	 * entries increasing indexes.
	 */
	public synchronized void append(LogEvent logEvent) {
		String msg = null;
		if (this.getLayout() != null) {
			msg = this.getLayout().toSerializable(logEvent).toString();
		} else {
			msg = logEvent.getMessage().getFormattedMessage();
		}
		if (msg == null)
			return;
		LoggerEntity entity = new LoggerEntity();
		entity.logTime = logEvent.getTimeMillis();
		entity.level = getLogLevel(logEvent);
		entity.msg = msg;
		entity.logIndex = this.logIndex++;
		// The long thread id is narrowed to int.
		entity.threadId = (int) logEvent.getThreadId();
		entity.loggerName = logEvent.getLoggerName();
		this.enqueue(entity);
	}

	/**
	 * Levels are matched by identity with the standard constants; OFF and custom levels fall
	 * through to 0, the same code as ALL.
	 */
	private byte getLogLevel(LogEvent evt) {
		Level lvl = evt.getLevel();
		if (lvl == Level.ALL)
			return 0;
		if (lvl == Level.TRACE)
			return 1;
		if (lvl == Level.DEBUG)
			return 2;
		if (lvl == Level.INFO)
			return 3;
		if (lvl == Level.WARN)
			return 4;
		if (lvl == Level.ERROR)
			return 5;
		if (lvl == Level.FATAL)
			return 6;
		return 0;
	}

	/**
	 * Returns null after logging a sample configuration when name, serviceName or serverUrl is
	 * missing or empty; otherwise supplies a default pattern layout and always passes
	 * ignoreExceptions as true.
	 */
	@PluginFactory
	public static HttpLogGatherer createAppender(
			@PluginAttribute("name") String name,
			@PluginAttribute("serviceName") String serviceName,
			@PluginAttribute("serverUrl") String serverUrl,
			@PluginElement("Filter") Filter filter,
			@PluginElement("Layout") Layout<? extends Serializable> layout,
			@PluginElement("Property") Property[] properties) {

		if (name == null || name.isEmpty() || serviceName == null
				|| serviceName.isEmpty() || serverUrl == null || serverUrl.isEmpty()) {
			LOGGER.error(configErrorMsg);
			return null;
		}
		if (layout == null) {
			layout = PatternLayout.createDefaultLayout();
		}
		String msg = String
				.format("HttpLogGather processId=%s, serviceName=%s,serverUrl=%s",
						ManagementFactory.getRuntimeMXBean().getName(),
						serviceName, serverUrl);
		LOGGER.info(msg);
		return new HttpLogGatherer(name, serviceName, serverUrl, filter, layout,
				true, properties);
	}
}
