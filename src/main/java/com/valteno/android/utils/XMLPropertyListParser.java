/*
 * Reads an XML property list from a stream during construction and builds it into nested
 * LinkedHashMap and ArrayList objects, which the two root getters return. parseStream walks
 * pull-parser events: the first dict or array tag becomes the root, later containers are attached
 * to the current container and pushed on a stack, and closing tags pop back to the enclosing
 * container. Key, integer, real, boolean and string tags add values to the current container. Any
 * exception is caught and printed, leaving whatever was built up to that point.
 */
package com.valteno.android.utils;

import android.util.Xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;

public final class XMLPropertyListParser {

    /**
     * This is set only when the first container tag is a dict; if the document starts with an
     * array it stays null.
     */
    private LinkedHashMap<String, Object> rootDictionary = null;
    /**
     * This is set only when the first container tag is an array; if the document starts with a
     * dict it stays null.
     */
    private ArrayList<Object> rootArray = null;

    /**
     * All parsing happens here, so the getters can be used right after construction; each returns
     * null unless the stream's first container was of its type.
     */
    public XMLPropertyListParser(InputStream inStream) {
        parseStream(inStream);
    }

    public LinkedHashMap<String, Object> getRootDictionary() {
        return rootDictionary;
    }

    public ArrayList<Object> getRootArray() {
        return rootArray;
    }

    /**
     * Values inside an array are appended to it; others go into the dictionary under the last key.
     */
    private static void putValue(boolean inArray, ArrayList<Object> inList, LinkedHashMap<String, Object> inDict, String inKey, Object inValue) {
        if (inArray) {
            inList.add(inValue);
        }
        else {
            inDict.put(inKey, inValue);
        }
    }

    /**
     * dict and array point to the innermost open container of each kind, inArray says which of the
     * two receives values, and dictKey holds the last key read.
     */
    private void parseStream(InputStream inStream) {
        LinkedHashMap<String, Object> dict = null;
        ArrayList<Object> array = null;

        XmlPullParser parser = Xml.newPullParser();
        try {
            // A null encoding lets the parser work out the encoding from the stream itself.
            parser.setInput(inStream, null);

            // Get our current event (start/end tag, etc)
            int currentEvent = parser.getEventType();

            // Stack of arrays and dictionaries (for nesting)
            Stack<Object> nested = new Stack<Object>();

            // Dictionary key
            String dictKey = null;

            // Keeps track if we are in the array or not
            boolean inArray = false;

            // Set once the closing plist tag is reached
            boolean stop = false;

            // The loop ends at the end of the document or at the closing plist tag, whichever
            // comes first.
            while (currentEvent != XmlPullParser.END_DOCUMENT && !stop) {
                switch(currentEvent) {
                    case XmlPullParser.START_TAG:
                        String name = parser.getName();

                        // Dictionary
                        if (name.equalsIgnoreCase("dict")) {
                            // If either root is already set, this dict is nested: it is attached
                            // to the enclosing array or put under the last key of the enclosing
                            // dict, and then becomes the current dict.
                            if (this.rootArray != null || this.rootDictionary != null) {
                                LinkedHashMap<String, Object> newDict = new LinkedHashMap<String, Object>();
                                nested.push(newDict);

                                if (inArray) {
                                    array.add(newDict);
                                }
                                else {
                                    dict.put(dictKey, newDict);
                                }

                                dict = newDict;
                            }
                            else {
                                // The first container becomes the root and sits at the bottom of
                                // the stack.
                                this.rootDictionary = new LinkedHashMap<String, Object>();
                                this.rootDictionary.clear();
                                nested.push(this.rootDictionary);

                                dict = this.rootDictionary;
                            }

                            // Values that follow go into this dict until an array opens or the
                            // dict closes.
                            inArray = false;
                        }

                        // Key
                        else if (name.equalsIgnoreCase("key")) {
                            // nextText reads the key and moves to its end tag; the key is never
                            // cleared, so it stays in use until the next key tag.
                            dictKey = parser.nextText();
                        }

                        // Integer value
                        else if (name.equalsIgnoreCase("integer")) {
                            // Values that fit in an int are stored as Integer and the rest as
                            // Long, so 42 gives Integer 42 and 3000000000 gives a Long. Malformed
                            // text throws NumberFormatException, and the outer catch then ends the
                            // parse.
                            long integerValue = Long.parseLong(parser.nextText());
                            putValue(inArray, array, dict, dictKey, integerValue == (int) integerValue ? (Object) Integer.valueOf((int) integerValue) : (Object) Long.valueOf(integerValue));
                        }

                        // Real (float) value
                        else if (name.equalsIgnoreCase("real")) {
                            putValue(inArray, array, dict, dictKey, Double.valueOf(parser.nextText()));
                        }

                        // True/False (boolean) values
                        else if (name.equalsIgnoreCase("true") || name.equalsIgnoreCase("false")) {
                            // The value comes from the tag name, since <true/> and <false/> carry
                            // no text.
                            putValue(inArray, array, dict, dictKey, Boolean.valueOf(name));
                        }

                        // String values
                        else if (name.equalsIgnoreCase("string")) {
                            if (inArray) {
                                array.add(parser.nextText());
                            }
                            else {
                                dict.put(dictKey, parser.nextText());
                            }
                        }

                        // Array
                        else if (name.equalsIgnoreCase("array")) {
                            // Nested arrays are attached and pushed the same way as nested dicts.
                            if (this.rootArray != null || this.rootDictionary != null) {
                                ArrayList<Object> newArray = new ArrayList<Object>();
                                nested.push(newArray);

                                if (inArray) {
                                    array.add(newArray);
                                }
                                else {
                                    dict.put(dictKey, newArray);
                                }

                                array = newArray;
                            }
                            else {
                                this.rootArray = new ArrayList<Object>();
                                this.rootArray.clear();
                                nested.push(this.rootArray);

                                array = this.rootArray;
                            }

                            // Flag that we are in an array
                            inArray = true;
                        }

                        break;

                    // End tags
                    case XmlPullParser.END_TAG:
                        name = parser.getName();

                        // Done with dict or array
                        if (name.equalsIgnoreCase("dict") || name.equalsIgnoreCase("array")) {
                            // Pop the current object off the stack and switch to the one below it

                            // Remove current object
                            nested.pop();

                            // See what is next in the list for processing (if anything)
                            if (!nested.empty()) {
                                Object next = nested.peek();

                                // The container now on top decides which pointer is restored: a
                                // LinkedHashMap matches dict's class and resumes dict mode, and
                                // anything else is treated as an array. While no dict has been
                                // opened, dict is null and the top must be an array.
                                if (dict != null && next.getClass() == dict.getClass()) {
                                    dict = (LinkedHashMap<String, Object>) next;
                                    inArray = false;
                                }
                                else {
                                    array = (ArrayList<Object>) next;
                                    inArray = true;
                                }
                            }
                        }

                        // End of document
                        else if (name.equalsIgnoreCase("plist")) {
                            // Events after the closing plist tag are ignored.
                            stop = true;
                        }
                        break;

                    default:
                        break;
                }
                // After nextText the parser sits on the value's end tag, so next() moves past it
                // instead of reading the value again.
                currentEvent = parser.next();
            }

        }
        catch (Exception ex) {
            // The exception is printed and swallowed, so a malformed stream leaves a partial tree
            // instead of failing the constructor.
            ex.printStackTrace();
        }
    }
}
