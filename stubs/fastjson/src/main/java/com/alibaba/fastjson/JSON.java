/*
 * Stand-in for the maker's JSON library (com.alibaba.fastjson), which may not be fetched.
 * Written from the plug-in's callers only: it holds just the members they call, and hands the
 * parsing and writing on to Gson.
 */
package com.alibaba.fastjson;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

public abstract class JSON {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * Parses a JSON object. Null or blank text gives null; text that is not a JSON object throws.
     */
    public static JSONObject parseObject(String text) {
        JsonElement element = parse(text);
        if (element == null) {
            return null;
        }
        if (!element.isJsonObject()) {
            throw new JsonParseException("not a JSON object: " + text);
        }
        return toJSONObject(element.getAsJsonObject());
    }

    /**
     * Parses a JSON text into the given class (for example TreeMap.class). Null or blank text
     * gives null; invalid JSON throws.
     */
    public static <T> T parseObject(String text, Class<T> clazz) {
        JsonElement element = parse(text);
        if (element == null) {
            return null;
        }
        return GSON.fromJson(element, clazz);
    }

    /**
     * Parses a JSON array. Null or blank text gives null; text that is not a JSON array throws.
     */
    public static JSONArray parseArray(String text) {
        JsonElement element = parse(text);
        if (element == null) {
            return null;
        }
        if (!element.isJsonArray()) {
            throw new JsonParseException("not a JSON array: " + text);
        }
        return toJSONArray(element.getAsJsonArray());
    }

    /**
     * Writes an object (maps, lists, JSONObject, JSONArray, beans) as compact JSON text. Null map
     * values are left out.
     */
    public static String toJSONString(Object object) {
        return GSON.toJson(object);
    }

    // strict parse of the whole text; null for null or blank text
    private static JsonElement parse(String text) {
        if (text == null || text.trim().length() == 0) {
            return null;
        }
        JsonReader reader = new JsonReader(new StringReader(text));
        reader.setStrictness(Strictness.STRICT);
        try {
            JsonElement element = JsonParser.parseReader(reader);
            if (reader.peek() != JsonToken.END_DOCUMENT) {
                throw new JsonParseException("unexpected text after the JSON value: " + text);
            }
            return element;
        } catch (IOException e) {
            throw new JsonParseException(e);
        }
    }

    private static JSONObject toJSONObject(JsonObject object) {
        JSONObject result = new JSONObject();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            result.put(entry.getKey(), toJava(entry.getValue()));
        }
        return result;
    }

    private static JSONArray toJSONArray(JsonArray array) {
        JSONArray result = new JSONArray();
        for (JsonElement element : array) {
            result.add(toJava(element));
        }
        return result;
    }

    private static Object toJava(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonObject()) {
            return toJSONObject(element.getAsJsonObject());
        }
        if (element.isJsonArray()) {
            return toJSONArray(element.getAsJsonArray());
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            BigDecimal number = primitive.getAsBigDecimal();
            if (number.scale() <= 0) {
                try {
                    return number.intValueExact();
                } catch (ArithmeticException notInt) {
                    try {
                        return number.longValueExact();
                    } catch (ArithmeticException notLong) {
                        return number;
                    }
                }
            }
            return number;
        }
        return primitive.getAsString();
    }
}
