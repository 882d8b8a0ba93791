/*
 * Stand-in for the push device API (mobile.api.push-service.example/v3), which can't be had here: keeps
 * devices, their tokens, alert locations, alert types and lightning alerts in memory and answers with
 * the fields the app's push client reads. Register it on the local server:
 *   server.handle("/mobile.api.push-service.example/v3/", new PushApiHandler());
 * Routes (under /apps/<package>/): GET tokens/{token}; POST devices; GET, PUT, DELETE devices/{id};
 * PUT devices/{id}/migrate; GET, POST devices/{id}/locations; PUT, DELETE devices/{id}/locations/{loc};
 * GET, PUT, PATCH, DELETE devices/{id}/types; PUT, DELETE devices/{id}/types/{type};
 * GET, PUT, DELETE devices/{id}/lightning_alerts; GET devices/{id}/custom_events/{owner} and
 * devices/{id}/.../active_events (no events are kept: empty lists, 404 for one event).
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class PushApiHandler implements HttpHandler {
	private static class Device {
		JsonObject fields;
		final Map<String, JsonObject> locations = new LinkedHashMap<>();
		final Set<String> types = new LinkedHashSet<>();
		JsonObject lightning;
	}

	private final Map<String, Device> mDevices = new LinkedHashMap<>();

	/** @return the devices registered so far, as the API stores them (for a run's or test's checks). */
	public synchronized Map<String, JsonObject> devices() {
		Map<String, JsonObject> result = new LinkedHashMap<>();
		for (Map.Entry<String, Device> entry : mDevices.entrySet()) {
			JsonObject device = entry.getValue().fields.deepCopy();
			device.add("eventTypes", typesJson(entry.getValue()).get("eventTypes"));
			device.addProperty("locationCount", entry.getValue().locations.size());
			device.add("lightningAlert", entry.getValue().lightning);
			result.put(entry.getKey(), device);
		}
		return result;
	}

	@Override
	public void handle(HttpExchange inExchange) throws IOException {
		String method = inExchange.getRequestMethod();
		String[] parts = inExchange.getRequestURI().getRawPath().split("/");
		// parts: "", host, "v3", "apps", package, collection, id, sub, subId
		String[] path = new String[5];
		for (int i = 0; i < path.length && i + 5 < parts.length; i++) {
			path[i] = URLDecoder.decode(parts[i + 5], "UTF-8");
		}
		JsonObject body = readBody(inExchange);
		Object[] reply;
		synchronized (this) {
			reply = route(method, path, body);
		}
		byte[] bytes = reply[1].toString().getBytes(StandardCharsets.UTF_8);
		inExchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		inExchange.sendResponseHeaders((Integer) reply[0], bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = inExchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private Object[] route(String inMethod, String[] inPath, JsonObject inBody) {
		if ("tokens".equals(inPath[0]) && "GET".equals(inMethod)) {
			for (Map.Entry<String, Device> entry : mDevices.entrySet()) {
				if (inPath[1] != null && inPath[1].equals(string(entry.getValue().fields, "token"))) {
					JsonObject result = new JsonObject();
					result.addProperty("deviceID", entry.getKey());
					return ok(result);
				}
			}
			return notFound();
		}
		if (!"devices".equals(inPath[0])) {
			return notFound();
		}
		if (inPath[1] == null) {
			if (!"POST".equals(inMethod)) {
				return notFound();
			}
			Device device = new Device();
			device.fields = inBody;
			String id = UUID.randomUUID().toString();
			inBody.addProperty("id", id);
			mDevices.put(id, device);
			return ok(inBody);
		}
		Device device = mDevices.get(inPath[1]);
		if (device == null) {
			return notFound();
		}
		String sub = inPath[2];
		if (sub == null) {
			if ("DELETE".equals(inMethod)) {
				mDevices.remove(inPath[1]);
			} else if ("PUT".equals(inMethod)) {
				for (Map.Entry<String, JsonElement> field : inBody.entrySet()) {
					device.fields.add(field.getKey(), field.getValue());
				}
			}
			return ok(device.fields);
		}
		switch (sub) {
			case "migrate":
				return ok(new JsonObject());
			case "locations":
				return locations(inMethod, device, inPath[3], inBody);
			case "types":
				return types(inMethod, device, inPath[3], inBody);
			case "lightning_alerts":
				if ("PUT".equals(inMethod)) {
					device.lightning = inBody;
				} else if ("DELETE".equals(inMethod)) {
					device.lightning = null;
				}
				JsonObject lightning = new JsonObject();
				JsonArray alerts = new JsonArray();
				if (device.lightning != null) {
					alerts.add(device.lightning);
				}
				lightning.add("lightningAlerts", alerts);
				return ok(lightning);
			case "custom_events":
				JsonObject events = new JsonObject();
				events.add("events", new JsonArray());
				return ok(events);
			default:
				return notFound();
		}
	}

	private Object[] locations(String inMethod, Device inDevice, String inLocationId, JsonObject inBody) {
		if (inLocationId == null) {
			if ("POST".equals(inMethod)) {
				String id = UUID.randomUUID().toString();
				inBody.addProperty("id", id);
				inDevice.locations.put(id, inBody);
				return ok(inBody);
			}
			JsonArray list = new JsonArray();
			for (JsonObject location : inDevice.locations.values()) {
				list.add(location);
			}
			JsonObject result = new JsonObject();
			result.add("locations", list);
			return ok(result);
		}
		if (!inDevice.locations.containsKey(inLocationId)) {
			return notFound();
		}
		if ("DELETE".equals(inMethod)) {
			return ok(inDevice.locations.remove(inLocationId));
		}
		inBody.addProperty("id", inLocationId);
		inDevice.locations.put(inLocationId, inBody);
		return ok(inBody);
	}

	private Object[] types(String inMethod, Device inDevice, String inType, JsonObject inBody) {
		Set<String> given = new LinkedHashSet<>();
		if (inType != null) {
			given.add(inType.toUpperCase());
		} else if (inBody.has("eventTypes")) {
			for (JsonElement type : inBody.getAsJsonArray("eventTypes")) {
				given.add((type.isJsonObject() ? type.getAsJsonObject().get("type") : type).getAsString().toUpperCase());
			}
		}
		if ("PUT".equals(inMethod) && inType == null) {
			inDevice.types.clear();
		}
		if ("PUT".equals(inMethod) || "PATCH".equals(inMethod)) {
			inDevice.types.addAll(given);
		} else if ("DELETE".equals(inMethod)) {
			inDevice.types.removeAll(given);
		}
		return ok(typesJson(inDevice));
	}

	private static JsonObject typesJson(Device inDevice) {
		JsonArray list = new JsonArray();
		for (String type : inDevice.types) {
			JsonObject item = new JsonObject();
			item.addProperty("type", type);
			list.add(item);
		}
		JsonObject result = new JsonObject();
		result.add("eventTypes", list);
		return result;
	}

	private static String string(JsonObject inObject, String inKey) {
		JsonElement value = inObject.get(inKey);
		return (value != null && value.isJsonPrimitive()) ? value.getAsString() : null;
	}

	private static JsonObject readBody(HttpExchange inExchange) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = inExchange.getRequestBody()) {
			byte[] buffer = new byte[8192];
			for (int count; (count = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, count);
			}
		}
		String text = out.toString("UTF-8").trim();
		JsonElement json = text.isEmpty() ? null : new JsonParser().parse(text);
		return (json != null && json.isJsonObject()) ? json.getAsJsonObject() : new JsonObject();
	}

	private static Object[] ok(JsonObject inJson) {
		return new Object[]{200, inJson};
	}

	private static Object[] notFound() {
		return new Object[]{404, ""};
	}
}
