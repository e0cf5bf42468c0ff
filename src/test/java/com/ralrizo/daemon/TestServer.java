package com.ralrizo.daemon;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.spi.ToolProvider;

import org.junit.function.ThrowingRunnable;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * The product server of the tests, on the proxy port that surefire gives every JVM it starts: answers the
 * product API from the test's products, serves the crawler stand-in jar under each fileName and records
 * what the programs asked. It also keeps what the programs print.
 */
public class TestServer implements HttpHandler {

	/**
	 * Field and value pairs, taken two at a time, that each PUT action sets on its product.
	 * crawEnd also turns both change flags to N.
	 */
	static final Map<String, String[]> ACTIONS = Map.of(
			"crawStart", new String[] {"checkStatus", "W"},
			"crawEnd", new String[] {"checkStatus", "C", "checkSiteYn", "N", "checkPriceYn", "N"},
			"monitorStart", new String[] {"checkMonitor", "W"},
			"monitorSuccess", new String[] {"checkMonitor", "success"});

	public static final String USER_DIR = System.getProperty("user.dir");

	static TestServer instance;

	public final Map<String, JSONObject> products = new LinkedHashMap<String, JSONObject>();
	public final List<String> requests = new CopyOnWriteArrayList<String>();
	/** Jar names and productIds that the server answers with 404, as if it didn't have them. */
	public final Set<String> missing = ConcurrentHashMap.newKeySet();
	/**
	 * Guarded by its own lock, since the programs write to it and the tests read it from other
	 * threads.
	 */
	final ByteArrayOutputStream out = new ByteArrayOutputStream();
	byte[] jar;

	/** The server with these products only, no request, no output and no jar or log in the working folder. */
	public static synchronized TestServer start(JSONObject... products) throws Exception {
		// Started only once per JVM, on the proxy port, so every host name the programs use lands
		// here. Later calls only reset the state. If http.proxyPort is unset, unboxing it throws.
		if(instance == null) {
			instance = new TestServer();
			instance.jar = crawlerJar();
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("http.proxyPort")), 0);
			server.createContext("/", instance);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
			PrintStream console = System.out;
			// System.out is replaced only once, writing to both the console and the buffer, so a
			// later start does not wrap it again.
			System.setOut(new PrintStream(new OutputStream() {
				public void write(int b) {
					console.write(b);
					synchronized(instance.out) { instance.out.write(b); }
				}
			}, true, "UTF-8"));
		}
		// The instance lock guards products, and handle takes the same lock.
		synchronized(instance) {
			instance.products.clear();
			for(JSONObject product : products) {
				instance.products.put(product.getString("productId"), product);
			}
		}
		instance.requests.clear();
		instance.missing.clear();
		synchronized(instance.out) { instance.out.reset(); }
		// Jars and logs of earlier tests are removed, so the file checks see only this test's
		// files.
		for(File file : new File(USER_DIR).listFiles((dir, name) -> name.endsWith(".jar") || name.endsWith(".log"))) {
			file.delete();
		}
		return instance;
	}

	/** stubs/crawler/Crawler.java built as stubs/start-server.sh builds it (surefire works in "target/test run"). */
	static byte[] crawlerJar() throws Exception {
		String classes = USER_DIR + "/crawler-classes";
		// Two levels up from the working folder is where the stubs folder lies.
		ToolProvider.findFirst("javac").get().run(System.out, System.err, "-d", classes, USER_DIR + "/../../stubs/crawler/Crawler.java");
		ToolProvider.findFirst("jar").get().run(System.out, System.err, "cfe", classes + "/crawler.jar", "Crawler", "-C", classes, "Crawler.class");
		return Files.readAllBytes(Paths.get(classes, "crawler.jar"));
	}

	public static JSONObject product(String productId, String fileName, String checkSiteYn, String checkPriceYn, String checkStatus) {
		JSONObject product = new JSONObject();
		product.put("productId", productId);
		product.put("fileName", fileName);
		product.put("checkSiteYn", checkSiteYn);
		product.put("checkPriceYn", checkPriceYn);
		product.put("checkStatus", checkStatus);
		product.put("checkMonitor", "N");
		return product;
	}

	public void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String path = uri.getPath();
		String[] parts = path.split("/");
		// Recorded before anything is answered, so requests that get a 404 are counted too.
		requests.add(exchange.getRequestMethod() + " " + path + (uri.getQuery() == null ? "" : "?" + uri.getQuery()));
		// The body is read and dropped, so the client's write completes.
		exchange.getRequestBody().readAllBytes();
		Object data = null;
		synchronized(this) {
			if(path.equals("/api/productList")) {
				JSONObject list = new JSONObject();
				int working = 0, changed = 0;
				for(JSONObject product : products.values()) {
					working += "W".equals(product.getString("checkStatus")) ? 1 : 0;
					changed += "Y".equals(product.getString("checkSiteYn")) && "Y".equals(product.getString("checkPriceYn")) ? 1 : 0;
				}
				list.put("totalCount", products.size());
				list.put("workingCount", working);
				list.put("changeCount", changed);
				list.put("productList", JSONArray.fromObject(products.values()));
				data = list;
			}else if(parts.length == 4 && parts[2].equals("productById")) {
				// "/api/productById/X" splits into "", "api", "productById" and "X", which is four
				// parts.
				data = missing.contains(parts[3]) ? null : products.get(parts[3]);
			}else if(parts.length == 5 && parts[2].equals("products") && products.containsKey(parts[3]) && ACTIONS.containsKey(parts[4])) {
				String[] fields = ACTIONS.get(parts[4]);
				for(int i = 0; i < fields.length; i += 2) {
					products.get(parts[3]).put(fields[i], fields[i + 1]);
				}
				data = products.get(parts[3]);
			}else {
				// "/resources/crawler/ALI.jar" gives parts[3] = "ALI.jar". A jar is served only
				// under a fileName that some product has and that is not in missing.
				String name = path.startsWith("/resources/crawler/") ? parts[3]
						: path.equals("/api/file/download") ? uri.getQuery().replace("filename=", "") : null;
				for(JSONObject product : products.values()) {
					if(product.getString("fileName").equals(name) && !missing.contains(name)) {
						data = jar;
					}
				}
			}
		}
		// JSON data is wrapped as success and data. Null gives success false, data null and status
		// 404.
		byte[] body = data instanceof byte[] ? (byte[]) data
				: ("{\"success\":" + (data != null) + ",\"data\":" + data + "}").getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(data == null ? 404 : 200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	public String output() {
		synchronized(out) { return new String(out.toByteArray(), StandardCharsets.UTF_8); }
	}

	public void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// 600 tries 100 ms apart wait up to 60 s.
		for(int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue("waited 60 s for " + what, condition.getAsBoolean());
	}

	/** Runs a program that never returns on a thread of its own, until {@link #stop(Thread)}. */
	public static Thread run(ThrowingRunnable main) {
		// Any throwable ends the thread quietly, so a failure inside the program shows only
		// through what the test waits for.
		Thread thread = new Thread(() -> {
			try {
				main.run();
			}catch(Throwable e) {
				// interrupted in one of the program's waits
			}
		});
		thread.start();
		return thread;
	}

	public static void stop(Thread thread) throws InterruptedException {
		thread.interrupt();
		// Waits at most 30 s for the program to notice the interrupt.
		thread.join(30000);
	}
}
