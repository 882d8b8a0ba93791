/*
 * Stand-in for the Facebook SDK's HttpMethod (a sign-in service that can't be had here).
 */
package com.facebook;

public enum HttpMethod {
	GET
}
