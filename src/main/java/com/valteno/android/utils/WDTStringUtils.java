/*
 * Static helpers for checking, trimming, converting and splitting strings, and for converting
 * strings to and from lists, arrays, Gson JsonArrays, RectF and Bundle extras. A string counts as
 * empty when it is null, zero-length or the literal text "null", and the validity and
 * character-class checks build on that test. The list, array and JSON converters call one another,
 * and listToDelimitedString is their shared joining step. The regex-based methods put their
 * arguments into patterns, so delimiters and character sets are read as regex syntax.
 */
package com.valteno.android.utils;

import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.util.Patterns;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

public final class WDTStringUtils {

    /**
     * The platform line separator is read once when the class loads, and
     * addLineBreakAfterSubstring inserts it.
     */
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");
    public static final String CHAR_COMMA = ",";
    public static final String URL_SEPARATOR = "/";
    public static final String CHARSET_DECIMAL = "0123456789";
    public static final String CHARSET_UPPERCASE_LETTER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    public static final char DEGREE_SYMBOL = 0x00B0;
    /**
     * isValid and isEmpty treat this literal text as a missing value, so the string "null" counts
     * as empty.
     */
    public static final String NULL_STRING = "null";

    /**
     * This is the exact negation of isEmpty: it is true only for a non-null, non-empty string
     * other than "null".
     */
    public static boolean isValid(String inString) {
        return (inString != null) && (inString.length() > 0) && !inString.equals(NULL_STRING);
    }

    /**
     * Missing values become "", so callers can display or concatenate the result without null
     * checks; the text "null" also becomes "".
     */
    public static String validateText(String inString) {
        return (isValid(inString) ? inString : "");
    }

    public static boolean isEmpty(String inString) {
        return (inString == null) || (inString.length() == 0) || (inString.equals(NULL_STRING));
    }

    /**
     * Every run of whitespace anywhere is removed, so " a b\tc " gives "abc"; a null input throws
     * NullPointerException.
     */
    public static String stripWhitespace(String inString) {
        return inString.replaceAll("\\s+", "");
    }

    public static String stripLeadingWhitespace(String inString) {
        return inString.replaceAll("^\\s+", "");
    }

    public static String stripTrailingWhitespace(String inString) {
        return inString.replaceAll("\\s+$", "");
    }

    /**
     * Everything except ASCII digits is dropped, so "(555) 12-34" gives "5551234".
     */
    public static String stripNonNumeric(String inString) {
        return inString.replaceAll("\\D+","");
    }

    /**
     * Only ASCII letters and digits survive; accented letters are removed rather than converted,
     * and removeDiacriticals is what converts them.
     */
    public static String stripNonAlphaNumeric(String inString) {
        return inString.replaceAll("[^A-Za-z0-9]", "");
    }

    /**
     * inCharSet is placed inside a regex character class, so characters such as ']', '\\', '^' or
     * '-' keep their regex meaning; stringComprisedOfCharacterSet compares characters literally
     * instead.
     */
    public static String stripCharacterSet(String inString, String inCharSet) {
        return inString.replaceAll(String.format("[%s]", inCharSet), "");
    }

    /**
     * The pattern is sized to the input, so "abc" is tested against [a-zA-Z]{3}; only ASCII
     * letters pass, and "null" returns false even though it is all letters.
     */
    public static boolean isAlpha(String inString) {
        return !isEmpty(inString) && (inString.matches(String.format(Locale.US, "[a-zA-Z]{%d}", inString.length())));
    }

    /**
     * The indices follow String.substring, with the end exclusive, and an out-of-range pair
     * throws. The emptiness check applies to the whole string, not the slice, so "ab12" with 0 and
     * 2 gives true.
     */
    public static boolean isAlphaForRange(String inString, int inStartIndex, int inEndIndex) {
        return !isEmpty(inString) && (WDTStringUtils.isAlpha(inString.substring(inStartIndex, inEndIndex)));
    }

    /**
     * Only ASCII digits are accepted, so signs, decimal points and spaces fail: "123" gives true
     * and "-1" gives false.
     */
    public static boolean isNumeric(String inString) {
        return !isEmpty(inString) && (inString.matches(String.format(Locale.US, "[0-9]{%d}", inString.length())));
    }

    public static boolean isNumericForRange(String inString, int inStartIndex, int inEndIndex) {
        return !isEmpty(inString) && WDTStringUtils.isNumeric(inString.substring(inStartIndex, inEndIndex));
    }

    /**
     * \w also admits the underscore, so "a_1" passes.
     */
    public static boolean isAlphaNumeric(String inString) {
        return !isEmpty(inString) && (inString.matches(String.format(Locale.US, "\\w{%d}", inString.length())));
    }

    public static boolean isAlphaNumericForRange(String inString, int inStartIndex, int inEndIndex) {
        return !isEmpty(inString) && (WDTStringUtils.isAlphaNumeric(inString.substring(inStartIndex, inEndIndex)));
    }

    /**
     * The input must be non-null. Text that Double.valueOf rejects yields NaN instead of an
     * exception, so "abc" gives NaN, while " 2.5 " gives 2.5 because valueOf trims surrounding
     * whitespace.
     */
    public static double doubleValueOrNan(String inString) {
        double value = Double.NaN;
        // "nan" in any letter case short-circuits to NaN; Double.valueOf itself accepts only the
        // exact spelling "NaN".
        if (!inString.toLowerCase(Locale.US).equals("nan")) {
            try {
                value = Double.valueOf(inString);
            } catch (NumberFormatException ex) {}
        }

        return value;
    }

    /**
     * Same rules as doubleValueOrNan, at float precision.
     */
    public static float floatValueOrNan(String inString) {
        float value = Float.NaN;
        if (!inString.toLowerCase(Locale.US).equals("nan")) {
            try {
                value = Float.valueOf(inString);
            } catch (NumberFormatException ex) {}
        }

        return value;
    }

    /**
     * The value is scaled, rounded with rint and scaled back: 3.14159 with 2 places gives 314.159,
     * then 314.0, then "3.14". rint rounds halves to even, so 0.125 gives 12.5, then 12.0, then
     * "0.12"; 2.0 gives "2.0", not "2.00".
     */
    public static String getRoundedDouble(double inValue, int inNumDecimalPlaces) {
        double power = Math.pow(10, inNumDecimalPlaces);
        return Double.toString(Math.rint(inValue * power) / power);
    }

    /**
     * A null list yields null, an empty list yields "", and ["a","b"] with "," yields "a,b"; null
     * elements appear as "null".
     */
    public static String listToDelimitedString(List<String> inList, String inDelimiter) {
        String output;
        if (inList == null) {
            output = null;
        }
        else {
            StringBuilder stringBuilder = new StringBuilder();
            Iterator<String> iter = inList.iterator();
            while (iter.hasNext()) {
                stringBuilder.append(iter.next());

                // The delimiter is written only between elements, never after the last one.
                if (iter.hasNext()) {
                    stringBuilder.append(inDelimiter);
                }
            }

            output = stringBuilder.toString();
        }

        return output;
    }

    /**
     * The TypeToken keeps the List<String> generic type for WDTGsonUtils serialization, and the
     * result is turned back into a JsonArray.
     */
    public static JsonArray listToJsonArray(List<String> inList) {
        Type type = new TypeToken<List<String>>(){}.getType();
        return WDTGsonUtils.getAsJsonArray(WDTGsonUtils.serialize(inList, type));
    }

    /**
     * Elements are joined without JSON quoting or escaping, so ["a","b"] becomes "[a,b]";
     * listToJsonArray is the method that produces quoted strings.
     */
    public static String listToJsonArrayString(List<String> inList) {
        return "[" + listToDelimitedString(inList, CHAR_COMMA) + "]";
    }

    /**
     * A correctly sized array is passed to toArray, so the elements are copied into it and that
     * same array is returned; a null list throws.
     */
    public static String[] listToStringArray(List<String> inList) {
        String[] result = new String[inList.size()];
        inList.toArray(result);
        return result;
    }

    /**
     * The delimiter is a regex for String.split, so "|" or "." need escaping, and trailing empty
     * fields are dropped: "a,b,," gives [a, b]. Null input gives an empty list, and the result is
     * a growable ArrayList rather than the fixed-size Arrays.asList view.
     */
    public static List<String> delimitedStringToList(String inString, String inDelimiter) {
        List<String> list;
        if (inString == null) {
            list = new ArrayList<String>();
        }
        else {
            String[] strArray = inString.split(inDelimiter);
            list = new ArrayList<String>(Arrays.asList(strArray));
        }

        return list;
    }

    /**
     * The list is serialized to JSON text with Gson and parsed back, giving a JsonArray of quoted
     * strings; null input becomes an empty array.
     */
    public static JsonArray delimitedStringToJsonArray(String inString, String inDelimiter) {
        List<String> list = delimitedStringToList(inString, inDelimiter);

        Gson gson = new Gson();
        String json = gson.toJson(list);
        JsonParser parser = new JsonParser();
        return parser.parse(json).getAsJsonArray();
    }

    /**
     * Splitting works as in delimitedStringToList, but null stays null here instead of becoming
     * empty.
     */
    public static String[] delimitedStringToStringArray(String inString, String inDelimiter) {
        return (inString == null) ? null : inString.split(inDelimiter);
    }

    /**
     * Gson reads the array into a list of strings, and listToDelimitedString then joins them.
     */
    public static String jsonArrayToDelimitedString(JsonArray inList, String inDelimiter) {
        Gson gson = new Gson();
        Type strArrayType = new TypeToken<ArrayList<String>>(){}.getType();
        ArrayList<String> strArray = gson.fromJson(inList, strArrayType);

        return listToDelimitedString(strArray, inDelimiter);
    }

    /**
     * The elements are copied into a new ArrayList so the result can grow; a null array throws.
     */
    public static List<String> stringArrayToList(String[] inStringArray) {
        return new ArrayList<String>(Arrays.asList(inStringArray));
    }

    /**
     * The first element is written before the loop, so the separator only goes between elements:
     * {"a","b","c"} with "-" gives "a-b-c", and an empty array gives "".
     */
    public static String stringArrayToDelimitedString(String inArray[], String strSeperator){
        StringBuffer sb= new StringBuffer();

        if (inArray.length > 0) {
            sb.append(inArray[0]);

            for (int x=1; x < inArray.length; x++) {
                sb.append(strSeperator);
                sb.append(inArray[x]);
            }
        }

        return sb.toString();
    }

    /**
     * Each character is compared literally against every character of inCharSet. An empty input
     * returns true, and "12a" with CHARSET_DECIMAL returns false, with scanning stopping at 'a'.
     */
    public static boolean stringComprisedOfCharacterSet(String inString, String inCharSet) {
        boolean allCharactersInSet = true;

        int i=0;

        // Iterate while there are still characters and while all others have been in the set
        while (allCharactersInSet && i < inString.length()) {
            // Check the current character to see if it is in the set of allowed characters
            boolean currentCharInSet = false;
            char currentChar = inString.charAt(i++);

            int j=0;
            while (!currentCharInSet && j < inCharSet.length()) {
                currentCharInSet = (currentChar == inCharSet.charAt(j++));
            }

            allCharactersInSet = currentCharInSet;
        }

        return allCharactersInSet;
    }

    /**
     * Uri.encode percent-escapes characters as UTF-8 bytes and leaves letters, digits and a few
     * unreserved marks alone, so a space becomes "%20".
     */
    public static String encodeUTF8(String inString) {
        return Uri.encode(inString);
    }

    /**
     * Only the first character is checked and leading whitespace is not skipped; an empty string
     * throws.
     */
    public static boolean isJsonArray(String inString) {
        return (inString.charAt(0) == '[');
    }

    /**
     * The method expects exactly four numeric strings; any other length leaves every coordinate at
     * zero.
     */
    public static RectF stringArrayToRectF(String []inCoords) {
        // Default coordinate value
        float left = 0;
        float top = 0;
        float right = 0;
        float bottom = 0;

        try {
            // Assign coordinate values (top comes before left in the array)
            if (inCoords.length == 4) {
                // {"10","20","30","40"} gives a rectangle with left 20, top 10, right 40 and
                // bottom 30.
                top = Float.valueOf(inCoords[0]);
                left = Float.valueOf(inCoords[1]);
                bottom = Float.valueOf(inCoords[2]);
                right = Float.valueOf(inCoords[3]);
            }
        }
        catch(NumberFormatException e) {
            // Fall back to zero on bad numbers
            left = 0;
            top = 0;
            bottom = 0;
        }

        // Return the parsed coordinates
        return new RectF(left, top, right, bottom);
    }

    /**
     * Values come out in left, top, right, bottom order as Float.toString text, such as "20.0".
     */
    public static String []rectFtoStringArray(RectF inRect) {
        return new String[]{
                Float.toString(inRect.left),
                Float.toString(inRect.top),
                Float.toString(inRect.right),
                Float.toString(inRect.bottom)
        };
    }

    /**
     * The input must be non-empty; the last character is returned as a one-character string.
     */
    public static String lastChar(String inString) {
        return inString.substring(inString.length() - 1);
    }

    /**
     * The last occurrence is used: "a/b/c" with "/" gives "/c" when including the search string
     * and "c" otherwise. When including, a missing match is clamped by Math.max to index 0 and
     * gives the whole string.
     */
    public static String substringFrom(String inFullString, String inSearchSubstring, boolean inIncludeSearchString) {
        int searchSubstringPosition = inFullString.lastIndexOf(inSearchSubstring);

        return inIncludeSearchString ? inFullString.substring(Math.max(searchSubstringPosition, 0)) : inFullString.substring(searchSubstringPosition + inSearchSubstring.length());
    }

    /**
     * This returns everything before the last occurrence, so "a/b/c" with "/" gives "a/b"; when
     * there is no match the input comes back unchanged.
     */
    public static String substringTo(String inFullString, String inSearchSubstring) {
        int searchSubstringPosition = inFullString.lastIndexOf(inSearchSubstring);

        return (searchSubstringPosition != -1) ? inFullString.substring(0, searchSubstringPosition) : inFullString;
    }

    /**
     * Matching ignores case: "yes", "TRUE" and "1" give true, while "no", "Y", "on", null, "" and
     * "null" give false.
     */
    public static boolean parseBoolean(String boolString) {
        boolean value = false;

        if (!isEmpty(boolString)) {
            String lowerCase = boolString.toLowerCase(Locale.US);
            boolean noSpaces = lowerCase.equals("yes");
            boolean trueSpaces = lowerCase.equals("true");
            boolean oneSpaces = lowerCase.equals("1");
            value = (noSpaces || trueSpaces || oneSpaces);
        }

        return value;
    }

    /**
     * The key goes through WDTIntentUtils.fullExtraName before the lookup, so callers pass the
     * short name; the default is returned whenever getString yields null.
     */
    public static String getBundleExtraWithDefault(Bundle inBundle, String inExtra, String inDefault) {
        String result = inBundle.getString(WDTIntentUtils.fullExtraName(inExtra));
        return (result != null) ? result : inDefault;
    }

    /**
     * prepend("x", "y") gives "xy"; both arguments must be non-null, because concat throws on a
     * null argument.
     */
    public static String prepend(String inStringToPrepend, String inSrcString) {
        return inStringToPrepend.concat(inSrcString);
    }

    /**
     * The input needs at least one character; only the first is uppercased, using the default
     * locale, so "hELLO" gives "HELLO".
     */
    public static String capitalizeFirstLetter(String inString) {
        String first = inString.substring(0, 1);
        String rest = inString.substring(1);
        return String.format("%s%s", first.toUpperCase(), rest);
    }

    /**
     * r falls in 0..51: values below 26 map to 'A'+r and the rest to 'a'+(r-26), so r=30 gives
     * 'e'.
     */
    public static char randomChar() {
        int r = (int)(Math.random() * 52);
        char base = (char) ((r < 26) ? 'A' : 'a');
        return (char) (base + (r % 26));
    }

    /**
     * The replacement is literal, through String.replace, and not a regex; if any argument is null
     * the result is null.
     */
    public static String replaceAll(String inString, String inSearch, String inReplace) {
        String result = null;

        if ((inString != null) && (inSearch != null) && (inReplace != null)) {
            result = inString.replace(inSearch, inReplace);
        }

        return result;
    }

    /**
     * The method returns the text after the last separator and skips exactly one character past
     * it, so it suits single-character separators: "a/b/c.txt" with "/" gives "c.txt". With no
     * separator the whole path comes back, and a null argument gives null.
     */
    public static String lastPathComponent(String inPath, String inPathSeparator) {

        String output = null;

        if (inPath != null && inPathSeparator != null) {
            output = inPath;

            int lastSeparatorIndex = output.lastIndexOf(inPathSeparator);

            if (lastSeparatorIndex != -1) {
                output = output.substring(lastSeparatorIndex + 1, output.length());
            }
        }

        return output;
    }

    /**
     * Only the first occurrence is used: "Hello, World" with "," gives "Hello," followed by
     * LINE_SEPARATOR and "World", with the space dropped.
     */
    public static String addLineBreakAfterSubstring(String inString, String inSubstring) {
        String output = inString;

        if (inString != null && inSubstring != null) {
            // Search for substring in the string
            int substringIndex = inString.indexOf(inSubstring);

            // If found, insert line break after the substring, replacing the character that follows it
            if (substringIndex != -1) {
                String beginningString = inString.substring(0, substringIndex + inSubstring.length());
                // Math.min keeps the start in bounds when the substring ends the string: "abc"
                // with "c" clamps the start to 3, so the closing part is "" and the output ends
                // with the line break.
                String closingString = inString.substring(Math.min(substringIndex + inSubstring.length() + 1, inString.length()), inString.length());

                output = String.format("%s%s%s", beginningString, LINE_SEPARATOR, closingString);
            }
        }

        return output;
    }

    /**
     * NFD splits "é" into "e" plus a combining accent, and the regex strips the combining mark,
     * giving "e"; letters with no decomposition, such as "ø", stay. Null input gives null.
     */
    public static String removeDiacriticals(String inString) {
        String output = null;

        if (inString != null) {
            output = Normalizer.normalize(inString, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
        }

        return output;
    }

    /**
     * The sequence must be non-null, not empty or "null", and must fully match Android's
     * Patterns.EMAIL_ADDRESS.
     */
    public final static boolean isValidEmail(CharSequence target) {
        return (target != null) && !WDTStringUtils.isEmpty(target.toString()) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }
}
