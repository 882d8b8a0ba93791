/*
 * Turns an Object holding a Float, Double, Integer or numeric String into all four primitive
 * number types at once. The constructor picks a branch by the exact runtime class and fills every
 * field from that one value. Each static parse helper builds a throwaway instance and reads one
 * field.
 */
package com.valteno.android.core.extras;

public class WDTNumber {

    /**
     * These zero defaults stay for null input and for any other class, such as Long or Short,
     * because the class test is exact rather than instanceof.
     */
    private Integer intNumber = 0;
    private Long longNumber = 0L;
    private Float floatNumber = 0f;
    private Double doubleNumber = 0d;

    public WDTNumber(Object inNumber) {

        if (inNumber != null) {
            Class c = inNumber.getClass();
            if (c == Float.class) {
                floatNumber = (Float)inNumber;
                doubleNumber = floatNumber.doubleValue();
                // Casting truncates toward zero, so -2.7f gives -2. NaN gives 0, and values out of
                // range clamp to the int or long limits.
                intNumber =  floatNumber.intValue();
                longNumber = floatNumber.longValue();
            } else if (c == Double.class) {
                doubleNumber = (Double)inNumber;
                floatNumber = doubleNumber.floatValue();
                intNumber = doubleNumber.intValue();
                longNumber = doubleNumber.longValue();
            } else if (c == Integer.class) {
                intNumber = (Integer)inNumber;
                longNumber = intNumber.longValue();
                floatNumber = intNumber.floatValue();
                doubleNumber = intNumber.doubleValue();
            } else if (c == String.class) {
                // A string is read as a number, and int and long truncate it as the Double branch
                // does, e.g. "2.5" gives 2. Text that is no number throws NumberFormatException.
                String stringNumber = inNumber.toString();
                doubleNumber = Double.parseDouble(stringNumber);
                intNumber = doubleNumber.intValue();
                longNumber = doubleNumber.longValue();
                // The float is parsed from the text itself rather than narrowed from the double,
                // so both come from the same string independently.
                floatNumber = Float.parseFloat(stringNumber);
            }
        }

    }

    public int intValue() {
        return intNumber;
    }

    public long longValue() {
        return longNumber;
    }

    public float floatValue() {
        return floatNumber;
    }

    public double doubleValue() {
        return doubleNumber;
    }

    /**
     * The helpers return 0 for null or an unsupported type, and throw NumberFormatException for a
     * String that is not a number.
     */
    public static int parseInt(Object inNumber) {
        return new WDTNumber(inNumber).intValue();
    }

    public static long parseLong(Object inNumber) {
        return new WDTNumber(inNumber).longValue();
    }

    public static float parseFloat(Object inNumber) {
        return new WDTNumber(inNumber).floatValue();
    }

    public static double parseDouble(Object inNumber) {
        return new WDTNumber(inNumber).doubleValue();
    }
}
