/*
 * Implements a Logback appender that formats each event with its pattern encoder and posts the
 * events in batches to a remote gatherer server over HTTP. Logging threads call append, which
 * numbers each event and offers it to a bounded queue. A daemon sender thread, started by start,
 * drains that queue into a batch and posts the batch as JSON. It keeps resending the same batch
 * until the server replies "ok". The setters must run before start, because start needs an encoder
 * and a server address, and the sender builds its URL once from the current values.
 */
package cn.teltatia.logatherer.clients.logback;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.LoggingEvent;
import ch.qos.logback.core.AppenderBase;
import ch.qos.logback.core.encoder.LayoutWrappingEncoder;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestTemplate;

public class HttpLogGatherer  extends AppenderBase<LoggingEvent>{
	private static final String SERVER_URL_TEMPLATE="http://%s/log?serviceName=%s&key=%s&hostName=%s";
	private static final String SEND_SUCCESS_MSG="ok";

	/**
	 * This limit counts message characters, not bytes, and a batch can overshoot it by one message
	 * because the check runs after each add.
	 */
	private static int maxSendMsgSize = 1000000;
	
	/**
	 * start adds each started instance here and stop removes it; getGatherers returns this live
	 * list itself.
	 */
	private static ArrayList<HttpLogGatherer> _gatherers = new ArrayList<>();
	
	private static boolean isStringEmpty(String str)
	{
		if((str==null)||(str.isEmpty()))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	private static void throwArgNull(String argName,Object arg) {
		if(arg==null) {
			throw new IllegalArgumentException("arg:"+argName+" cannot be null");
		}
	}
	
	private static void throwStringEmpty(String argName,String arg) {
		if(isStringEmpty(arg)) {
			throw new IllegalArgumentException("arg:"+argName+" cannot be empty");
		}
	}
	
	/**
	 * start prints this sample configuration when the encoder or the server address is missing.
	 */
	private static String configErrorMsg=""+
	"HttpLogGather config error in log config file eg.\n"+
	"    <appender name=\"gather2\" class=\"cn.teltatia.logatherer.clients.logback.HttpLogGatherer\">\n"+
	"        <encoder class=\"ch.qos.logback.classic.encoder.PatternLayoutEncoder\">\n"+
	"            <pattern>%d{yyyy-MM-dd HH:mm:ss.SSS} [%thread]-[%-5level]-[%logger{50}] - %msg%n</pattern>\n"+
	"        </encoder>\n"+
	"        <serverAddress>localhost:9001</serverAddress>\n"+
	"        <serviceName>nnn-xxx-service</serviceName>\n"+
	"        <serverPassword>1234567</serverPassword>\n"+
	"    </appender>";
	
	public static List<HttpLogGatherer> getGatherers()
	{
		return _gatherers;
	}
	
	/**
	 * This queue is shared by the logging threads and the sender thread. Because entries go in
	 * with offer, a full queue drops the entry instead of blocking the caller.
	 */
	ArrayBlockingQueue<LoggerEntity> queueLog = new ArrayBlockingQueue<>(3000);
	private String serviceName="default-service";
	private String hostName=null;
	private String serverPassword="123456";
	/**
	 * This flag is true while a run of dropped entries is in progress, and lostLogStartIndex holds
	 * the index of the first dropped entry.
	 */
	private boolean queueFailed = false;
	private long logIndex=0;
	private long lostLogStartIndex=0;
	
	private String serverAddr = null;
	
	private LayoutWrappingEncoder<ILoggingEvent> encoder;
	
	private LogSender currentSender=null;
	private Thread thdSender=null;

	public void setServerAddress(String addr) {
		this.serverAddr=addr;
	}
	
	public String getServerAddress(){
		return this.serverAddr;
	}
	
	public LayoutWrappingEncoder<ILoggingEvent> getEncoder()
	{
		return this.encoder;
	}
	
	public void setEncoder(PatternLayoutEncoder encoder){
		this.encoder=encoder;
	}
	
	public void setServiceName(String serName) {
		this.serviceName=serName;
	}
	public void setServerPassword(String pwd) {
		this.serverPassword=pwd;
	}
	
	private void logWarn(String msg) {
		System.out.println("HttpLogGatherer [warn]:"+msg);
	}
	private void logInfo(String msg) {
		System.out.println("HttpLogGatherer [info]:"+msg);
	}
	
	/**
	 * Without both an encoder and a server address, start only warns and leaves the appender
	 * stopped, so Logback never calls append.
	 */
	public void start() {
		if(isStarted()) {
			return;
		}
		logInfo("start config HttpLogGatherer...");
		
		if((this.encoder!=null)&&(this.serverAddr!=null))
		{
			try {
					// The charset is set before the encoder starts so that append decodes the
					// encoded bytes as UTF-8.
					encoder.setCharset(StandardCharsets.UTF_8);
					encoder.start();
					
				try {
					// The host name must be set before the sender thread starts, because run
					// formats it into the URL.
					this.hostName = InetAddress.getLocalHost().getHostName();
				} catch (UnknownHostException e) {
					this.hostName = "unknown host";
				}
				
				_gatherers.add(this);
				currentSender = new LogSender(this);
				thdSender = new Thread(currentSender);
				thdSender.setDaemon(true);
				thdSender.start();
			}
			catch(Exception e)
			{
				System.out.println("error while starting HttpLogGatherer:"+e.getMessage());
				// Returning here skips super.start, so the appender stays unstarted.
				return;
			}
			
			super.start();
		}
		else
		{
			logWarn("config error: eg."+configErrorMsg);
		}
	}
	
	public void stop() {
		if(!isStarted()) {
			return;
		}
		if(currentSender!=null) {
			// This call blocks until the send loop has exited.
			currentSender.stop();
		}
		_gatherers.remove(this);
		super.stop();
	}

	
	/**
	 * The method is synchronized so the drop-tracking fields change consistently across logging
	 * threads. For example, if entries 10 to 14 are rejected and entry 15 is accepted, the warning
	 * reports 15-10 = 5 lost messages.
	 */
	private synchronized void enqueue(LoggerEntity msgEntity){
		
		if((msgEntity==null)||(isStringEmpty(msgEntity.msg))) {
			return;
		}
		
		boolean success = queueLog.offer(msgEntity);
		if(!success&&!queueFailed) {
			queueFailed=true;
			this.lostLogStartIndex = msgEntity.logIndex;
			this.logWarn("HttpLogGatherer:log message will be lost since buffer is full");
		}else if(success&&queueFailed){
			queueFailed=false;
			this.logWarn("HttpLogGatherer:lost "+(msgEntity.logIndex-this.lostLogStartIndex)+" log messages!");
		}
	}
	
	protected void append(LoggingEvent logEvent) {
		byte[] bts = encoder.encode(logEvent);
		String msg = new String(bts,encoder.getCharset());
		if(msg==null) {
			msg = logEvent.getFormattedMessage();
		}
		LoggerEntity entity = new LoggerEntity();
		entity.logTime = logEvent.getTimeStamp();
		entity.level=getLogLevel(logEvent);
		entity.msg=msg;
		// Each event gets the next index. The index feeds the lost-message count and the
		// lastLogIndex chain.
		entity.logIndex=logIndex++;
		entity.threadId=(int)Thread.currentThread().getId();
		entity.loggerName=logEvent.getLoggerName();
		this.enqueue(entity);
	}

	private class LoggerEntity{
		public String msg;
		public byte level;
		public long logTime;
		public int threadId;
		public String loggerName;
		public long logIndex;
		//前一条日志的日志ID(LogIndex)
		public long lastLogIndex;
	}
	
	/**
	 * Levels map to 0 to 5, from ALL up to ERROR. OFF and any other level fall back to 0, the same
	 * as ALL.
	 */
	private byte getLogLevel(LoggingEvent evt) {
		Level lvl = evt.getLevel();
		if(lvl==Level.ALL) {
			return 0;
		}else if(lvl==Level.TRACE) {
			return 1;
		}else if(lvl==Level.DEBUG) {
			return 2;
		}else if(lvl==Level.INFO) {
			return 3;
		}else if(lvl==Level.WARN) {
			return 4;
		}else if(lvl==Level.ERROR) {
			return 5;
		}else {
			return 0;
		}
	}
	
	private class LogSender implements Runnable
	{
		private HttpLogGatherer gatherer;
		private long lastSendIndex=0;
		
		private String urlTemplate = SERVER_URL_TEMPLATE;
		private String url = null;
		/**
		 * These flags are volatile because stop reads and writes them from another thread while
		 * the send loop runs.
		 */
		private volatile boolean allowRunning=true;
		private volatile boolean isRunning=false;
		
		private LogSender(HttpLogGatherer appender) {
			gatherer= appender;
		}
		
		/**
		 * This is the current batch. After a failed send it is kept unchanged so that the same
		 * entries are resent.
		 */
		private List<LoggerEntity> logsToSend = new ArrayList<LoggerEntity>();
		
		/**
		 * A new batch is fetched only after a successful send or when the batch is empty;
		 * otherwise the previous batch is sent again. Exceptions are swallowed so the loop keeps
		 * running.
		 */
		private void endlessSend() {
			boolean lastSendSuccess=false;
			while(this.allowRunning) {
				try {
					if(lastSendSuccess||logsToSend.size()==0) {
						getLogs();
					}
					lastSendSuccess=false;
					lastSendSuccess = sendLogToRemote();
				}catch(Exception ex){
					
				}
			}
			this.isRunning=false;
		}
		
		/**
		 * The method clears allowRunning, then polls every 1 ms until endlessSend marks itself no
		 * longer running.
		 */
		private void stop() {
			this.allowRunning=false;
			while(this.isRunning) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Collects a batch from the queue until it is drained or the size limit is exceeded
		private void getLogs() {
			this.logsToSend.clear();
			long msgSize = 0;
			while(true) {
				try {
					// Each poll waits at most one second, so an idle queue yields an empty batch
					// and control returns to the send loop.
					LoggerEntity entity = gatherer.queueLog.poll(1,TimeUnit.SECONDS);

					if(entity==null) {
						return;
					}
					logsToSend.add(entity);
					msgSize+=entity.msg.length();
					
					// Collection stops once the size limit is passed or the queue is momentarily
					// empty. For example, three queued messages of 400000 characters each reach
					// 1200000 after the third, so that batch holds three entries.
					if((msgSize>HttpLogGatherer.maxSendMsgSize)||(gatherer.queueLog.size()==0)) {
						break;
					}
				}
				catch(InterruptedException ie) {
					
				}
			}
			
			// This chains each entry to its predecessor. If the last successful batch ended at
			// index 41 and entries 42 and 43 follow, their lastLogIndex values are 41 and 42. If
			// 42 to 44 were dropped, entry 45 would still carry 41.
			if(logsToSend.size()>0) {
				logsToSend.get(0).lastLogIndex=this.lastSendIndex;
				for(int i=1;i<logsToSend.size();i++) {
					logsToSend.get(i).lastLogIndex=logsToSend.get(i-1).logIndex;
				}
			}
		}
		
		private boolean sendLogToRemote() {
			// An empty batch counts as a success, so the next loop pass fetches a fresh batch.
			if(logsToSend.size()==0) {
				return true;
			}
			boolean sendSuccess=false;
			RestTemplate rt = new RestTemplate();
			try {
				HttpHeaders httpHeadersObj = new HttpHeaders();
				httpHeadersObj.setContentType(MediaType.APPLICATION_JSON);
				
				HttpEntity<List<LoggerEntity>> reqParam = new HttpEntity<>(logsToSend,httpHeadersObj);
				String retMsg= rt.postForObject(this.url,reqParam,String.class);
				// A send succeeds only when the response body is exactly "ok".
				if(!SEND_SUCCESS_MSG.equals(retMsg)) {
					sendSuccess = false;
					logWarn("HttpLogGatherer:send msg to gatherer server failed:"+retMsg);
				}
				else {
					sendSuccess = true;
				}
			}
			catch(Exception ex) {
				sendSuccess = false;
				logWarn("send log to remote error:"+ex.toString());
			}
			
			if(!sendSuccess) {
				try {
					// After a failure the thread waits up to 1000 × 10 ms, or 10 s, and stops
					// waiting early once stop clears allowRunning.
					for(int i=0;(i<1000)&&this.allowRunning;i++) {
						Thread.sleep(10);
					}
				}
				catch(InterruptedException ex) {
					
				}
			}
			else {
				// The last index of the batch is recorded so that the first entry of the next
				// batch can point back to it.
				lastSendIndex=logsToSend.get(logsToSend.size()-1).logIndex;
			}
			return sendSuccess;
		}
		
		@Override
		public void run() {
			try {
				// The URL is built once when the thread starts, so later setter calls do not
				// change it. The password goes in the query string, and only a masked copy is
				// printed.
				this.url = String.format(urlTemplate,gatherer.serverAddr,gatherer.serviceName,gatherer.serverPassword,gatherer.hostName);
				this.isRunning=true;
				String maskedUrl = String.format(urlTemplate,gatherer.serverAddr,gatherer.serviceName,"***",gatherer.hostName);
				logInfo("start running HttpLogGatherer with serverUrl "+maskedUrl);
				endlessSend();
			} catch (Exception ex) {
				System.out.println("failed to init send thread：" + ex.getMessage());
			}
		}
	}
}
