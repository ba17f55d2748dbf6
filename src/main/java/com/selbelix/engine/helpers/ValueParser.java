/*
 * Converts loosely typed configuration values into Boolean, Integer, HashMap, List or String,
 * returning null instead of throwing when a value can't be read as that type. getNested walks a
 * key path in the same lenient way.
 */
package com.selbelix.engine.helpers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads typed values out of the configuration's maps; a value of another type gives null.
 */
public class ValueParser {

    /**
     * Follows the keys through nested maps; null when a key is missing or a step is not a map.
     */
    public static Object getNested(Map<String, Object> map, String[] keys) {
        Object current = map;
        for (String key : keys) {
            // A null key stops the walk instead of being looked up, and an empty key array returns
            // the map itself.
            if (!(current instanceof Map) || key == null) return null;
            current = ((Map<?, ?>) current).get(key);
        }
        return current;
    }

    public static Boolean toBoolean(Object value) {
        if (value instanceof Boolean) return (Boolean) value;
        // A number counts as true when its int part is non-zero, so 0.5 gives false.
        if (value instanceof Number) return ((Number) value).intValue() != 0;
        // A string is true only for "true" in any case or for "1", after trimming; any other
        // string gives false, not null.
        if (value instanceof String) return Boolean.valueOf(((String) value).trim().equalsIgnoreCase("true") || ((String) value).trim().equals("1"));
        return null;
    }

    public static Integer toInteger(Object value) {
        // intValue truncates, so 2.9 gives 2.
        if (value instanceof Number) return ((Number) value).intValue();
        if (value instanceof String) {
            try {
                return Integer.valueOf(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public static HashMap<String, Object> toMap(Object value) {
        if (value instanceof HashMap) return (HashMap<String, Object>) value;
        if (value instanceof Map) return new HashMap<String, Object>((Map<String, Object>) value);
        return null;
    }

    @SuppressWarnings("unchecked")
    public static List<Object> toList(Object value) {
        return value instanceof List ? (List<Object>) value : null;
    }

    public static String toStr(Object value) {
        if (value == null) return null;
        if (value instanceof String) return (String) value;
        if (value instanceof Number || value instanceof Boolean) return value.toString();
        return null;
    }
}
