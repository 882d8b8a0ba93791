/*
 * Converts between Gson JSON trees, JSON text, byte arrays and Java lists and maps, and reads
 * typed values out of objects and arrays without throwing when a member is missing or JSON null.
 * Text parsing goes through jsonElementFromString, which returns null on a syntax error, so the
 * wrappers built on it return null rather than throwing. Key lookups come in pairs: boxed forms
 * return null for a missing or null member, and primitive forms return 0 or false. Both forms
 * share private converters that turn unreadable numeric text into 0. Each call builds its own
 * Gson, so no state is shared between calls.
 */
package com.valteno.android.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class WDTGsonUtils {
	
	public static boolean isValid(JsonElement inElement) {
		return (inElement != null && !(inElement instanceof JsonNull));
	}
	
	public static boolean isNull(JsonElement inElement) {
		return (inElement == null || inElement instanceof JsonNull);
	}
	
	/**
	 * A null object counts as empty, so callers can test a possibly absent member in one step.
	 */
	public static boolean isEmpty(JsonObject inElement) {
		return (isNull(inElement) ? true : inElement.entrySet().isEmpty());
	}

	/**
	 * The string is parsed as JSON, not stored as text, so "42" is added as a number and "[1]" as
	 * an array. A string that fails to parse gives null, which JsonArray.add stores as JSON null.
	 */
	public static void addStringToArray(JsonArray inArray, String inString) {
		inArray.add(jsonElementFromString(inString));
	}
	
	/**
	 * Stops at the first match and skips JSON null entries. Matching compares getAsString output,
	 * so the string "5" matches the number 5 as well as the string "5".
	 */
	public static boolean arrayContainsString(JsonArray inArray, String inString) {
		boolean arrayContainsElement = false;
		
		if(isValid(inArray)) {
			Iterator<JsonElement> i = inArray.iterator();
			
			while(arrayContainsElement == false && i.hasNext()) {
				JsonElement element = i.next();
				
				if(isValid(element)) {
					String elementAsString = element.getAsString();
					arrayContainsElement = elementAsString.equals(inString);
				}
			}
		}
		return arrayContainsElement;
	}
	
	/**
	 * Returns null for null input. The String overload returns null, while the JsonArray overload
	 * below returns an empty list, so callers must handle both outcomes.
	 */
	public static ArrayList<String> arrayListFromJson(String inJson) {
		ArrayList<String> result = null;
		
		if(inJson != null) {
			Gson gWithAdapter = new Gson();
			Type listType = new TypeToken<ArrayList<String>>() {}.getType();
			result = gWithAdapter.fromJson(inJson, listType);
		}
		return result;
	}
	
	public static ArrayList<String> arrayListFromJson(JsonArray inJson) {
		return (inJson != null ? arrayListFromJson(inJson.toString()) : new ArrayList<String>());
	}
	
	/**
	 * Serializes to text and re-parses it, producing a fresh JsonArray that shares nothing with
	 * the list. A null list gives null.
	 */
	public static JsonArray arrayListToJson(List<String> inList) {
		JsonArray result = null;
		
		if(inList != null) {
			Gson gWithAdapter = new Gson();
			Type listType = new TypeToken<List<String>>() {}.getType();
			String listAsJsonString = gWithAdapter.toJson(inList, listType);
			JsonElement listAsJsonElement = jsonElementFromString(listAsJsonString);
			result = listAsJsonElement.getAsJsonArray();
		}
		return result;
	}
	
	/**
	 * The element type comes entirely from inListType. The caller must pass a list type, or the
	 * assignment to List<?> fails at runtime.
	 */
	public static List<?> arrayListFromJson(String inJson, Type inListType) {
		List<?> result = null;
		
		if(inJson != null) {
			Gson gWithAdapter = new Gson();
			result = gWithAdapter.fromJson(inJson, inListType);
		}
		return result;
	}
	
	public static JsonArray arrayListToJson(List<?> inList, Type inListType) {
		JsonArray result = null;
		
		if(inList != null) {
			Gson gWithAdapter = new Gson();
			String listAsJsonString = gWithAdapter.toJson(inList, inListType);
			JsonElement listAsJsonElement = jsonElementFromString(listAsJsonString);
			result = listAsJsonElement.getAsJsonArray();
		}
		return result;
	}
	
	/**
	 * getAsBoolean on a string or number primitive parses its text, so "true" gives true but "yes"
	 * or 1 give false. Null is returned only when the object is null, or the key is missing or
	 * JSON null.
	 */
	public static Boolean booleanForKey(JsonObject inObj, String inKey) {
		Boolean result = null;
		
		if(inObj != null) {
			JsonElement jsonValue = inObj.get(inKey);
			if(isValid(jsonValue) == true) {
				boolean jsonValueAsBoolean = jsonValue.getAsBoolean();
				result = new Boolean(jsonValueAsBoolean);
			}
		}
		return result;
	}
	
	public static boolean booleanValueForKey(JsonObject inObj, String inKey) {
		boolean result = false;
		
		if(inObj != null) {
			JsonElement jsonValue = inObj.get(inKey);
			if(isValid(jsonValue) == true) result = jsonValue.getAsBoolean();
		}
		return result;
	}
	
	/**
	 * Shared by the int lookups. Numeric text that cannot be parsed yields 0 instead of an
	 * exception, so a stored value of "seven" gives 0, "7" gives 7, and the number 12.5 gives 12.
	 */
	private static int intFromElement(JsonElement element) {
		int result = 0;
		
		if(!isNull(element)) {
			try {
				result = element.getAsInt();
			}catch(NumberFormatException e) {
				
			}
		}
		return result;
	}
	
	private static long longFromElement(JsonElement element) {
		long result = 0;
		
		if(!isNull(element)) {
			try {
				result = element.getAsLong();
			}catch(NumberFormatException e) {
				
			}
		}
		return result;
	}
	
	private static float floatFromElement(JsonElement element) {
		float result = 0;
		
		if(!isNull(element)) {
			try {
				result = element.getAsFloat();
			}catch(NumberFormatException e) {
				
			}
		}
		return result;
	}
	
	private static double doubleFromElement(JsonElement element) {
		double result = 0;
		
		if(!isNull(element)) {
			try {
				result = element.getAsDouble();
			}catch(NumberFormatException e) {
				
			}
		}
		return result;
	}
	
	/**
	 * Unlike the other converters, this keeps Gson's own Number for the value. Text that is not
	 * numeric, and booleans, fall back to Integer 0.
	 */
	private static Number numberFromElement(JsonElement element) {
		Number result = 0;
		
		if(isNull(element)) {
			result = 0;
		}else {
			Integer intValue = new Integer(0);
			
			try {
				// getAsNumber reads text lazily, so the text is parsed here to reach the fallback
				// now; a boolean fails the parse too.
				element.getAsBigDecimal();
				result = element.getAsNumber();
			}catch(NumberFormatException e) {
				result = intValue;
			}
		}
		return result;
	}
		
	/**
	 * Missing and JSON-null members give null, but a present value that cannot be parsed gives 0.
	 * For example, {"a":"x"} yields 0 for "a" and null for "b".
	 */
	public static Integer integerForKey(JsonObject inObj, String inKey) {
		Integer result = null;
		
		if(inObj != null) {
			JsonElement jsonValue = inObj.get(inKey);
			if(isValid(jsonValue)) result = intFromElement(jsonValue);
		}
		return result;
	}
	
	/**
	 * Same lookup as integerForKey, but absence also yields 0, so callers cannot tell a missing
	 * key from a stored zero.
	 */
	public static int integerValueForKey(JsonObject inObj, String inKey) {
		int result = 0;
		
		if(inObj != null) {
			JsonElement jsonValue = inObj.get(inKey);
			if(isValid(jsonValue)) result = intFromElement(jsonValue);
		}
		return result;
	}
	
	public static Long longForKey(JsonObject inObj, String inKey) {
		Long result = null;
		
		if(inObj != null) {
			JsonElement jsonValue = inObj.get(inKey);
			if(isValid(jsonValue)) result = longFromElement(jsonValue);
		}
		return result;
	}
	
	public static long longValueForKey(JsonObject inObj, String inKey) {
		long result = 0;
		
		if(inObj != null) {
			JsonElement jsonValue = inObj.get(inKey);
			if(isValid(jsonValue)) result = longFromElement(jsonValue);
		}
		return result;
	}
	
	public static Double doubleForKey(JsonObject inObj, String inKey) {
		Double result = null;
		
		if(inObj != null) {
			JsonElement jsonValue = inObj.get(inKey);
			if(isValid(jsonValue)) result = doubleFromElement(jsonValue);
		}
		return result;
	}
	
	public static double doubleValueForKey(JsonObject inObj, String inKey) {
		double result = 0;
		
		if(inObj != null) {
			JsonElement jsonValue = inObj.get(inKey);
			if(isValid(jsonValue)) result = doubleFromElement(jsonValue);
		}
		return result;
	}
	
	public static Float floatForKey(JsonObject inObj, String inKey) {
		Float result = null;
		
		if(inObj != null) {
			JsonElement jsonValue = inObj.get(inKey);
			if(isValid(jsonValue)) result = floatFromElement(jsonValue);
		}
		return result;
	}
	
	public static float floatValueForKey(JsonObject inObj, String inKey) {
		float result = 0;
		
		if(inObj != null) {
			JsonElement jsonValue = inObj.get(inKey);
			if(isValid(jsonValue)) result = floatFromElement(jsonValue);
		}
		return result;
	}
	
	public static Number numberForKey(JsonObject inObj, String inKey) {
		Number result = null;
		
		if(inObj != null) {
			JsonElement jsonValue = inObj.get(inKey);
			if(isValid(jsonValue)) result = numberFromElement(jsonValue);
		}
		return result;
	}
	
	/**
	 * getAsString returns the text of any primitive, so a number member 3 comes back as "3". An
	 * object or array member makes getAsString throw.
	 */
	public static String stringForKey(JsonObject inObj, String inKey) {
		String result = null;		
		
		if(inObj != null) {
			JsonElement jsonValue = inObj.get(inKey);
			if(isValid(jsonValue) == true) result = jsonValue.getAsString();
		}
		return result;
	}
	
	public static JsonArray arrayForKey(JsonObject inObj, String inKey) {
		JsonArray result = null;		
		
		if(inObj != null) {
			JsonElement jsonValue = inObj.get(inKey);
			if(isValid(jsonValue) == true) result = jsonValue.getAsJsonArray();
		}
		return result;
	}
	
	/**
	 * A missing or null member goes through the JsonArray overload and yields an empty list, not
	 * null.
	 */
	public static ArrayList<String> arrayListForKey(JsonObject inObj, String inKey) {
		JsonArray array = arrayForKey(inObj, inKey);
		return arrayListFromJson(array);
	}
		
	public static JsonObject objectForKey(JsonObject inObj, String inKey) {
		JsonObject result = null;	
		
		if(inObj != null) {
			JsonElement jsonValue = inObj.get(inKey);
			if(isValid(jsonValue) == true) result = jsonValue.getAsJsonObject();
		}
		return result;
	}
	
	/**
	 * Nested values come from Gson's Object handling. Numbers therefore arrive as Double, so
	 * {"a":{"n":3}} gives n mapped to 3.0, and nested objects become maps.
	 */
	public static HashMap<String, Object> mapForKey(JsonObject inObj, String inKey) {
		JsonObject obj = objectForKey(inObj, inKey);
		return mapFromJson(obj);
	}
	
	/**
	 * Like arrayListToJson, this round-trips through text so the result is an independent
	 * JsonObject. The map must serialize to a JSON object for getAsJsonObject to succeed.
	 */
	public static JsonObject mapToJson(Map<String, Object> inMap) {
		JsonObject result = null;
		
		if(inMap != null) {
			Gson gWithAdapter = new Gson();
			Type mapType = new TypeToken<HashMap<String, Object>>() {}.getType();
			String listAsJsonString = gWithAdapter.toJson(inMap, mapType);
			JsonElement listAsJsonElement = jsonElementFromString(listAsJsonString);
			result = listAsJsonElement.getAsJsonObject();
		}
		return result;
	}
	
	public static JsonObject mapToJson(Map<?,?> inMap, Type inType) {
		JsonObject result = null;
		
		if(inMap != null) {
			Gson gWithAdapter = new Gson();
			String listAsJsonString = gWithAdapter.toJson(inMap, inType);
			JsonElement listAsJsonElement = jsonElementFromString(listAsJsonString);
			result = listAsJsonElement.getAsJsonObject();
		}
		return result;
	}
	
	/**
	 * A null object gives null. The cast is unchecked, because deserialize returns Object built
	 * for the HashMap type token.
	 */
	public static HashMap<String, Object> mapFromJson(JsonObject inObj) {
		HashMap<String, Object> result = null;
		
		if(inObj != null) {
			Object data = deserialize(inObj, new TypeToken<HashMap<String, Object>>() {}.getType());
			result = (data != null ? (HashMap<String, Object>)data : null);
		}
		return result;
	}
	
	/**
	 * Text that is not a JSON object, or fails to parse, gives null rather than an exception.
	 */
	public static HashMap<String, Object> mapFromJson(String inJsonString) {
		Object data = null;
		
		JsonObject location = jsonObjectFromString(inJsonString);
		if(location != null) data = deserialize(location, new TypeToken<HashMap<String, Object>>() {}.getType());
		return (data != null ? (HashMap<String, Object>)data : null);
	}
	
	/**
	 * Uses the same Object mapping as mapFromJson, so numbers become Double here too.
	 */
	public static Hashtable<String, Object> hashTableFromJson(JsonObject inObj) {
		Hashtable<String, Object> result = null;
		
		if(inObj != null) {
			Gson gWithAdapter = new Gson();
			Type listType = new TypeToken<HashMap<String, Object>>() {}.getType();
			HashMap<String, Object> members = gWithAdapter.fromJson(inObj, listType);
			// A Hashtable refuses null values, so members set to JSON null are left out.
			members.values().removeAll(Collections.singleton(null));
			result = new Hashtable<>(members);
		}
		return result;
	}
	
	/**
	 * Each copy overload writes the tree to text and parses it back. The result is a deep copy
	 * that later edits to either tree do not affect.
	 */
	public static JsonArray copyJsonObject(JsonArray inObj) {
		return (inObj != null ? jsonArrayFromString(inObj.toString()) : null);
	}
	
	public static JsonElement copyJsonObject(JsonElement inObj) {
		return (inObj != null ? jsonElementFromString(inObj.toString()) : null);
	}
	
	public static JsonObject copyJsonObject(JsonObject inObj) {
		return (inObj != null ? jsonObjectFromString(inObj.toString()) : null);
	}
	
	/**
	 * Returns null for a non-array instead of throwing as JsonElement.getAsJsonArray would.
	 * Callers can pass any parse result straight in.
	 */
	public static JsonArray getAsJsonArray(JsonElement inElement) {
		JsonArray result = null;
		if(inElement != null && inElement.isJsonArray()) result = inElement.getAsJsonArray();
		return result;
	}
	
	public static JsonObject getAsJsonObject(JsonElement inElement) {
		JsonObject result = null;
		if(inElement != null && inElement.isJsonObject()) result = inElement.getAsJsonObject();
		return result;
	}
	
	public static JsonArray jsonArrayFromString(String inString) {
		JsonElement element = jsonElementFromString(inString);
		return getAsJsonArray(element);
	}
	
	/**
	 * Only JsonSyntaxException is caught, and it is printed and turned into null. Lenient reading
	 * accepts looser input such as a bare word like abc, which becomes a string primitive.
	 */
	public static JsonElement jsonElementFromString(String inString) {
		JsonElement result = null;
		
		try {
			if(WDTStringUtils.isValid(inString) == true) {
				Gson gWithAdapter = new Gson();
								
				StringReader inputReader = new StringReader(inString);
				JsonReader reader = new JsonReader(inputReader);
				reader.setLenient(true);
				
				result = gWithAdapter.fromJson(reader, JsonElement.class);
			}			
		}catch(JsonSyntaxException thrownException) {
			thrownException.printStackTrace();
		}
		return result;
	}
	
	public static JsonObject jsonObjectFromString(String inString) {
		// A null string gives null. Valid JSON that is not an object, such as [1], also gives null
		// through getAsJsonObject.
		JsonElement element = (inString != null ? jsonElementFromString(inString) : null);
		return getAsJsonObject(element);
	}
	
	/**
	 * new String(byte[]) decodes with the platform default charset. Data is read back correctly
	 * only when it was written with the same charset, as dataFromJsonObject does.
	 */
	public static JsonArray jsonArrayFromData(byte[] inData) {
		return (inData != null ? jsonArrayFromString(new String(inData)) : null);
	}
	
	public static JsonObject jsonObjectFromData(byte[] inData) {
		return (inData != null ? jsonObjectFromString(new String(inData)) : null);
	}
	
	public static byte[] dataFromJsonObject(JsonObject inObj) {
		// Encodes with the platform default charset, matching the decoding in jsonObjectFromData
		// and jsonArrayFromData.
		return (inObj != null ? inObj.toString().getBytes() : null);
	}
		
	/**
	 * Returns a new HashSet copy of the keys, so changing it does not alter the object. A null
	 * object yields an empty set.
	 */
	public static Set<String> keySet(JsonObject inObj) {
		Set<Map.Entry<String, JsonElement>> entries = (inObj != null ? inObj.entrySet() : new HashSet<Map.Entry<String, JsonElement>>());
		Set<String> result = new HashSet<String>(entries.size());
		
		for(Map.Entry<String, JsonElement> entry : entries) result.add(entry.getKey());
		return result;
	}
	
	/**
	 * A null set gives an empty array. Otherwise each string is parsed as JSON, as in
	 * addStringToArray, so "1" becomes a number. Element order follows the set's iteration order.
	 */
	public static JsonArray jsonArrayFromSet(Set<String> inSet) {
		JsonArray result = (inSet == null ? new JsonArray() : null);
		
		if(result == null) {
			Iterator<String> i = inSet.iterator();
			result = new JsonArray();
			
			while(i.hasNext()) result.add(jsonElementFromString(i.next()));
		}
		return result;
	}
	
	/**
	 * Removing before adding places the key last in the object's insertion order when it is
	 * re-set. A null value is stored as JSON null rather than deleting the key.
	 */
	public static void setProperty(JsonObject inObj, String inProperty, String inValue) {
		if(inObj != null) {
			boolean hasProperty = inObj.has(inProperty);
			
			if(hasProperty == true) inObj.remove(inProperty);
			
			inObj.addProperty(inProperty, inValue);
		}
	}
	
	public static void setProperty(JsonObject inObj, String inProperty, JsonObject inValue) {
		if(inObj != null) {
			boolean hasProperty = inObj.has(inProperty);
			
			if(hasProperty == true) inObj.remove(inProperty);
			
			inObj.add(inProperty, inValue);
		}
	}
	
	/**
	 * Builds a new Gson for every call. The adapter is registered for exactly inClass, so
	 * subclasses of that class are not covered.
	 */
	public static Gson gsonWithTypeAdapter(Class<?> inClass, Object inTypeAdapterObj) {
		Gson result;
		
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(inClass, inTypeAdapterObj);
		result = gsonBuilder.create();
		
		return result;
	}
	
	public static JsonElement serialize(Object inObj) {
		Gson gWithAdapter = new Gson();
		return gWithAdapter.toJsonTree(inObj);
	}
	
	public static JsonElement serialize(Object inObj, Type inTypeToken) {
		Gson gWithAdapter = new Gson();
		return gWithAdapter.toJsonTree(inObj, inTypeToken);
	}
	
	public static JsonElement serialize(Object inObj, Class<?> inClass, Object inAdapterObj) {
		Gson gWithAdapter = gsonWithTypeAdapter(inClass, inAdapterObj);
		return gWithAdapter.toJsonTree(inObj);
	}
	
	/**
	 * Gson converts the tree directly here, so no text parsing happens. A null element
	 * short-circuits to null before a Gson is created.
	 */
	public static Object deserialize(JsonElement inJson, Type inTypeToken) {
		Object result;
		if(inJson != null) {
			Gson gWithAdapter = new Gson();
			result = gWithAdapter.fromJson(inJson, inTypeToken);
		}else {
			result = null;
		}
		return result;
	}
	
	/**
	 * Parses the text directly, so malformed input throws JsonSyntaxException. The Class overload
	 * below goes through jsonElementFromString, which returns null instead.
	 */
	public static Object deserialize(String inJson, Type inTypeToken) {
		Object result;
		if(inJson != null) {
			Gson gWithAdapter = new Gson();
			
			StringReader inputReader = new StringReader(inJson);
			JsonReader reader = new JsonReader(inputReader);
			reader.setLenient(true);
			
			result = gWithAdapter.fromJson(reader, inTypeToken);
		}else {
			result = null;
		}
		return result;
	}
	
	/**
	 * Gson returns null for a null element, so a failed parse upstream surfaces as a null result.
	 */
	public static Object deserialize(JsonElement inElement, Class<?> inClass) {
		Gson gWithAdapter = new Gson();
		return gWithAdapter.fromJson(inElement, inClass);
	}
	
	public static Object deserialize(String inJsonElement, Class<?> inClass) {
		JsonElement element = jsonElementFromString(inJsonElement);
		return deserialize(element, inClass);
	}
	
	/**
	 * inMap must be non-null. A missing key passes a null element on and yields null.
	 */
	public static Object deserialize(JsonObject inMap, String inKey, Class<?> inClass) {
		JsonElement element = inMap.get(inKey);
		return deserialize(element, inClass);
	}
		
	public static Object deserialize(JsonElement inElement, Class<?> inClass, Object inAdapterObj) {
		Gson gWithAdapter = gsonWithTypeAdapter(inClass, inAdapterObj);
		return gWithAdapter.fromJson(inElement, inClass);
	}
	
	public static Object deserialize(String inJsonElement, Class<?> inClass, Object inAdapterObj) {
		JsonElement element = jsonElementFromString(inJsonElement);
		return deserialize(element, inClass, inAdapterObj);
	}
	
	/**
	 * An index outside the array, including a negative one, returns null instead of throwing. JSON
	 * null entries also return null.
	 */
	public static String stringFromArrayAtIndex(JsonArray inArray, int inIndex) {
		String result = null;
		try {
			JsonElement jsonValue = inArray.get(inIndex);
			if(isValid(jsonValue) == true) result = jsonValue.getAsString();
		}catch(IndexOutOfBoundsException ex) {
			
		}
		return result;
	}
	
	/**
	 * Returns null when the entry at the index is not an object, as well as when the index is out
	 * of range.
	 */
	public static JsonObject objectFromArrayAtIndex(JsonArray inArray, int inIndex) {
		JsonObject result = null;	
		try {
			result = getAsJsonObject(inArray.get(inIndex));
		}catch(IndexOutOfBoundsException ex) {
			
		}
		return result;
	}
	
	public static JsonArray arrayFromArrayAtIndex(JsonArray inArray, int inIndex) {
		JsonArray result = null;	
		try {
			result = getAsJsonArray(inArray.get(inIndex));
		}catch(IndexOutOfBoundsException ex) {
			
		}
		return result;
	}
	
	/**
	 * getAsDouble parses string primitives too, so an entry of "2.5" gives 2.5.
	 */
	public static Double doubleFromArrayAtIndex(JsonArray inArray, int inIndex) {
		Double result = null;		
		try {
			JsonElement jsonValue = inArray.get(inIndex);
			if(isValid(jsonValue) == true) result = new Double(jsonValue.getAsDouble());
		}catch(IndexOutOfBoundsException ex) {
			
		}
		return result;
	}
	
	/**
	 * Returns 0 for an out-of-range index or a null entry, so a stored 0 looks the same as a
	 * missing one.
	 */
	public static double doubleValueFromArrayAtIndex(JsonArray inArray, int inIndex) {
		double result = 0;		
		try {
			JsonElement jsonValue = inArray.get(inIndex);
			if(isValid(jsonValue) == true) result = jsonValue.getAsDouble();
		}catch(IndexOutOfBoundsException ex) {
			
		}
		return result;
	}

}
