/*
 * Starts a JDK HttpServer on a free loopback port that takes requests on every path. Each
 * request's path, query, content type and JSON body is queued for the test thread, and the
 * constructor's texts are answered in order. Tests give address() to the appender and read
 * requests in arrival order with next().
 */
package cn.teltatia.logatherer.clients.logback;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

/**
 * Test helper: an HTTP server on a free loopback port that records each request and answers the given
 * texts in turn, the last one from then on.
 */
class CaptureServer implements AutoCloseable {

	record Request(String path, String query, String contentType, JsonNode body) {
	}

	/**
	 * Handler threads add to this queue and next() takes from it on the test thread.
	 */
	private final BlockingQueue<Request> requests = new LinkedBlockingQueue<>();
	private final Deque<String> answers;
	private final HttpServer server;

	CaptureServer(String... answers) throws IOException {
		this.answers = new ArrayDeque<>(Arrays.asList(answers));
		// Port 0 picks a free port, which address() reports.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			requests.add(new Request(exchange.getRequestURI().getPath(), exchange.getRequestURI().getQuery(),
				    exchange.getRequestHeaders().getFirst("Content-Type"),
				    new ObjectMapper().readTree(exchange.getRequestBody())));
			// The head is removed only while more than one text is left, so the last text answers
			// every later request. For example, ("ok", "busy", "ok") answers ok, busy, ok, ok and
			// so on.
			byte[] body = (this.answers.size() > 1 ? this.answers.poll() : this.answers.peek())
				    .getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	String address() {
		return InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
	}

	Request next() throws InterruptedException {
		// Fails the test after 30 seconds without a request instead of hanging.
		Request request = requests.poll(30, TimeUnit.SECONDS);
		assertNotNull(request, "no request reached the server");
		return request;
	}

	@Override
	public void close() {
		// Stops immediately, without waiting for exchanges in progress.
		server.stop(0);
	}
}
