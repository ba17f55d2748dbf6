/*
 * Each method delegates to ValueParser. Only asList adds work: it copies a List that is not an
 * ArrayList into a new ArrayList, while an ArrayList is returned as the same object.
 */
package com.selbelix.engine.helpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * ValueParser's typed reads for module data; a value of another type gives null.
 */
public class TypeConverter {

    public static ArrayList<Object> asList(Object value) {
        List<Object> list = ValueParser.toList(value);
        return list == null || list instanceof ArrayList ? (ArrayList<Object>) list : new ArrayList<Object>(list);
    }

    public static HashMap<String, Object> asMap(Object value) {
        return ValueParser.toMap(value);
    }

    public static String asString(Object value) {
        return ValueParser.toStr(value);
    }

    public static Integer asInteger(Object value) {
        return ValueParser.toInteger(value);
    }

    public static Boolean asBoolean(Object value) {
        return ValueParser.toBoolean(value);
    }
}
