/*
 * Stand-in for the maker's JSON library (com.alibaba.fastjson), which may not be fetched.
 * Written from the plug-in's callers only: a JSON object is a Map<String, Object>; parsing and
 * writing are handed on to Gson (see JSON).
 */
package com.alibaba.fastjson;

import java.util.LinkedHashMap;

public class JSONObject extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    /**
     * The value as text, or null when the key is missing or its value is null.
     */
    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }
}
