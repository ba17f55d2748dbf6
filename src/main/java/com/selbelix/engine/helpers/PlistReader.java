package com.selbelix.engine.helpers;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads XML property lists: dict, array, string, integer, real, true, false, date and data become
 * HashMap, ArrayList, String, Integer (or Long), Double, Boolean and String. A list whose root is
 * not a dict, or that does not parse, gives null.
 */
public class PlistReader {

    public static HashMap<String, Object> parse(InputStream stream) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(stream, null);
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG && !parser.getName().equals("plist")) {
                    Object root = readValue(parser);
                    return root instanceof HashMap ? (HashMap<String, Object>) root : null;
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Parses and closes the stream.
     */
    public static HashMap<String, Object> fromStream(InputStream stream) {
        try {
            return parse(stream);
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Reads the file of that name in the app's files directory; null when there is none.
     */
    public static HashMap<String, Object> fromFile(String name, Context context) {
        File f = new File(context.getFilesDir(), name);
        if (!f.isFile()) return null;
        try {
            return fromStream(new FileInputStream(f));
        } catch (IOException e) {
            return null;
        }
    }

    // The parser stands on the value's start tag; it is left on its end tag.
    private static Object readValue(XmlPullParser parser) throws Exception {
        String tag = parser.getName();
        if (tag.equals("dict")) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            String key = null;
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                if (parser.getName().equals("key")) {
                    key = parser.nextText();
                } else {
                    map.put(key, readValue(parser));
                }
            }
            return map;
        }
        if (tag.equals("array")) {
            ArrayList<Object> list = new ArrayList<Object>();
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                list.add(readValue(parser));
            }
            return list;
        }
        if (tag.equals("true") || tag.equals("false")) {
            parser.nextTag();
            return Boolean.valueOf(tag.equals("true"));
        }
        // a string keeps its spaces (a section title of one space is a separator)
        String text = parser.nextText();
        if (tag.equals("integer")) {
            long value = Long.parseLong(text.trim());
            if (value == (int) value) return Integer.valueOf((int) value);
            return Long.valueOf(value);
        }
        if (tag.equals("real")) {
            return Double.valueOf(text.trim());
        }
        return text;
    }
}
