/*
 * Collects JSONObjects in call order into one JSONArray; toString gives its JSON text, which is
 * "[]" when nothing was added.
 */
package com.elnofen.project.utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 逐个加入JSONObject，toString()得到json数组文本
 */
public class JsonArrayDefine {
    private final JSONArray array = new JSONArray();

    public void add(JSONObject object) {
        array.put(object);
    }

    @Override
    public String toString() {
        return array.toString();
    }
}
