/*
 * Stand-in for the login API (login-service.example, or the host of the config's loginUrl), which can't
 * be had here. It keeps its accounts and signed-in users in memory:
 * POST /api/auth/login {username, password} answers the user {"username": ...} for a known account with
 * its password, else 401; GET /api/auth/logout signs the user out and answers "logged out". Register it
 * on the local server: server.handle("/login-service.example/api/auth/", new LoginApiHandler());
 */
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class LoginApiHandler implements HttpHandler {
	private final Map<String, String> mAccounts = new HashMap<>();
	private final Set<String> mSignedIn = new HashSet<>();

	/** Adds an account that can sign in (a run's or test's data). */
	public synchronized void addAccount(String inUsername, String inPassword) {
		mAccounts.put(inUsername, inPassword);
	}

	/** @return the users signed in now (for a run's or test's checks). */
	public synchronized Set<String> signedIn() {
		return new HashSet<>(mSignedIn);
	}

	@Override
	public void handle(HttpExchange inExchange) throws IOException {
		String path = inExchange.getRequestURI().getPath();
		String reply;
		int status = 200;
		if (path.endsWith("/login") && "POST".equals(inExchange.getRequestMethod())) {
			JsonElement body = StubServer.readJson(inExchange);
			JsonObject user = new JsonObject();
			synchronized (this) {
				if (body != null && body.isJsonObject() && body.getAsJsonObject().has("username") && body.getAsJsonObject().has("password")
						&& body.getAsJsonObject().get("password").getAsString().equals(mAccounts.get(body.getAsJsonObject().get("username").getAsString()))) {
					String username = body.getAsJsonObject().get("username").getAsString();
					mSignedIn.add(username);
					user.addProperty("username", username);
				} else {
					status = 401;
					user.addProperty("error", "Invalid username or password.");
				}
			}
			reply = user.toString();
		} else if (path.endsWith("/logout")) {
			synchronized (this) {
				mSignedIn.clear();
			}
			reply = new JsonPrimitive("logged out").toString();
		} else {
			StubServer.send(inExchange, 404, "application/json", new byte[0]);
			return;
		}
		StubServer.send(inExchange, status, "application/json", reply.getBytes(StandardCharsets.UTF_8));
	}
}
