/*
 * Tests drive the Log4j2 HttpLogGatherer end to end. Each test builds a LoggerContext, points an
 * appender at a CaptureServer, logs events, then reads the posted JSON batches back. It checks the
 * path, query and content type, and each entry's msg, level, loggerName, logIndex and
 * lastLogIndex. configure() builds a context from an XML fragment, and entries() gathers entries
 * across however many posts the sender used. A status listener registered once collects Log4j
 * status messages into STATUS, which is cleared before each test, so tests can check the
 * appender's warnings.
 */
package cn.teltatia.logatherer.clients.log4j2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.LongStream;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.xml.XmlConfiguration;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.apache.logging.log4j.status.StatusData;
import org.apache.logging.log4j.status.StatusListener;
import org.apache.logging.log4j.status.StatusLogger;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

class HttpLogGathererTest {

    /**
     * Filled from whatever thread emits a status message while the test thread reads it, so a
     * copy-on-write list is used.
     */
    private static final List<String> STATUS = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void listenToStatus() {
        // The listener sits on the global StatusLogger and stays for every test in this class,
        // which is why clearStatus empties STATUS before each test.
        StatusLogger.getLogger().registerListener(new StatusListener() {
            public void log(StatusData data) {
                STATUS.add(data.getMessage().getFormattedMessage());
            }

            public Level getStatusLevel() {
                // Only WARN and more severe status messages reach log().
                return Level.WARN;
            }

            public void close() {
            }
        });
    }

    @BeforeEach
    void clearStatus() {
        STATUS.clear();
    }

    private static LoggerContext configure(String appenderXml) throws Exception {
        // The root logger at level all refers to appender "http", so every fragment must use that
        // name. Any filtering is left to the fragment's own filters.
        String xml = "<Configuration><Appenders>" + appenderXml + "</Appenders>"
                + "<Loggers><Root level=\"all\"><AppenderRef ref=\"http\"/></Root></Loggers></Configuration>";
        // A new context per call keeps each test apart from the global context and from the other
        // tests.
        LoggerContext context = new LoggerContext("test");
        context.start(new XmlConfiguration(context,
                new ConfigurationSource(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))));
        return context;
    }

    /** Reads requests until count entries came, checking each request's path, query and content type. */
    private static List<JsonNode> entries(CaptureServer server, int count, String path, String key) throws Exception {
        List<JsonNode> entries = new ArrayList<>();
        // A sender may split entries over several posts, so requests are read until count is
        // reached. A batch that overshoots count fails the check after the loop.
        while (entries.size() < count) {
            CaptureServer.Request request = server.next();
            assertEquals(path, request.path());
            // The key is the serverPassword property when one is set, and 123456 otherwise, as the
            // tests below expect.
            assertEquals("serviceName=svc&key=" + key + "&hostName=" + InetAddress.getLocalHost().getHostName(),
                    request.query());
            assertTrue(request.contentType().startsWith("application/json"), request.contentType());
            // Each body is a JSON array, and its elements are added in order.
            request.body().forEach(entries::add);
        }
        assertEquals(count, entries.size());
        return entries;
    }

    /**
     * Levels are numbers: INFO is 3, WARN 4, ERROR 5. lastLogIndex is the previous buffered
     * entry's logIndex, and 0 for the first entry.
     */
    private static void assertEntry(JsonNode entry, String msg, int level, String loggerName, long logIndex,
            long lastLogIndex) {
        assertEquals(msg, entry.get("msg").asText());
        assertEquals(level, entry.get("level").asInt());
        assertEquals(loggerName, entry.get("loggerName").asText());
        assertEquals(logIndex, entry.get("logIndex").asLong());
        assertEquals(lastLogIndex, entry.get("lastLogIndex").asLong());
    }

    @Test
    void shipsEventsConfiguredInXml() throws Exception {
        try (CaptureServer server = new CaptureServer("ok")) {
            LoggerContext context = configure("<HttpLogGatherer name=\"http\" serviceName=\"svc\" serverAddr=\""
                    + server.address() + "\"><Property name=\"serverPassword\" value=\"secret\"/>"
                    + "<PatternLayout pattern=\"%p %m\"/><ThresholdFilter level=\"info\"/></HttpLogGatherer>");
            Appender appender = context.getConfiguration().getAppender("http");
            assertInstanceOf(HttpLogGatherer.class, appender);
            // The appender built from XML must also appear in the static getGatherers collection.
            assertTrue(HttpLogGatherer.getGatherers().contains(appender));
            Logger logger = context.getLogger("job1");
            // ThresholdFilter info drops this event before it takes an index, so "one" gets
            // logIndex 0.
            logger.debug("filtered out");
            logger.info("one");
            logger.warn("two");
            logger.warn("three");
            List<JsonNode> entries = entries(server, 3, "/log", "secret");
            // Pattern %p %m yields "INFO one". Indices run 0, 1, 2 and lastLogIndex runs 0, 0, 1.
            assertEntry(entries.get(0), "INFO one", 3, "job1", 0, 0);
            assertEntry(entries.get(1), "WARN two", 4, "job1", 1, 0);
            assertEntry(entries.get(2), "WARN three", 4, "job1", 2, 1);
            context.stop();
        }
    }

    @Test
    void earlierVersionClassShipsThroughCreateAppender() throws Exception {
        try (CaptureServer server = new CaptureServer("ok")) {
            // This class takes a full URL rather than host:port. With a null fourth argument, the
            // posts go to /log/ with key 123456.
            cn.teltatia.log.gatherer.clients.log4j2.HttpLogGatherer appender =
                    cn.teltatia.log.gatherer.clients.log4j2.HttpLogGatherer.createAppender("old", "svc",
                            "http://" + server.address() + "/log", null,
                            PatternLayout.newBuilder().withPattern("%m").build(), null);
            // No configuration manages this appender, so it is started by hand and added to the
            // root logger.
            appender.start();
            LoggerContext context = new LoggerContext("job2");
            context.start();
            Configuration config = context.getConfiguration();
            config.addAppender(appender);
            config.getRootLogger().addAppender(appender, null, null);
            config.getRootLogger().setLevel(Level.INFO);
            // updateLoggers makes the running loggers pick up the changed root configuration.
            context.updateLoggers();
            assertTrue(cn.teltatia.log.gatherer.clients.log4j2.HttpLogGatherer.getGatherers().contains(appender));
            context.getLogger("job2").error("from the earlier class");
            // Pattern %m leaves the message bare, and ERROR is level 5.
            assertEntry(entries(server, 1, "/log/", "123456").get(0), "from the earlier class", 5, "job2", 0, 0);
            context.stop();
        }
    }

    /** Jobs 1 and 2: events logged by several threads at once each get an index of their own. */
    @Test
    void eventsFromSeveralThreadsGetDistinctIndices() throws Exception {
        // Each appender class posts to its own server, so the two index sequences are checked
        // separately.
        try (CaptureServer server = new CaptureServer("ok"); CaptureServer oldServer = new CaptureServer("ok")) {
            LoggerContext context = configure("<HttpLogGatherer name=\"http\" serviceName=\"svc\" serverAddr=\""
                    + server.address() + "\"><PatternLayout pattern=\"%m\"/></HttpLogGatherer>");
            // A URL without a path makes this appender post to "/", as the entries call below
            // expects.
            Appender old = cn.teltatia.log.gatherer.clients.log4j2.HttpLogGatherer.createAppender("old", "svc",
                    "http://" + oldServer.address(), null, null, null);
            old.start();
            // additive false keeps job2 events away from the root's "http" appender, so each
            // server sees only one logger's events.
            LoggerConfig job2 = new LoggerConfig("job2", Level.INFO, false);
            job2.addAppender(old, null, null);
            context.getConfiguration().addLogger("job2", job2);
            context.updateLoggers();
            List<JsonNode> entries = new ArrayList<>();
            List<JsonNode> oldEntries = new ArrayList<>();
            for (int round = 0; round < 5; round++) {
                for (String name : List.of("job1", "job2")) {
                    Logger logger = context.getLogger(name);
                    List<Thread> threads = new ArrayList<>();
                    for (int t = 0; t < 4; t++) {
                        // Four threads log 500 events each, 2000 per logger per round, all racing
                        // for the appender's next index.
                        threads.add(new Thread(() -> {
                            for (int i = 0; i < 500; i++) {
                                logger.info("event " + i);
                            }
                        }));
                    }
                    threads.forEach(Thread::start);
                    for (Thread thread : threads) {
                        thread.join();
                    }
                }
                // Draining after each round keeps at most 2000 events pending per appender. That
                // is below the 3000 entries that fill the buffer in the resend test, so none are
                // dropped.
                entries.addAll(entries(server, 2000, "/log", "123456"));
                oldEntries.addAll(entries(oldServer, 2000, "/", "123456"));
            }
            // Five rounds of 2000 give 10000 events per appender. The sorted indices must be
            // exactly 0 to 9999, so no index is repeated or skipped.
            long[] expected = LongStream.range(0, 10000).toArray();
            assertArrayEquals(expected, entries.stream().mapToLong(entry -> entry.get("logIndex").asLong()).sorted()
                    .toArray());
            assertArrayEquals(expected, oldEntries.stream().mapToLong(entry -> entry.get("logIndex").asLong())
                    .sorted().toArray());
            context.stop();
        }
    }

    @Test
    void configErrorBuildsNoAppender() throws Exception {
        // Without serverAddr no appender is built, and the status message shows a sample
        // serverAddr setting.
        LoggerContext context = configure("<HttpLogGatherer name=\"http\" serviceName=\"svc\"/>");
        assertNull(context.getConfiguration().getAppender("http"));
        assertTrue(STATUS.stream().anyMatch(msg -> msg.contains("serverAddr=\"localhost:8080\"")), STATUS.toString());
        context.stop();
        // A null URL makes createAppender return null and report a sample serverUrl.
        assertNull(cn.teltatia.log.gatherer.clients.log4j2.HttpLogGatherer.createAppender("old", "svc", null, null,
                null, null));
        assertTrue(STATUS.stream().anyMatch(msg -> msg.contains("serverUrl=\"http://localhost:8080/log\"")));
    }

    /** Job 7 and job 8 share the 10 second resend wait. */
    @Test
    void resendsUntilOkAndDropsEntriesWhenBufferIsFull() throws Exception {
        // Answers ok to the first post, busy to the second, and ok to every later post.
        try (CaptureServer server = new CaptureServer("ok", "busy", "ok")) {
            LoggerContext context = configure("<HttpLogGatherer name=\"http\" serviceName=\"svc\" serverAddr=\""
                    + server.address() + "\"><PatternLayout pattern=\"%m\"/></HttpLogGatherer>");
            Logger logger = context.getLogger("job7");
            logger.info("accepted");
            assertEntry(entries(server, 1, "/log", "123456").get(0), "accepted", 3, "job7", 0, 0);
            logger.info("refused once");
            // This post is answered busy, so the sender keeps the batch to resend it.
            JsonNode refused = server.next().body();
            assertEntry(refused.get(0), "refused once", 3, "job7", 1, 0);
            // the sender now waits 10 s: 3000 entries fill the buffer, the 5 after them are dropped
            for (int i = 0; i < 3005; i++) {
                logger.info("queued " + i);
            }
            // Five dropped events must produce exactly one buffer-full status message.
            assertEquals(1, STATUS.stream().filter(msg -> msg.contains("buffer is full")).count(), STATUS.toString());
            // The resent body must equal the refused one, with its entries and indices unchanged.
            assertEquals(refused, server.next().body());
            assertTrue(STATUS.stream().anyMatch(msg -> msg.contains("send msg to gatherer server failed:busy")));
            JsonNode queued = server.next().body();
            // All 3000 buffered entries arrive in a single post.
            assertEquals(3000, queued.size());
            // Indices continue from 2, so queued 0 is 2 and queued 2999 is 3001.
            assertEntry(queued.get(0), "queued 0", 3, "job7", 2, 1);
            assertEntry(queued.get(2999), "queued 2999", 3, "job7", 3001, 3000);
            logger.info("after the drop");
            // The loss report is checked only after a further event has been logged.
            assertTrue(STATUS.stream().anyMatch(msg -> msg.contains("lost 5 log messages!")), STATUS.toString());
            // The five dropped events used indices 3002 to 3006, so this event gets 3007. Its
            // lastLogIndex of 3001 points to the last buffered entry.
            assertEntry(server.next().body().get(0), "after the drop", 3, "job7", 3007, 3001);
            context.stop();
        }
    }
}
