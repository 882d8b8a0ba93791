/*
 * Stand-in for the store's e-mail / activation-code restore API (api.store.example/v1), which can't be
 * had here. It keeps each restore request in memory and, as the app is unpaid here, activates nothing:
 * POST apps/<package>/iapredeem (email, requestId, deviceName, productId) answers {} and
 * POST apps/<package>/iapredeemconfirm answers {"products":[]}. Register it on the local server:
 *   server.handle("/api.store.example/v1/", new StoreRedeemHandler());
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class StoreRedeemHandler implements HttpHandler {
	private final List<JsonObject> mRequests = new ArrayList<>();

	/** @return the restore requests received so far (for a run's or test's checks). */
	public synchronized List<JsonObject> requests() {
		return new ArrayList<>(mRequests);
	}

	@Override
	public void handle(HttpExchange inExchange) throws IOException {
		String path = inExchange.getRequestURI().getPath();
		JsonElement body = StubServer.readJson(inExchange);
		if (!"POST".equals(inExchange.getRequestMethod()) || body == null || !body.isJsonObject()) {
			StubServer.send(inExchange, 400, "application/json", new byte[0]);
			return;
		}
		JsonObject reply = new JsonObject();
		if (path.endsWith("/iapredeem")) {
			synchronized (this) {
				mRequests.add(body.getAsJsonObject());
			}
		} else if (path.endsWith("/iapredeemconfirm")) {
			reply.add("products", new JsonArray());
		} else {
			StubServer.send(inExchange, 404, "application/json", new byte[0]);
			return;
		}
		StubServer.send(inExchange, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
	}
}
