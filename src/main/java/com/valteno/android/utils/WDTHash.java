package com.valteno.android.utils;

import java.lang.reflect.Array;

/**
 * Utility methods to aid in hash code creation.
 */
public final class WDTHash {
	/** Starting value from which hash codes are generated. */
	public static final int SEED = 23;
	
	/**
	 * Create and return a new hash code by incrementally updating a current <code>aSeed</code>. 
	 * @param aSeed - current hash code
	 * @param aBoolean - field value to add to hash code
	 * @return new hash code
	 */
	public static int hash(int aSeed, boolean aBoolean) {
		// Each step computes seed * 37 + value with wrapping int overflow, so hash(SEED, true) is
		// 23 * 37 + 1 = 852.
		return scaleSeed(aSeed) + (aBoolean ? 1 : 0);
	}
	
	/**
	 * Create and return a new hash code by incrementally updating a current <code>aSeed</code>. 
	 * @param aSeed - current hash code
	 * @param aChar - field value to add to hash code
	 * @return new hash code
	 */
	public static int hash(int aSeed, char aChar) {
		return scaleSeed(aSeed) + (int)aChar;
	}
	
	/**
	 * Create and return a new hash code by incrementally updating a current <code>aSeed</code>. 
	 * @param aSeed - current hash code
	 * @param aInt - field value to add to hash code
	 * @return new hash code
	 */
	public static int hash(int aSeed, int aInt) {
		return scaleSeed(aSeed) + aInt;
	}
	
	/**
	 * Create and return a new hash code by incrementally updating a current <code>aSeed</code>. 
	 * @param aSeed - current hash code
	 * @param aLong - field value to add to hash code
	 * @return new hash code
	 */
	public static int hash(int aSeed, long aLong) {
		// Folds the high 32 bits into the low 32, matching Long.hashCode, so 1L << 32 contributes
		// 1.
		return scaleSeed(aSeed) + (int)(aLong ^ (aLong >>> 32));
	}
	
	/**
	 * Create and return a new hash code by incrementally updating a current <code>aSeed</code>. 
	 * @param aSeed - current hash code
	 * @param aFloat - field value to add to hash code
	 * @return new hash code
	 */
	public static int hash(int aSeed, float aFloat) {
		// floatToIntBits maps every NaN to one value and keeps 0.0f and -0.0f distinct, consistent
		// with Float.equals.
		return hash(aSeed, Float.floatToIntBits(aFloat));
	}
	
	/**
	 * Create and return a new hash code by incrementally updating a current <code>aSeed</code>. 
	 * @param aSeed - current hash code
	 * @param aDouble - field value to add to hash code
	 * @return new hash code
	 */
	public static int hash(int aSeed, double aDouble) {
		return hash(aSeed, Double.doubleToLongBits(aDouble));
	}
	
	/**
	 * Create and return a new hash code by incrementally updating a current <code>aSeed</code>. 
	 * Arrays are hashed element by element.
	 * @param aSeed - current hash code
	 * @param aObject - field value to add to hash code
	 * @return new hash code
	 */
	public static int hash(int aSeed, Object aObject) {
		int result = aSeed;
		
		// A null adds 0 like an int 0, while an empty array adds nothing, so null and an empty
		// array hash differently.
		if(aObject == null) {
			result = hash(result, 0);
		}else if(!isArray(aObject)){
			result = hash(result, aObject.hashCode());
		}else {
			int length = Array.getLength(aObject);
			
			// Array.get boxes primitives, so int[]{5} hashes as hash(seed, 5). Nested arrays
			// recurse, and element order changes the result.
			for(int idx = 0; idx < length; ++idx) result = hash(result, Array.get(aObject, idx));
		}
		return result;
	}
	
	/**
	 * Multiply the seed by 37
	 * @param aSeed - seed value to scale
	 * @return scaled value
	 */
	private static int scaleSeed(int aSeed) {
		return aSeed * 37;
	}
	
	/**
	 * Determine if provided <code>aObject</code> is an array
	 * @param aObject - object to determine array type
	 * @return true - <code>aObject</code> is an array, false otherwise
	 */
	private static boolean isArray(Object aObject) {
		return aObject.getClass().isArray();
	}

}
