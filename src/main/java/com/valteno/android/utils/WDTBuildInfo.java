package com.valteno.android.utils;

public abstract class WDTBuildInfo {
	
	/** when true, store subscriptions use the sandbox expiration duration */
	public static boolean IN_SANDBOX = false;
	
	public static boolean USE_PRODUCTION_URLS = false;
	
	public static boolean LICENSING_ACTIVE = false;
	
	public static boolean DEVELOP_MODE = false;
}
