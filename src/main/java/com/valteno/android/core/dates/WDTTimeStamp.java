/*
 * Wraps a single count of milliseconds since the Unix epoch and exposes it in milliseconds,
 * seconds and minutes. A stamp can be created from the clock, from an offset, or from seconds or
 * milliseconds values. That same long is the only state written to and read from a Parcel,
 * compared for equality and ordering, and hashed.
 */
package com.valteno.android.core.dates;

import android.os.Parcel;
import android.os.Parcelable;

import com.valteno.android.utils.WDTJavaUtils;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Keeps track of a time stamp in milliseconds since January 1, 1970.
 */
public class WDTTimeStamp
implements Parcelable, Serializable, Comparable<WDTTimeStamp>, Comparator<WDTTimeStamp> {

    /**
     * Delegates to the private Parcel constructor, which must read exactly the one long that
     * writeToParcel writes.
     */
    public static final Parcelable.Creator<WDTTimeStamp> CREATOR = new Creator<WDTTimeStamp>() {
        @Override public WDTTimeStamp createFromParcel(Parcel parcel) {
            return fromParcel(parcel); }
        @Override public WDTTimeStamp[] newArray(int i) {
            return newTimeStampArray(i); }
        public WDTTimeStamp fromParcel(Parcel parcel) {
            return new WDTTimeStamp(parcel); }
        public WDTTimeStamp[] newTimeStampArray(int size) {
            return new WDTTimeStamp[size]; }
    };

    public static WDTTimeStamp now() {
        WDTTimeStamp nowStamp = new WDTTimeStamp();
        return nowStamp;
    }
    
    public static WDTTimeStamp distantPast() {
    	// Epoch zero, which sorts before any stamp taken from the clock.
    	return new WDTTimeStamp(0L);
    }
    
	public static WDTTimeStamp timestampWithIntervalSinceNow(long inIntervalMillis) {
		long timeMS = System.currentTimeMillis() + inIntervalMillis;
		return new WDTTimeStamp(timeMS);
	}
	
	public static WDTTimeStamp timestampWithIntervalSinceDate(long inIntervalMillis, WDTTimeStamp inSinceDate) {
		long timeMS = inSinceDate.milliseconds() + inIntervalMillis;
		return new WDTTimeStamp(timeMS);
	}
	
	public static WDTTimeStamp timestampSecondsSince1970(int inUnixTimeStampSeconds) {
		// Casting first makes the multiplication use long arithmetic, so large second counts such
		// as 2,000,000,000 do not wrap around before conversion.
		long timeMS = (long)inUnixTimeStampSeconds * WDTDate.MILLIS_PER_SECOND;
		return new WDTTimeStamp(timeMS);
	}
	
	public static WDTTimeStamp timestampMillisSince1970(long inUnixTimeStampMillis) {
		return new WDTTimeStamp(inUnixTimeStampMillis);
	}

    private long millis;

    public WDTTimeStamp() {
        this.millis = System.currentTimeMillis();
    }
    
	private WDTTimeStamp(long inMillisSinceJan1970) {
		this.millis = inMillisSinceJan1970;
	}
	
	public long milliseconds() {
		return this.millis;
	}
	
	public long seconds() {
		// Integer division drops any remainder, so partial seconds and minutes are lost.
		return this.millis / WDTDate.MILLIS_PER_SECOND;
	}
	
	public long minutes() {
		return this.millis / WDTDate.MILLIS_PER_MINUTE;
	}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeLong(millis);
    }

    private WDTTimeStamp(Parcel in) {
    	millis = in.readLong();
    }

    /**
     * Simple implementation of {@link #equals(Object)}. Checks to see if the 
     * millis of this instance matches the millis of the other object.
     */
    @Override
    public boolean equals(Object inObject) {
        return WDTJavaUtils.genericEquals(this, inObject, WDTTimeStamp.class,
        		new WDTJavaUtils.WDTEqualsCallback() {
            @Override
            public boolean equalsObject(Object inObject) {
                WDTTimeStamp stamp = (WDTTimeStamp)inObject;
                return millis == stamp.millis;
            }
         });
    }

    @Override
    public int hashCode() {
        // Folds the high and low 32 bits together, the same result as Long.hashCode, so equal
        // millis always give equal hashes.
        return (int)(millis ^ (millis >>> 32));
    }
    
    @Override
    public int compareTo(WDTTimeStamp inOtherDate) {
    	// Explicit comparisons give -1, 0 or 1; subtracting the longs and casting to int could
    	// overflow and flip the sign.
    	long a = this.milliseconds();
    	long b = inOtherDate.milliseconds();
    	int retVal = 0;
    	
    	if (a < b) {
    		retVal = -1;
    	} else if (a > b) {
    		retVal = 1;
    	}
    	
    	return retVal;
    }

	@Override
	public int compare(WDTTimeStamp lhs, WDTTimeStamp rhs) {
		// The instance's own value is ignored when it is used as a Comparator.
		return lhs.compareTo(rhs);
	}

}
