/*
 * Models a location alert built from JSON or plain strings, deriving its level and colors from the
 * suffix of its lowercased type code. The string constructor reads the expiry as seconds since
 * 1970 in UTC and the bounds as a comma-separated list. loadDetails fetches the full text
 * asynchronously through WDTPushManager, and parseDetails fills in the header, body, speakable
 * text, audio URL and bounds from the reply. The alert travels through an Android Parcel, and
 * writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.valteno.android.location.feeds.datamodel.locationalert;

import android.graphics.Color;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.valteno.android.core.dates.WDTDate;
import com.valteno.android.core.dates.WDTTimeStamp;
import com.valteno.android.core.extras.WDTLatLng;
import com.valteno.android.core.extras.WDTLatLngBounds;
import com.valteno.android.pushlib.WDTPushManager;
import com.valteno.android.utils.WDTGsonUtils;
import com.valteno.android.utils.WDTResourceUtils;
import com.valteno.android.utils.WDTStringUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.TimeZone;

public class WDTAlert implements Parcelable {

    public interface WDTAlertCallback {
		public void onDetailsLoaded(WDTAlert inAlert);
	}
	
	/**
	 * The order of these constants matters, because the level is parceled as its ordinal and read
	 * back by index.
	 */
	public enum EnumAlertLevel {
		CLEAR,
		ADVISORY,
		WATCH,
		WARNING,
		LIGHTNING,
	}
	
	public static final String TYPE_LIGHTNING = "ltg";
	public static final String TYPE_LIGHTNING_ALLCLEAR = "ltgac";
	
	
	/**
	 * Parsed as an integer by alertId and sent as the key when fetching alert text.
	 */
	protected String mIdentifier;
	protected String mAlertName;
	protected String mType;
	protected URL mAudioUrl;
	protected WDTDate mExpirationDate;
	/**
	 * Starts as an empty rectangle so getLatLngBounds and writeToParcel have values even when no
	 * bounds were set.
	 */
	protected RectF mBounds = new RectF();
	protected EnumAlertLevel mAlertLevel;
	protected String mDetailText;
	protected String mFullText = "";
	protected String mHeader;
	protected String mSpeakableText;
	/**
	 * True while a text fetch is outstanding, so that loadDetails starts at most one request at a
	 * time.
	 */
	protected boolean mLoadingDetails;
	
	public WDTAlert(){}
	
	/**
	 * Passes the rectangle's right and bottom as the first point's two values and left and top as
	 * the second's, matching the field order that setBounds fills.
	 */
	public WDTLatLngBounds getLatLngBounds() {
	    return new WDTLatLngBounds(new WDTLatLng(mBounds.right, mBounds.bottom), new WDTLatLng(mBounds.left, mBounds.top));
	}
	
	/**
	 * Reads the values back in exactly the order writeToParcel wrote them. An empty name, header
	 * or speakable text becomes null again.
	 */
	protected WDTAlert(Parcel in) {
	    mIdentifier = in.readString();
	    mAlertName = in.readString();
	    mType = in.readString();
	    mFullText = in.readString();
	    mHeader = in.readString();
	    mSpeakableText = in.readString();
	    if (WDTStringUtils.isEmpty(mAlertName))
	        mAlertName = null;
	    if (WDTStringUtils.isEmpty(mHeader))
	        mHeader = null;
	    if (WDTStringUtils.isEmpty(mSpeakableText))
	        mSpeakableText = null;
	    
	    long temp = in.readLong();
	    // The long is the expiry in milliseconds, wrapped back into a UTC date.
	    mExpirationDate = new WDTDate(temp, TimeZone.getTimeZone("UTC"));
	    float left   = in.readFloat();
	    float top    = in.readFloat();
	    float right  = in.readFloat();
	    float bottom = in.readFloat();
	    mBounds = new RectF(left, top, right, bottom);
	    
	    // The level is always written as an ordinal (CLEAR when null)
	    mAlertLevel = EnumAlertLevel.values()[in.readInt()];
	}
	
	/**
	 * inType must be non-null, and it is lowercased with Locale.US so the suffix checks below give
	 * the same result in every default locale. The display name is looked up by the lowercased
	 * type.
	 */
	public WDTAlert(String inIdentifier, String inType, String inAudioUrl, String inExpDate, String inBounds) {
	    mIdentifier = inIdentifier;
	    
	    mType = inType.toLowerCase(Locale.US);
	    mAlertName = WDTResourceUtils.getStringByName(mType);
	    if(inAudioUrl != null)
	    {
	        setAudioUrl(inAudioUrl);

	    }
	    
	    // inExpDate must be a decimal count of seconds since 1970, or Integer.valueOf throws
	    // NumberFormatException. For example, "3600" gives one hour after the epoch in UTC.
	    mExpirationDate = WDTDate.dateFromTimeStamp(WDTTimeStamp.timestampSecondsSince1970(Integer.valueOf(inExpDate)), TimeZone.getTimeZone("UTC"));
	    setBounds(inBounds);
	    
	    
	    // CLEAR stays when no rule below matches.
	    mAlertLevel = EnumAlertLevel.CLEAR;
	    
        // The two lightning codes are tested first and get fixed text. After that the last letter
        // decides: "w" gives WARNING, "a" gives WATCH, and "y" or "s" gives ADVISORY.
        if (TYPE_LIGHTNING.equals(mType)) {
            mAlertLevel = EnumAlertLevel.LIGHTNING;
            mDetailText = mFullText = "Lightning has been detected.";
            
        } else if (TYPE_LIGHTNING_ALLCLEAR.equals(mType)) {
            mAlertLevel = EnumAlertLevel.LIGHTNING;
            mDetailText = mFullText = "Lightning all clear.";
            
        } else if (mType.endsWith("w")) {
            mAlertLevel = EnumAlertLevel.WARNING;
            
        } else if (mType.endsWith("a")) {
            mAlertLevel = EnumAlertLevel.WATCH;
            
        } else if (mType.endsWith("y") || mType.endsWith("s")) {
            mAlertLevel = EnumAlertLevel.ADVISORY;
        }
	}
	
	/**
	 * Takes the ID, TYPE, AUDIO, END and BOUNDS strings. TYPE and END feed toLowerCase and
	 * Integer.valueOf in the main constructor, so null values there throw.
	 */
	public WDTAlert(JsonObject inJSON)
	{
		this(WDTGsonUtils.stringForKey(inJSON, "ID"), WDTGsonUtils.stringForKey(inJSON, "TYPE"), WDTGsonUtils.stringForKey(inJSON, "AUDIO"), WDTGsonUtils.stringForKey(inJSON, "END"), WDTGsonUtils.stringForKey(inJSON, "BOUNDS"));
	}
	
	/**
	 * A malformed URL leaves any earlier mAudioUrl unchanged.
	 */
	public void setAudioUrl(String inUrl) {
	    try {
            mAudioUrl = new URL(inUrl);
        } catch (MalformedURLException e) {
            // Invalid URLs are ignored.
        }
	    
	}
	
	/**
	 * Splits on commas and lets WDTStringUtils.stringArrayToRectF build the rectangle. Input that
	 * fails isValid leaves the earlier bounds in place.
	 */
	public void setBounds(String inBounds) {
	    String[] split = null;
	    if(WDTStringUtils.isValid(inBounds)) {
	        split = inBounds.split(",");
	    }
        if(split != null) {
            mBounds = WDTStringUtils.stringArrayToRectF(split);
        }
	    
	}
	
	/**
	 * A type ending in "w" is red and one ending in "a" is orange. Every other type, including
	 * advisories and both lightning codes, keeps the yellow default.
	 */
	public int alertColor() {
		int inColor = Color.rgb(255, 204, 0); // default is yellow
		if (mType != null) {
			boolean warn = mType.endsWith("w");
			boolean watch = mType.endsWith("a");
			
			if (warn) {
				inColor = Color.rgb(0xFF, 0x3B, 0x26); // red
			} else if (watch) {
				inColor = Color.rgb(0xFF, 0x95, 0x00); // orange
			} 
		}
		return inColor;
	}
	
	/**
	 * Only types ending in "y" get brown text, so an advisory ending in "s" keeps white text.
	 */
	public int textColor() {
		int inColor = Color.WHITE; // default is white
		if (mType != null) {
			boolean advisory = mType.endsWith("y");
			
			if (advisory) {
				inColor = Color.rgb(0x87, 0x59, 0x00); // brown
			}
		}
		return inColor;
	}
	
	/**
	 * Returns 0 when there is no identifier. A non-numeric identifier throws
	 * NumberFormatException.
	 */
	public int alertId() {
	    return mIdentifier != null ? Integer.valueOf(mIdentifier) : 0;
	}
	
	public String identifier() {
		return mIdentifier;
	}
	
	public String alertName() {
		return mAlertName;
	}
	
	public String type() {
		return mType;
	}
	
	public URL audioUrl() {
		return mAudioUrl;
	}
	
	public WDTDate expirationDate() {
		return mExpirationDate;
	}
	
	public boolean hasExpired() {
		return mExpirationDate.isPast();
	}
	
	/**
	 * Joins the two parts with a space, for example "Expires in" and "2h 5m" become "Expires in 2h
	 * 5m".
	 */
	public String expirationRelativeToNow() {
		String[] comp = expirationRelativeToNowComponents();
		return String.format("%s %s", comp[0], comp[1]);
	}
	
	/**
	 * Splits the remaining time into whole hours and leftover minutes. For example, 2h 5m 30s
	 * gives fullHours 2 and minutes 5, so the result is "Expires in" and "2h 5m". For 40s,
	 * fullHours and minutes are both 0, and since minutes is a whole number the 0.5 test fails,
	 * giving "Expiring" and "Now". Any case where the sub-hour remainder is not positive takes the
	 * Expired branch.
	 */
	public String[] expirationRelativeToNowComponents() {
	    long now = System.currentTimeMillis();
	    long diff = mExpirationDate.timeInMillis() - now;
	    
	    long fullHours = diff  / WDTDate.MILLIS_PER_HOUR;
	    long partMinutes = diff - (WDTDate.MILLIS_PER_HOUR * fullHours);
	    long minutes = partMinutes / WDTDate.MILLIS_PER_MINUTE;
	    
	    String[] key = {"", ""};
	    
	    String hoursStr = Long.valueOf(fullHours).toString();
	    String minStr = Long.valueOf(minutes).toString();
	    
        if (partMinutes > 0) {
            if (fullHours > 0) {
                key[0] = "Expires in";
                key[1] = String.format("%sh %sm", hoursStr, minStr);
                
            } else {
                if (minutes > 0.5) {
                    key[0] = "Expires in";
                    key[1] = String.format("%sm", minStr);
                } else {
                    key[0] = "Expiring";
                    key[1] = "Now";
                }
            }
        } else {
            key[0] = "Expired";
            key [1] = String.format("%sh %sm ago", hoursStr, minStr);
        }
        return key;
	}
	
	public RectF bounds() {
		return mBounds;
	}
	
	public EnumAlertLevel alertLevel() {
		return mAlertLevel;
	}
	
	public String alertText() {
		return mFullText;
	}
	
	public void setAlertText(String inAlertText) {
	    mFullText = inAlertText;
	}
	
	public String speakableText() {
		return mSpeakableText;
	}

	public String detailText() {
		return mDetailText;
	}
	
	/**
	 * If text is already present and a callback is given, the callback fires at once. A fetch is
	 * still started when none is running, so the same callback can fire again when the fetch ends.
	 * While a fetch is in progress, a second call does not attach its callback to that fetch.
	 */
	public void loadDetails(final WDTAlertCallback inCallback) {
		if (WDTStringUtils.isValid(mFullText) && inCallback != null) {
			inCallback.onDetailsLoaded(this);
		}

		if (!mLoadingDetails) {
			mLoadingDetails = true;
			
			WDTPushManager.getInstance().getAlertTextForAlertId(mIdentifier, new WDTPushManager.WDTPushCallback() {
				
				@Override
				public void onResponse(JsonObject inJson, IOException inError) {
					// On failure both texts get a fixed message. mDetailText then mirrors
					// mFullText in either case, and the flag is cleared before the callback, so
					// the callback may call loadDetails again.
					boolean success = inJson != null && inError == null;
					
					if (success) {
						parseDetails(inJson, inError);
                        
					} else {
						mFullText = "Unable to load alert text.";
						mSpeakableText = "Unable to load alert text.";
					}
					
					mDetailText = mFullText;
					mLoadingDetails = false;
					
					if (inCallback != null) {
						inCallback.onDetailsLoaded(WDTAlert.this);
					}
				}
			});
		}
	}

	/**
	 * Uses the first element of the "OUTPUT" array when that key is present, otherwise the reply
	 * object itself. BODY falls back to HEADER when empty. Each field is overwritten only when the
	 * reply has a valid value, so earlier text, audio and bounds survive gaps in the reply.
	 */
	private void parseDetails(JsonObject inJson, IOException inError) {
        boolean success = inJson != null && inError == null;
        if (success) {
            JsonObject pull = null;
            JsonArray array = WDTGsonUtils.arrayForKey(inJson, "OUTPUT");
            
            if (array != null) {
                // An "OUTPUT" array must hold at least one JSON object, since Gson's get(0) throws
                // on an empty array and the cast fails on a non-object.
                pull = (JsonObject) array.get(0); // only the first element is used
            } else {
                pull = inJson;
            }
            
            String bodyMessage = WDTGsonUtils.stringForKey(pull, "BODY");
            mHeader = WDTGsonUtils.stringForKey(pull, "HEADER");
            if (WDTStringUtils.isEmpty(bodyMessage)) {
                bodyMessage = mHeader;
            }
            
            mSpeakableText = WDTGsonUtils.stringForKey(pull, "ALERTBODY");
            if (WDTStringUtils.isValid(mSpeakableText)) {
                // Drops the dots in "P.M." and "A.M." in the speakable text, giving "P M" and "A
                // M".
                mSpeakableText = mSpeakableText.replaceAll("P\\.M\\.", "P M");
                mSpeakableText = mSpeakableText.replaceAll("A\\.M\\.", "A M");
            }
            
            if(WDTStringUtils.isValid(bodyMessage)) {
                // Adds a space after every comma and collapses runs of four, three and two spaces,
                // in that order. For example, "a,b" becomes "a, b", and five spaces become two
                // after the first step and one after the last. Only the exact sequence tab,
                // newline, carriage return becomes two newlines.
                bodyMessage = bodyMessage.replace(",", ", ").replace("    ", " ").replace("   ", " ").replace("  ", " ").replace("\t\n\r", "\n\n");
            }
            
            if (WDTStringUtils.isValid(bodyMessage)) {
                mFullText = bodyMessage;
            }
            
            String audioUrl = WDTGsonUtils.stringForKey(pull, "AUDIO");
            if (WDTStringUtils.isValid(audioUrl)) {
                setAudioUrl(audioUrl);
            }
            
            String strBounds = WDTGsonUtils.stringForKey(pull, "BOUNDS");
            if (WDTStringUtils.isValid(strBounds)) {
                setBounds(strBounds);
            }
            
        } 
    }
	
	/**
	 * Compares level, name, full text, audio URL, bounds, expiry, identifier and type, the same
	 * eight fields hashCode uses. Header, speakable text, detail text and the loading flag are
	 * ignored. getClass keeps instances of different classes unequal.
	 */
	@Override
	public boolean equals(Object o) {
	    if (this == o)
	        return true;
	    if (o == null || getClass() != o.getClass())
	        return false;
	    
	    WDTAlert wdtAlert = (WDTAlert) o;
	    
	    if (mAlertLevel != wdtAlert.mAlertLevel)
	        return false;
	    if (mAlertName != null ? !mAlertName.equals(wdtAlert.mAlertName) : wdtAlert.mAlertName != null)
	        return false;
	    if (mFullText != null ? !mFullText.equals(wdtAlert.mFullText) : wdtAlert.mFullText != null)
	        return false;
	    if (mAudioUrl != null ? !mAudioUrl.equals(wdtAlert.mAudioUrl) : wdtAlert.mAudioUrl != null)
	        return false;
	    if (mBounds != null ? !mBounds.equals(wdtAlert.mBounds) : wdtAlert.mBounds != null)
	        return false;
	    if (mExpirationDate != null ? !mExpirationDate.equals(wdtAlert.mExpirationDate) : wdtAlert.mExpirationDate != null)
	        return false;
	    if (mIdentifier != null ? !mIdentifier.equals(wdtAlert.mIdentifier) : wdtAlert.mIdentifier != null)
	        return false;
	    if (mType != null ? !mType.equals(wdtAlert.mType) : wdtAlert.mType != null)
	        return false;
	    
	    return true;
	}
	
	@Override
	public int hashCode() {
	    int result = mIdentifier != null ? mIdentifier.hashCode() : 0;
	    result = 31 * result + (mAlertName != null ? mAlertName.hashCode() : 0);
	    result = 31 * result + (mType != null ? mType.hashCode() : 0);
	    result = 31 * result + (mAudioUrl != null ? mAudioUrl.hashCode() : 0);
	    result = 31 * result + (mExpirationDate != null ? mExpirationDate.hashCode() : 0);
	    result = 31 * result + (mBounds != null ? mBounds.hashCode() : 0);
	    result = 31 * result + (mAlertLevel != null ? mAlertLevel.hashCode() : 0);
	    result = 31 * result + (mFullText != null ? mFullText.hashCode() : 0);
	    
	    return result;
	}
	
	// Parcelable Methods
	@Override
	public int describeContents() {
	    // The parcel carries no file descriptors.
	    return 0;
	}
	
	/**
	 * A null name, header or speakable text is written as the string "null", while identifier,
	 * type and full text are written as they are. mExpirationDate must be non-null. A null level
	 * is written as CLEAR's ordinal.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
	    String alertName = mAlertName != null ? mAlertName : "null";
	    String header = mHeader != null ? mHeader : "null";
	    String speakable = mSpeakableText != null ? mSpeakableText : "null";
	    
	    out.writeString(mIdentifier);
	    out.writeString(alertName);
	    out.writeString(mType);
	    out.writeString(mFullText);
	    out.writeString(header);
	    out.writeString(speakable);
	    
	    out.writeLong(mExpirationDate.timeInMillis());
	    out.writeFloat(mBounds.left);
	    out.writeFloat(mBounds.top);
	    out.writeFloat(mBounds.right);
	    out.writeFloat(mBounds.bottom);
	    
	    EnumAlertLevel temp = mAlertLevel != null ? mAlertLevel : EnumAlertLevel.CLEAR;
	    out.writeInt(temp.ordinal());
	}
	
	/**
	 * Rebuilds alerts through the protected Parcel constructor.
	 */
	public static final Parcelable.Creator<WDTAlert> CREATOR = new Parcelable.Creator() {
	    @Override
	    public WDTAlert createFromParcel(Parcel in) {
	        return new WDTAlert(in);
	    }
	    
	    @Override
	    public WDTAlert[] newArray(int size) {
	        return new WDTAlert[size];
	    }
	};
	
}
