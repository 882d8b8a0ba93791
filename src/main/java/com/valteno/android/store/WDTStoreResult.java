package com.valteno.android.store;

/**
 * Represents the result of an in-app billing operation.
 * A result is composed of a response code (an integer) and a message
 * (a string). You can get those by calling 
 * {@link WDTStoreResult#getResponse} and {@link WDTStoreResult#getMessage()}
 * respectively. You can also inquire whether a result is a success or a 
 * failure by calling {@link WDTStoreResult#isSuccess()} and 
 * {@link WDTStoreResult#isFailure()}. 
 */
public class WDTStoreResult {
	int response;
	String message;
	
    public WDTStoreResult(int inResponse, String inMessage) {
        response = inResponse;
        if (inMessage == null || inMessage.trim().length() == 0) {
            message = WDTStoreManager.getResponseDesc(inResponse);
        }
        else {
            message = inMessage + " (response: " + WDTStoreManager.getResponseDesc(inResponse) + ")";
        }
    }
    
    public int getResponse() {
    	return response;
    }
    
    public String getMessage() {
    	return message;
    }
    
    public boolean isSuccess() {
        return response == 0;
    }
    
    public boolean isFailure() {
        return !isSuccess();
    }
    
    public String toString() {
    	return "IabResult: " + getMessage();
    }
}
