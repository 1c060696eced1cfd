/*
 * Stand-in for the maker's JSON library (com.alibaba.fastjson), which may not be fetched.
 * Written from the plug-in's callers only: a JSON array is a List<Object>; parsing and writing
 * are handed on to Gson (see JSON).
 */
package com.alibaba.fastjson;

import java.util.ArrayList;

public class JSONArray extends ArrayList<Object> {

    private static final long serialVersionUID = 1L;

    /**
     * The element at the index as a JSON object; an element that is not an object throws
     * ClassCastException.
     */
    public JSONObject getJSONObject(int index) {
        return (JSONObject) get(index);
    }

    public String toJSONString() {
        return JSON.toJSONString(this);
    }
}
