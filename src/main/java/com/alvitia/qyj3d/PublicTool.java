/*
 * Flattens either a JSONObject or a plain object into a new HashMap from names to values.
 */
package com.alvitia.qyj3d;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PublicTool {

    /**
     * A JSONObject's keys, or an object's own instance fields, with their values.
     */
    public static Map<String, Object> obj2Map(Object obj) {
        Map<String, Object> map = new HashMap<>();
        // A JSONObject copies only its top-level keys through opt, so nested objects stay
        // JSONObject values in the map.
        if (obj instanceof JSONObject) {
            JSONObject json = (JSONObject) obj;
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, json.opt(key));
            }
            return map;
        }
        // getDeclaredFields covers only the class's own fields, not inherited ones. A null obj
        // fails here with a NullPointerException.
        for (Field field : obj.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            // Lets private fields be read; a field that still can't be read is logged and left out
            // of the map.
            field.setAccessible(true);
            try {
                map.put(field.getName(), field.get(obj));
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return map;
    }
}
