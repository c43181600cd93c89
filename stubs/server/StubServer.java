// Stand-in for the SDK's server, which can't be had here: a small server on the JDK's HTTP
// server. It records each request (path and body), prints a line for it and answers 200 with the
// document set for its path, else {"result":"Success"}. The app's meta-data
// com.velverix.analytics.server points the SDK at it. Alone: java stubs/server/StubServer.java [port]
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StubServer {
	public static class Request {
		public final String path;
		public final String body;

		Request(String path, String body) {
			this.path = path;
			this.body = body;
		}
	}

	private final HttpServer http;
	private final List<Request> requests = new CopyOnWriteArrayList<>();
	private final Map<String, String> documents = new ConcurrentHashMap<>();

	public StubServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void setDocument(String path, String document) {
		documents.put(path, document);
	}

	public List<Request> requests() {
		return requests;
	}

	/** The requests on path, once there are at least count of them or 10 s have passed. */
	public List<Request> await(String path, int count) throws InterruptedException {
		List<Request> found = new ArrayList<>();
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			found.clear();
			for (Request request : requests) {
				if (request.path.equals(path)) {
					found.add(request);
				}
			}
			if (found.size() >= count) {
				break;
			}
		}
		return found;
	}

	public void stop() {
		http.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		requests.add(new Request(path, body));
		System.out.println("server: " + exchange.getRequestMethod() + " " + path + " (" + body.length() + " bytes)");
		byte[] answer = documents.getOrDefault(path, "{\"result\":\"Success\"}").getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, answer.length);
		exchange.getResponseBody().write(answer);
		exchange.close();
	}

	public static void main(String[] args) throws IOException {
		StubServer server = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("server stand-in listening on " + server.url());
	}
}
