/*
 * Forwards log4j2 events to a remote HTTP log server in batches, using a background thread so that
 * logging calls never wait on the network. Each appended event is formatted, numbered and placed
 * in a bounded in-memory queue, and a daemon sender thread drains that queue into batches. Each
 * batch is posted as JSON to a URL built from the configured server address, service name,
 * password and local host name. A batch is retried every ten seconds until the server answers with
 * the expected reply, and only then is the next batch taken from the queue. Log4j creates the
 * appender through the plugin factory, which checks the configuration first.
 */
package cn.teltatia.logatherer.clients.log4j2;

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
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestTemplate;

/**
 * Registered as a log4j2 Core appender, so the configuration element name HttpLogGatherer resolves
 * to this class.
 */
@Plugin(name = "HttpLogGatherer", category = "Core", elementType = "appender", printObject = true)
public class HttpLogGatherer extends AbstractAppender {

    private static boolean isStringEmpty(String str){
        if (str == null || str.isEmpty()){
            return true;
        } else {
            return false;
        }
    }

    private static void throwArgNull(String argName,Object arg){
        if (arg == null){
            throw new IllegalArgumentException("arg:" + argName + " cannot be null");
        }
    }

    private static void throwStringEmpty(String argName, String arg){
        if (isStringEmpty(arg)){
            throw new IllegalArgumentException("arg:" + argName + " cannot be empty");
        }
    }

    /**
     * Logged by the factory when a required attribute is missing, to show the expected
     * configuration shape.
     */
    private static String configErrorMsg = "HttpLogGather config error in log config file eg.\n" +
            "        <HttpLogGatherer name=\"logGatherer\"\n" +
            "                         serviceName=\"testService\"\n" +
            "                         serverAddr=\"localhost:8080\" >\n" +
            "            <Property name=\"serverPassword\" value=\"123456\" />\n" +
            "            <PatternLayout pattern=\"%d{yyyy-MM-dd HH:mm:ss} %5p [%t] %m%n\"/>\n" +
            "            <ThresholdFilter level=\"info\" />\n" +
            "        </HttpLogGatherer>";

    private String serviceName = "default";
    private String hostName = null;
    private String serverPassword = "123456";
    /**
     * True from the first rejected offer until the next accepted one, so each run of drops gives
     * one warning at its start and one at its end.
     */
    private boolean queueFailed = false;
    /**
     * Sequence number given to each appended event, starting at 0; read and advanced only inside
     * the synchronized append.
     */
    private long logIndex = 0;

    /**
     * Index of the first event dropped in the current run of drops. For example, a failed offer at
     * index 10 followed by a successful one at 15 reports 15 - 10 = 5 lost messages.
     */
    private long lostLogStartIndex = 0;

    /**
     * Shared between appending threads (producers) and the sender thread (consumer); once it holds
     * 3000 entries, new events are dropped rather than blocking the caller.
     */
    ArrayBlockingQueue<LoggerEntity> queueLog = new ArrayBlockingQueue<LoggerEntity>(3_000);

    private static final String KEY_PWD = "serverPassword";

    private String serverAddr = "localhost:9001";
    /**
     * Filled in order with server address, service name, password and host name.
     */
    private static final String SERVER_URL_TEMPLATE = "http://%s/log?serviceName=%s&key=%s&hostName=%s";
    private static final String SEND_SUCCESS_MSG = "ok";
    /**
     * Batch size limit counted in characters of message text, not bytes.
     */
    private static int maxSendMsgSize = 1000000;

    private LogSender currentSender = null;

    /**
     * Every constructed appender is added here and nothing in this class removes it.
     */
    private static ArrayList<HttpLogGatherer> _gatherers = new ArrayList<>();

    public static List<HttpLogGatherer> getGatherers(){
        return _gatherers;
    }

    private Thread thdSender = null;

    /**
     * Checks the arguments, takes the password from a nested Property if one is set, records the
     * host name, then starts the sender thread, so the instance is sending as soon as construction
     * ends.
     */
    protected HttpLogGatherer(final String loggerName, String serviceName,
                              final String serveraddr, final Filter filter, final Layout<? extends Serializable> layout,
                              final boolean ignoreExceptions, final Property[] properties) {
        super(loggerName, filter, layout, ignoreExceptions, properties);
        throwStringEmpty("serviceName", serviceName);
        throwStringEmpty("serverUrl", serveraddr);

        this.serviceName = serviceName;
        serverAddr = serveraddr;
        // With no serverPassword property, or an empty one, the field default stays in place.
        String pwd = getPropertyVal(properties, KEY_PWD);
        if (!isStringEmpty(pwd)){
            serverPassword = pwd;
        }
        // The host name goes into the request URL, so a lookup failure falls back to a fixed label
        // instead of failing construction.
        try {
            hostName = InetAddress.getLocalHost().getHostName();
        }
        catch (UnknownHostException e){
            hostName = "unknown host";
        }
        _gatherers.add(this);

        currentSender = new LogSender(this);

        thdSender = new Thread(currentSender);
        // Daemon, so the endless send loop does not keep the JVM alive at shutdown.
        thdSender.setDaemon(true);
        thdSender.start();
    }

    private void logWarn(String msg){
        LOGGER.warn("HttpLogGatherer:" + msg);
    }

    /**
     * Returns the value of the first non-null property whose name equals the key, or null when the
     * array is null or empty, the key is empty, or no name matches.
     */
    private String getPropertyVal(Property[] properties, String key){
        if (properties == null || properties.length == 0){
            return null;
        }

        if (isStringEmpty(key)){
            return null;
        }
        Property property = null;
        for (int i = 0; i < properties.length; i++){
            property = properties[i];
            if (property == null) {
                continue;
            }
            if (key.equals(property.getName())){
                return property.getValue();
            }
        }
        return null;
    }

    /**
     * Entries with null or empty text are silently skipped, and they do not start or end a run of
     * drops.
     */
    private synchronized  void enqueue(LoggerEntity msgEntity){
        if (msgEntity == null || isStringEmpty(msgEntity.msg)) {
            return ;
        }
        // offer is used instead of put, so a full queue costs the entry, not a blocked caller.
        boolean success = queueLog.offer(msgEntity);
        if (!success && !queueFailed) {
            queueFailed = true;
            lostLogStartIndex = msgEntity.logIndex;
            logWarn("HttpLogGatherer:log message will be lost since buffer is full");
        } else if (success && queueFailed){
            queueFailed = false;
            logWarn("HttpLogGatherer:lost " + (msgEntity.logIndex - lostLogStartIndex) + " log messages!");
        }
    }

    /**
     * Uses the layout's serialized form when a layout is set, otherwise the plain formatted
     * message; the factory always supplies a layout.
     */
    public synchronized void append(LogEvent logEvent) {
        String msg = null;
        if (getLayout() != null) {
            msg = getLayout().toSerializable(logEvent).toString();
        } else {
            msg = logEvent.getMessage().getFormattedMessage();
        }
        if (msg == null){
            return ;
        }
        LoggerEntity entity = new LoggerEntity();
        entity.logTime = logEvent.getTimeMillis() ;
        entity.level = getLogLevel(logEvent);
        entity.msg = msg;
        // Indices are assigned before enqueueing, so dropped events leave gaps in the sequence the
        // server receives.
        entity.logIndex = logIndex++;
        entity.threadId = (int)logEvent.getThreadId();
        entity.loggerName = logEvent.getLoggerName();
        enqueue(entity);
    }

    /**
     * Maps the standard levels to 0 (ALL) through 6 (FATAL); any other level, such as OFF or a
     * custom one, becomes 0.
     */
    private byte getLogLevel(LogEvent evt){
        Level lvl = evt.getLevel();
        if (lvl == Level.ALL){
            return 0;
        } else if (lvl == Level.TRACE){
            return 1;
        } else if (lvl == Level.DEBUG){
            return 2;
        } else if (lvl == Level.INFO){
            return 3;
        } else if (lvl == Level.WARN){
            return 4;
        } else if (lvl == Level.ERROR){
            return 5;
        } else if (lvl == Level.FATAL){
            return 6;
        } else  {
            return 0;
        }
    }

    /**
     * One queued event, serialized as a JSON object in the posted list.
     */
    private class LoggerEntity {
        public String  msg = null;
        public byte    level;
        public long    logTime;
        public int     threadId;
        public String  loggerName;
        public long logIndex;
        /**
         * Index of the event sent just before this one, letting the receiver spot gaps; set by the
         * sender, not by append.
         */
        public long lastLogIndex;
    }
    /**
     * Runs on its own thread; logsToSend, lastSendIndex and url are used only by that thread.
     */
    private class LogSender implements Runnable {

        private HttpLogGatherer gatherer;
        private long lastSendIndex = 0;
        private String urlTemplate = HttpLogGatherer.SERVER_URL_TEMPLATE;
        private String url = null;

        private LogSender(HttpLogGatherer appender){
            gatherer = appender;
        }
        private List<LoggerEntity> logsToSend = new ArrayList<>();

        void endlessSend(){
            boolean lastSendSuccess = false;
            while (true){
                try{
                    // A new batch is taken only after a successful send or when there is none;
                    // after a failure the same list is sent again.
                    if (lastSendSuccess || logsToSend.size() == 0){
                        getLogs();
                    }
                    // Reset before the call, so an exception thrown from it counts as a failure
                    // and the batch is retried.
                    lastSendSuccess =false;
                    lastSendSuccess = sendLogToRemote();
                }
                catch (Exception x){

                }
            }
        }

        /**
         * Blocks until at least one entry exists, then keeps taking while the queue is non-empty
         * and the text total is within the limit.
         */
        private void getLogs(){
            logsToSend.clear();
            long msgSize = 0;
            do{
                LoggerEntity entity = null;
                // keep waiting for an entry when interrupted
                while (entity == null) {
                    try {
                        entity = gatherer.queueLog.take();
                    } catch (InterruptedException e) {
                    }
                }
                logsToSend.add(entity);
                msgSize += entity.msg.length();
                // The check comes after adding, so a batch can go over the limit by one message,
                // and a single oversized message is still sent.
                if ((msgSize > maxSendMsgSize)){
                    break;
                }
            } while (gatherer.queueLog.size() != 0);

            // Chains lastLogIndex through the batch. With lastSendIndex 4 and indices 5, 6, 7, the
            // values become 4, 5, 6.
            if (logsToSend.size() > 0){
                logsToSend.get(0).lastLogIndex = lastSendIndex;
                for (int i = 1; i < logsToSend.size(); i++){
                    logsToSend.get(i).lastLogIndex = logsToSend.get(i - 1).logIndex;
                }
            }
        }

        private boolean sendLogToRemote(){
            // An empty batch counts as success, so the loop goes back to waiting for entries.
            if (logsToSend.size() == 0){
                return true;
            }
            boolean sendSuccess = false;
            RestTemplate restTemplate = new RestTemplate();
            try {
                HttpHeaders httpHeadersObj = new HttpHeaders();
                httpHeadersObj.setContentType(MediaType.APPLICATION_JSON);
                HttpEntity<List<LoggerEntity>> reqParam = new HttpEntity<List<LoggerEntity>>(logsToSend, httpHeadersObj);
                // Success means the response body is exactly "ok"; any other body, or any
                // exception, counts as a failure.
                String retMsg = restTemplate.postForObject(url, reqParam, String.class);
                if (!SEND_SUCCESS_MSG.equals(retMsg)){
                    sendSuccess = false;
                    LOGGER.warn("HttpLogGatherer:send msg to gatherer server failed:" + retMsg);
                }
                else {
                    sendSuccess = true;
                }

            }
            catch (Exception ex){
                sendSuccess = false;
                LOGGER.warn("HttpLogGatherer:send log to remote error:" + ex.toString());

            }
            // The ten-second pause limits how fast a failing server is retried.
            if (!sendSuccess){
                try {
                    Thread.sleep(10 * 1000);
                } catch (InterruptedException e) {

                }
            }
            else {
                // Recorded only on success, so the next batch's first lastLogIndex points at the
                // last event the server accepted.
                lastSendIndex = logsToSend.get(logsToSend.size() - 1).logIndex;
            }
            return sendSuccess;
        }

        @Override
        public void run() {
            // The URL is built once when the thread starts, so later changes to the appender's
            // fields do not reach the requests.
            url = String.format(urlTemplate, gatherer.serverAddr, gatherer.serviceName, gatherer.serverPassword, gatherer.hostName);
            endlessSend();
        }
    }

    /**
     * Log4j calls this with the element's attributes and nested elements, and it returns null
     * instead of throwing on bad configuration.
     */
    @PluginFactory
    public static HttpLogGatherer createAppender(
            @PluginAttribute("name") String name,
            @PluginAttribute("serviceName") String serviceName,
            @PluginAttribute("serverAddr") String serveraddr,
            @PluginElement("Filter") final Filter filter,
            @PluginElement("Layout") Layout<? extends Serializable> layout,
            @PluginElement("Property") final Property[] properties) {
        if (isStringEmpty(name) || isStringEmpty(serviceName) || isStringEmpty(serveraddr)){
            LOGGER.error(configErrorMsg);
            return null;
        }
        // Without a configured layout, log4j's default pattern layout is used.
        if (layout == null) {
            layout = PatternLayout.createDefaultLayout();
        }
        String msg = String.format("HttpLogGather processId=%s, serviceName=%s,serverAddr=%s", ManagementFactory.getRuntimeMXBean().getName(), serviceName, serveraddr);
        LOGGER.info(msg);
        // ignoreExceptions is fixed to true.
        return new HttpLogGatherer(name, serviceName, serveraddr, filter, layout, true, properties);
    }

}
