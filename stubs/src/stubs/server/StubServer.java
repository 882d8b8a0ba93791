/*
 * Stand-in for the app's servers (weather and media feeds, geocoding, social APIs ...), none of which can
 * be had here: a small HTTP server on 127.0.0.1 that serves files from a data directory.
 *
 * GET /<host>/<path>?<query> answers with the file <dataDir>/<host>/<path>?<query> when one of that name
 * exists, else with <dataDir>/<host>/<path> (the query ignored), else 404. Other methods get 405.
 * Point the app at it with the system property wdt.server=getBaseUrl() (see WDTServerSetting).
 * handle(prefix, handler) registers a handler for a path prefix (e.g. a POST API); the longest prefix wins.
 *
 * Run: java -cp <classes> stubs.server.StubServer [dataDir [port]]   (defaults: stubs/data, 0 = a free port)
 */
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {
	private final HttpServer mServer;
	private final ExecutorService mExecutor;
	private final File mDataDir;

	private StubServer(File inDataDir, int inPort) throws IOException {
		mDataDir = inDataDir.getCanonicalFile();
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), inPort), 0);
		mExecutor = Executors.newFixedThreadPool(4, r -> {
			Thread thread = new Thread(r, "StubServer");
			thread.setDaemon(true);
			return thread;
		});
		mServer.setExecutor(mExecutor);
		mServer.createContext("/", this::serveFile);
		mServer.start();
	}

	public static StubServer start(File inDataDir) {
		return start(inDataDir, 0);
	}

	public static StubServer start(File inDataDir, int inPort) {
		try {
			return new StubServer(inDataDir, inPort);
		} catch (IOException e) {
			throw new IllegalStateException("StubServer could not start", e);
		}
	}

	/** @return e.g. "http://127.0.0.1:41234", the value for the wdt.server property. */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	/** Registers a handler for every request whose path starts with the prefix (e.g. "/api.example/v3/"). */
	public void handle(String inPathPrefix, HttpHandler inHandler) {
		mServer.createContext(inPathPrefix, inHandler);
	}

	public void stop() {
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	private void serveFile(HttpExchange inExchange) throws IOException {
		try {
			if (!"GET".equals(inExchange.getRequestMethod())) {
				send(inExchange, 405, "text/plain", new byte[0]);
				return;
			}
			String path = inExchange.getRequestURI().getPath();
			String query = inExchange.getRequestURI().getRawQuery();
			File file = query != null ? new File(mDataDir, path + "?" + query) : null;
			if (file == null || !file.isFile()) {
				file = new File(mDataDir, path);
			}
			file = file.getCanonicalFile();
			if (!file.isFile() || !file.getPath().startsWith(mDataDir.getPath() + File.separator)) {
				send(inExchange, 404, "text/plain", ("Not found: " + path).getBytes("UTF-8"));
				return;
			}
			String type = URLConnection.guessContentTypeFromName(file.getName());
			send(inExchange, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(file.toPath()));
		} finally {
			inExchange.close();
		}
	}

	/** @return the request's JSON body (UTF-8), or null when it isn't JSON. */
	public static JsonElement readJson(HttpExchange inExchange) throws IOException {
		try (Reader reader = new InputStreamReader(inExchange.getRequestBody(), StandardCharsets.UTF_8)) {
			return new JsonParser().parse(reader);
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** Sends a whole answer with the given status, content type and body. */
	public static void send(HttpExchange inExchange, int inStatus, String inContentType, byte[] inBody) throws IOException {
		inExchange.getResponseHeaders().set("Content-Type", inContentType);
		inExchange.sendResponseHeaders(inStatus, inBody.length == 0 ? -1 : inBody.length);
		try (OutputStream out = inExchange.getResponseBody()) {
			out.write(inBody);
		}
	}

	public static void main(String[] inArgs) throws InterruptedException {
		File dataDir = new File(inArgs.length > 0 ? inArgs[0] : "stubs/data");
		StubServer server = start(dataDir, inArgs.length > 1 ? Integer.parseInt(inArgs[1]) : 0);
		System.out.println("StubServer serving " + dataDir + " at " + server.getBaseUrl());
		Thread.currentThread().join();
	}
}
