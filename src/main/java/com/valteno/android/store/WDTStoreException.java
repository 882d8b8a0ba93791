/*
 * Exception that carries a WDTStoreResult, so a catcher can read the response code as well as the
 * text. Every constructor ends in the one taking a result and a cause, which copies the result's
 * message into the exception.
 */
package com.valteno.android.store;

public class WDTStoreException extends Exception {
	WDTStoreResult result;
	
	public WDTStoreException(WDTStoreResult inStoreResult) {
		this(inStoreResult, null);
	}
	
	public WDTStoreException(int inResponse, String inMessage) {
		this(new WDTStoreResult(inResponse, inMessage));
	}
	
	public WDTStoreException(WDTStoreResult inStoreResult, Exception inCause) {
		super(inStoreResult.getMessage(), inCause);
		result = inStoreResult;
	}
	
	public WDTStoreException(int inResponse, String inMessage, Exception inCause) {
		this(new WDTStoreResult(inResponse, inMessage), inCause);
	}
	
	public WDTStoreResult getResult() {
		return result;
	}
}
