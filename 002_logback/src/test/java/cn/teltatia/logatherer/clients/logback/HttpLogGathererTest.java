/*
 * Tests the logback HttpLogGatherer through Joran XML. configure() wraps a fragment of appender
 * properties in a configuration whose root at level info refers to appender "http". Each test logs
 * through logger "job" and reads back the JSON batches posted to a CaptureServer. entries() and
 * assertEntry() check the path /log, the query carrying key secret, and each entry's fields.
 */
package cn.teltatia.logatherer.clients.logback;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.Appender;

import com.fasterxml.jackson.databind.JsonNode;

class HttpLogGathererTest {

	private static LoggerContext configure(String appenderXml) throws Exception {
		String xml = "<configuration><appender name=\"http\" class=\"" + HttpLogGatherer.class.getName() + "\">"
				+ appenderXml + "</appender><root level=\"info\"><appender-ref ref=\"http\"/></root></configuration>";
		LoggerContext context = new LoggerContext();
		JoranConfigurator configurator = new JoranConfigurator();
		configurator.setContext(context);
		configurator.doConfigure(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		return context;
	}

	private static String gathererXml(CaptureServer server) {
		// The encoder pattern %level %msg makes msg read like "INFO one", and serverPassword is
		// sent as the key in the query.
		return "<encoder class=\"ch.qos.logback.classic.encoder.PatternLayoutEncoder\"><pattern>%level %msg</pattern>"
				+ "</encoder><serverAddress>" + server.address() + "</serverAddress><serviceName>svc</serviceName>"
				+ "<serverPassword>secret</serverPassword>";
	}

	private static Appender<?> appender(LoggerContext context) {
		return context.getLogger(Logger.ROOT_LOGGER_NAME).getAppender("http");
	}

	/** Reads requests until count entries came, checking each request's path, query and content type. */
	private static List<JsonNode> entries(CaptureServer server, int count) throws Exception {
		List<JsonNode> entries = new ArrayList<>();
		// Entries may arrive split over several posts, so requests are read until count is
		// reached, and an overshoot fails the final check.
		while (entries.size() < count) {
			CaptureServer.Request request = server.next();
			assertEquals("/log", request.path());
			assertEquals("serviceName=svc&key=secret&hostName=" + InetAddress.getLocalHost().getHostName(),
					request.query());
			assertTrue(request.contentType().startsWith("application/json"), request.contentType());
			request.body().forEach(entries::add);
		}
		assertEquals(count, entries.size());
		return entries;
	}

	private static void assertEntry(JsonNode entry, String msg, int level, long logIndex, long lastLogIndex) {
		assertEquals(msg, entry.get("msg").asText());
		assertEquals(level, entry.get("level").asInt());
		assertEquals("job", entry.get("loggerName").asText());
		assertEquals(logIndex, entry.get("logIndex").asLong());
		assertEquals(lastLogIndex, entry.get("lastLogIndex").asLong());
	}

	@Test
	void shipsEventsConfiguredInXml() throws Exception {
		try (CaptureServer server = new CaptureServer("ok")) {
			LoggerContext context = configure(gathererXml(server));
			assertTrue(HttpLogGatherer.getGatherers().contains(appender(context)));
			Logger logger = context.getLogger("job");
			// The root level info drops this event before it takes an index.
			logger.debug("below the root level");
			logger.info("one");
			logger.error("two");
			logger.error("three");
			List<JsonNode> entries = entries(server, 3);
			// INFO is level 3 and ERROR is 5. lastLogIndex is the previous entry's index, 0 for
			// the first, so the entries carry 0, 0, 1.
			assertEntry(entries.get(0), "INFO one", 3, 0, 0);
			assertEntry(entries.get(1), "ERROR two", 5, 1, 0);
			assertEntry(entries.get(2), "ERROR three", 5, 2, 1);
			context.stop();
		}
	}

	@Test
	void stoppingTheContextEndsTheSenderThread() throws Exception {
		try (CaptureServer server = new CaptureServer("ok")) {
			LoggerContext context = configure(gathererXml(server));
			Appender<?> appender = appender(context);
			// The sender thread is read from the private field thdSender, so renaming that field
			// breaks this test.
			Field field = HttpLogGatherer.class.getDeclaredField("thdSender");
			field.setAccessible(true);
			Thread sender = (Thread) field.get(appender);
			assertTrue(sender.isAlive());
			context.stop();
			// Waits at most 5 seconds for the sender to end once stopping the context has stopped
			// the appender.
			sender.join(5000);
			assertFalse(sender.isAlive());
			assertFalse(appender.isStarted());
		}
	}

	@Test
	void configErrorDoesNotStart() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream systemOut = System.out;
		// The test expects the configuration error on System.out, so output is captured here and
		// restored in finally even if configure throws.
		System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
		LoggerContext context;
		try {
			context = configure("<encoder class=\"ch.qos.logback.classic.encoder.PatternLayoutEncoder\">"
					+ "<pattern>%msg</pattern></encoder><serviceName>svc</serviceName>");
		} finally {
			System.setOut(systemOut);
		}
		assertFalse(appender(context).isStarted());
		assertFalse(HttpLogGatherer.getGatherers().contains(appender(context)));
		// Without serverAddress, the printed message shows a sample serverAddress element.
		assertTrue(out.toString(StandardCharsets.UTF_8).contains("<serverAddress>localhost:9001</serverAddress>"));
		context.stop();
	}

	@Test
	void resendsUntilOk() throws Exception {
		// Answers ok, then busy, then ok to every later post.
		try (CaptureServer server = new CaptureServer("ok", "busy", "ok")) {
			LoggerContext context = configure(gathererXml(server));
			Logger logger = context.getLogger("job");
			logger.info("accepted");
			assertEntry(entries(server, 1).get(0), "INFO accepted", 3, 0, 0);
			logger.warn("refused once");
			JsonNode refused = server.next().body();
			assertEntry(refused.get(0), "WARN refused once", 4, 1, 0);
			// After busy, the same batch is posted again unchanged.
			assertEquals(refused, server.next().body());
			logger.info("next");
			// The next event continues at index 2 with lastLogIndex 1.
			assertEntry(entries(server, 1).get(0), "INFO next", 3, 2, 1);
			context.stop();
		}
	}
}
